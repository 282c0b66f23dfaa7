// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public final Uri uri;
    public final long position;
    public final long length;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) { this(new Builder().setUri(uri)); }

    private DataSpec(Builder b) {
        uri = b.uri;
        position = b.position;
        length = b.length;
        httpMethod = b.httpMethod;
        httpBody = b.httpBody;
        // The caller's header map is wrapped, not copied, so later changes to it show through;
        // media3 copies it first. Negative positions and lengths are not rejected here either.
        httpRequestHeaders = Collections.unmodifiableMap(b.httpRequestHeaders);
    }

    public String getHttpMethodString() { return httpMethod == HTTP_METHOD_POST ? "POST" : "GET"; }

    public static final class Builder {
        private Uri uri;
        private long position;
        private long length = C.LENGTH_UNSET;
        private int httpMethod = HTTP_METHOD_GET;
        private byte[] httpBody;
        private Map<String, String> httpRequestHeaders = Collections.emptyMap();

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setUri(String uri) { this.uri = Uri.parse(uri); return this; }
        public Builder setPosition(long position) { this.position = position; return this; }
        public Builder setLength(long length) { this.length = length; return this; }
        public Builder setHttpMethod(int httpMethod) { this.httpMethod = httpMethod; return this; }
        public Builder setHttpBody(byte[] httpBody) { this.httpBody = httpBody; return this; }
        public Builder setHttpRequestHeaders(Map<String, String> headers) { this.httpRequestHeaders = headers; return this; }
        public DataSpec build() { return new DataSpec(this); }
    }
}
