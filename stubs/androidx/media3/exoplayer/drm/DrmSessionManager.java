// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.drm;

import androidx.media3.common.C;
import androidx.media3.common.Format;

public interface DrmSessionManager {
    DrmSessionManager DRM_UNSUPPORTED = format -> format.cryptoType == C.CRYPTO_TYPE_NONE ? C.CRYPTO_TYPE_NONE : C.CRYPTO_TYPE_UNSUPPORTED;

    int getCryptoType(Format format);
    default void prepare() {}
    default void release() {}
}
