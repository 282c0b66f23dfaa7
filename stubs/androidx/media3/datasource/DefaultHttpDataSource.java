// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lee por HTTP con HttpURLConnection, con Range para empezar a mitad. */
public class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    public static final class Factory implements HttpDataSource.Factory {
        private final Map<String, String> propiedades = new HashMap<>();
        private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            propiedades.clear();
            propiedades.putAll(defaultRequestProperties);
            return this;
        }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int ms) { this.connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { this.readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { this.allowCrossProtocolRedirects = allow; return this; }

        @Override
        public DefaultHttpDataSource createDataSource() {
            DefaultHttpDataSource d = new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects);
            d.propiedades.putAll(propiedades);
            return d;
        }
    }

    private final Map<String, String> propiedades = new HashMap<>();
    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection conexion;
    private InputStream entrada;
    private DataSpec dataSpec;
    private long quedan;
    private int responseCode = -1;

    private DefaultHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public void setRequestProperty(String name, String value) { propiedades.put(name, value); }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        try {
            URL url = new URL(dataSpec.uri.toString());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            // The allowCrossProtocolRedirects setting is stored but never used; HttpURLConnection
            // follows only same-protocol redirects, while media3 follows http/https redirects
            // itself when that flag is set.
            c.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> e : propiedades.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String fin = dataSpec.length == C.LENGTH_UNSET ? "" : Long.toString(dataSpec.position + dataSpec.length - 1);
                c.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + fin);
            }
            c.setRequestMethod(dataSpec.getHttpMethodString());
            if (dataSpec.httpBody != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(dataSpec.httpBody); }
            }
            conexion = c;
            responseCode = c.getResponseCode();
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, DataSourceException.motivoDe(e));
        }
        if (responseCode < 200 || responseCode > 299) {
            Map<String, List<String>> cabeceras = conexion.getHeaderFields();
            String mensaje = conexion.getResponseMessage();
            close();
            // The error body is always empty here, whereas media3 reads the server's error stream
            // into responseBody.
            throw new InvalidResponseCodeException(responseCode, mensaje, null, cabeceras, dataSpec, new byte[0]);
        }
        // The length comes only from Content-Length; media3 also takes the size from a
        // Content-Range header.
        long largo = conexion.getContentLengthLong();
        if (responseCode == 200 && dataSpec.position != 0) {
            // El servidor no atiende Range: se salta hasta la posición pedida.
            entrada = conexion.getInputStream();
            long saltar = dataSpec.position;
            while (saltar > 0) {
                long n = entrada.skip(saltar);
                if (n <= 0) throw new HttpDataSourceException("Unable to skip", dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                saltar -= n;
            }
            if (largo != -1) largo -= dataSpec.position;
        } else {
            entrada = conexion.getInputStream();
        }
        quedan = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : largo;
        return quedan;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (quedan == 0) return C.RESULT_END_OF_INPUT;
        int pedir = quedan == C.LENGTH_UNSET ? length : (int) Math.min(length, quedan);
        int n;
        try {
            n = entrada.read(buffer, offset, pedir);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed", e, dataSpec, DataSourceException.motivoDe(e));
        }
        if (n == -1) return C.RESULT_END_OF_INPUT;
        if (quedan != C.LENGTH_UNSET) quedan -= n;
        return n;
    }

    @Override
    public Uri getUri() { return conexion == null ? null : Uri.parse(conexion.getURL().toString()); }

    @Override
    public int getResponseCode() { return responseCode; }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return conexion == null ? Collections.emptyMap() : conexion.getHeaderFields();
    }

    @Override
    public void close() throws IOException {
        try {
            if (entrada != null) entrada.close();
        } finally {
            entrada = null;
            if (conexion != null) conexion.disconnect();
            conexion = null;
        }
    }
}
