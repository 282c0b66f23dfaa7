// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.drm;

import java.util.UUID;

public interface ExoMediaDrm {
    interface Provider {
        ExoMediaDrm acquireExoMediaDrm(UUID uuid);
    }

    final class KeyRequest {
        public static final int REQUEST_TYPE_INITIAL = 0;
        public final byte[] data;
        public final String licenseServerUrl;
        public final int requestType;

        public KeyRequest(byte[] data, String licenseServerUrl) { this(data, licenseServerUrl, REQUEST_TYPE_INITIAL); }

        public KeyRequest(byte[] data, String licenseServerUrl, int requestType) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
            this.requestType = requestType;
        }

        public byte[] getData() { return data; }
        public String getLicenseServerUrl() { return licenseServerUrl; }
    }

    final class ProvisionRequest {
        public final byte[] data;
        public final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() { return data; }
        public String getDefaultUrl() { return defaultUrl; }
    }

    /**
     * Media3 takes scheme data, a key type and optional parameters here rather than a MIME type
     * and init data.
     */
    KeyRequest getKeyRequest(byte[] scope, String mimeType, byte[] initData) throws Exception;
    ProvisionRequest getProvisionRequest();
    byte[] provideKeyResponse(byte[] scope, byte[] response) throws Exception;
    void provideProvisionResponse(byte[] response) throws Exception;
    void release();
}
