// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.drm;

import android.media.MediaDrm;
import java.util.HashMap;
import java.util.UUID;

/** ExoMediaDrm sobre el MediaDrm del sistema. */
public final class FrameworkMediaDrm implements ExoMediaDrm {
    public static final Provider DEFAULT_PROVIDER = uuid -> {
        try {
            return newInstance(uuid);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to instantiate a FrameworkMediaDrm", e);
        }
    };

    private final MediaDrm mediaDrm;

    private FrameworkMediaDrm(UUID uuid) throws Exception { mediaDrm = new MediaDrm(uuid); }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws Exception { return new FrameworkMediaDrm(uuid); }

    @Override
    public KeyRequest getKeyRequest(byte[] scope, String mimeType, byte[] initData) throws Exception {
        MediaDrm.KeyRequest r = mediaDrm.getKeyRequest(scope, initData, mimeType, MediaDrm.KEY_TYPE_STREAMING, new HashMap<>());
        // The request type from MediaDrm is dropped, so every request reads as initial, whereas
        // Media3 copies it over.
        return new KeyRequest(r.getData(), r.getDefaultUrl());
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest r = mediaDrm.getProvisionRequest();
        return new ProvisionRequest(r.getData(), r.getDefaultUrl());
    }

    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws Exception {
        return mediaDrm.provideKeyResponse(scope, response);
    }

    @Override
    public void provideProvisionResponse(byte[] response) throws Exception { mediaDrm.provideProvisionResponse(response); }

    @Override
    public void release() { mediaDrm.close(); }
}
