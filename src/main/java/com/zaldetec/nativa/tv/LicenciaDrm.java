/*
 * Serves DRM licences for the media3 player. executeKeyRequest POSTs the request payload, wrapped
 * by ProteccionDrm.cuerpo, to the channel's licence server, or to the key request's URL when the
 * channel has none. It sends the call through Bajar's shared client and unwraps the reply with
 * ProteccionDrm.respuesta. Provisioning requests are handed unchanged to a standard
 * HttpMediaDrmCallback.
 */
package com.zaldetec.nativa.tv;

import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Pide las licencias DRM al servidor configurado en el canal. */
public final class LicenciaDrm implements MediaDrmCallback {
    private final Drm drm;
    private final HttpMediaDrmCallback aprovisionar;

    public LicenciaDrm(Drm drm) {
        this.drm = drm;
        // El aprovisionamiento se delega al callback HTTP estándar.
        this.aprovisionar = new HttpMediaDrmCallback(null, new DefaultHttpDataSource.Factory());
    }

    /** Envía la petición de licencia con las cabeceras y el cuerpo configurados y transforma la respuesta. */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        String destino = this.drm.getLicencia();
        if (destino.length() == 0) {
            destino = request.licenseServerUrl;
        }
        // With both the channel URL and the request URL empty there is nowhere to send the
        // request, so it fails with IllegalStateException before any network work.
        if (destino.length() == 0) {
            throw new IllegalStateException("Sin servidor de licencias");
        }

        String contenido = "application/octet-stream";

        // A Content-Type among the channel headers, matched ignoring case, sets the body's media
        // type; the first match wins, and without one the body goes as application/octet-stream.
        Map.Entry<String, String> entry = null;
        for (Map.Entry<String, String> m : this.drm.getCabeceras().entrySet()) {
            if (StringsKt.equals(m.getKey(), "Content-Type", true)) {
                entry = m;
                break;
            }
        }

        if (entry != null) {
            String str2 = entry.getValue();
            if (str2 != null) {
                contenido = str2;
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(destino);
        MediaType mediaType = MediaType.get(contenido);
        byte[] bytes = ProteccionDrm.INSTANCE.cuerpo(this.drm.getCuerpo(), request.data);
        builder.method("POST", RequestBody.create(mediaType, bytes));
        // Content-Type is skipped because the RequestBody already carries it; every other channel
        // header is copied as is.
        for (Map.Entry<String, String> cabecera : this.drm.getCabeceras().entrySet()) {
            String key = cabecera.getKey();
            String value = cabecera.getValue();
            if (!StringsKt.equals(key, "Content-Type", true)) {
                builder.header(key, value);
            }
        }

        // Looks for a User-Agent among the channel headers, ignoring case; only when none is found
        // is the default PlayerStream agent added, so a channel's own agent is never overridden.
        Set<String> keySet = this.drm.getCabeceras().keySet();
        boolean containsKey;
        if (keySet instanceof Collection && ((Collection) keySet).isEmpty()) {
            containsKey = false;
        } else {
            boolean hasUserAgent = false;
            Iterator<String> it2 = keySet.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    containsKey = hasUserAgent;
                    break;
                }
                String str3 = it2.next();
                if (StringsKt.equals(str3, "User-Agent", true)) {
                    hasUserAgent = true;
                } else {
                    hasUserAgent = false;
                }
                if (hasUserAgent) {
                    containsKey = true;
                    break;
                }
            }
        }

        if (!containsKey) {
            builder.header("User-Agent", "PlayerStream");
        }

        Response resp = Bajar.INSTANCE.getRed().newCall(builder.build()).execute();

        Throwable causa = null;
        byte[] bArr;
        try {
            ResponseBody body = resp.body();
            // A missing body counts as an empty array; a non-2xx status raises IOException, and
            // the response is closed in finally on success or failure.
            byte[] cuerpo = body != null ? body.bytes() : new byte[0];

            if (!resp.isSuccessful()) {
                throw new IOException("Licencia: HTTP " + resp.code());
            }

            ProteccionDrm proteccionDrm = ProteccionDrm.INSTANCE;
            String respuesta = this.drm.getRespuesta();
            bArr = proteccionDrm.respuesta(respuesta, cuerpo);
        } catch (Throwable it3) {
            causa = it3;
            throw it3;
        } finally {
            CloseableKt.closeFinally(resp, causa);
        }

        return bArr;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // Provisioning uses none of the channel's URL, headers or body settings; it goes through
        // the callback built in the constructor.
        return this.aprovisionar.executeProvisionRequest(uuid, request);
    }
}
