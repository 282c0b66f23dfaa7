// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.drm;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Pide licencias y aprovisionamiento por HTTP (POST) con la fuente de datos dada. */
public final class HttpMediaDrmCallback implements MediaDrmCallback {
    private final String defaultLicenseUrl;
    private final DataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String defaultLicenseUrl, DataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setKeyRequestProperty(String name, String value) {
        synchronized (keyRequestProperties) { keyRequestProperties.put(name, value); }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData(), StandardCharsets.UTF_8);
        return enviar(url, null, Collections.emptyMap());
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        String url = request.getLicenseServerUrl();
        if (url == null || url.isEmpty()) url = defaultLicenseUrl;
        Map<String, String> cabeceras = new HashMap<>();
        // Media3 also sends a SOAPAction header for PlayReady, while this stub sends only the
        // content type and the stored properties.
        cabeceras.put("Content-Type", C.PLAYREADY_UUID.equals(uuid) ? "text/xml" : "application/octet-stream");
        synchronized (keyRequestProperties) { cabeceras.putAll(keyRequestProperties); }
        return enviar(url, request.getData(), cabeceras);
    }

    private byte[] enviar(String url, byte[] cuerpo, Map<String, String> cabeceras) throws MediaDrmCallbackException {
        DataSpec spec = new DataSpec.Builder().setUri(url).setHttpRequestHeaders(cabeceras)
                .setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(cuerpo == null ? new byte[0] : cuerpo).build();
        DataSource fuente = dataSourceFactory.createDataSource();
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try {
            fuente.open(spec);
            byte[] trozo = new byte[4096];
            int n;
            while ((n = fuente.read(trozo, 0, trozo.length)) != C.RESULT_END_OF_INPUT) salida.write(trozo, 0, n);
            return salida.toByteArray();
        } catch (IOException e) {
            Uri uri = fuente.getUri();
            // Media3 follows redirect responses by retrying at the new location a limited number
            // of times, but here any read failure ends the request at once.
            throw new MediaDrmCallbackException(spec, uri == null ? spec.uri : uri, Collections.emptyMap(), salida.size(), e);
        } finally {
            try { fuente.close(); } catch (IOException ignorado) { }
        }
    }
}
