// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.drm;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import java.util.UUID;

/** Gestor de sesiones DRM para un esquema y una forma de pedir la licencia. */
public final class DefaultDrmSessionManager implements DrmSessionManager {
    public static final class Builder {
        private UUID uuid = C.WIDEVINE_UUID;
        private ExoMediaDrm.Provider exoMediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        private boolean multiSession;

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider provider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = provider;
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            this.multiSession = multiSession;
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback mediaDrmCallback) {
            return new DefaultDrmSessionManager(uuid, exoMediaDrmProvider, mediaDrmCallback, multiSession);
        }
    }

    public final UUID uuid;
    public final ExoMediaDrm.Provider exoMediaDrmProvider;
    public final MediaDrmCallback callback;
    public final boolean multiSession;

    private DefaultDrmSessionManager(UUID uuid, ExoMediaDrm.Provider provider, MediaDrmCallback callback, boolean multiSession) {
        this.uuid = uuid;
        this.exoMediaDrmProvider = provider;
        this.callback = callback;
        this.multiSession = multiSession;
    }

    /**
     * This stub decides from the format's own crypto type alone, whereas Media3 asks its MediaDrm
     * and reports unsupported when the format's DRM data has no entry for this scheme.
     */
    @Override
    public int getCryptoType(Format format) {
        return format.cryptoType == C.CRYPTO_TYPE_NONE ? C.CRYPTO_TYPE_NONE : C.CRYPTO_TYPE_FRAMEWORK;
    }
}
