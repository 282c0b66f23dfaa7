/*
 * One class serves three callbacks, chosen by $r8$classId and the captured f$0. With id 0 it
 * returns DecAudioPs output buffers to their decoder, any other id returns DescodificadorFfmpeg
 * video buffers, and as a DrmSessionManagerProvider it forwards to Reproductor with f$0 as the
 * DrmSessionManager.
 */
package com.zaldetec.nativa.reproductor;

import androidx.media3.common.MediaItem;
import androidx.media3.decoder.DecoderOutputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

public final /* synthetic */ class DecAudioPs$$ExternalSyntheticLambda0 implements DecoderOutputBuffer.Owner, DrmSessionManagerProvider {
    public final int $r8$classId;
    public final Object f$0;

    public DecAudioPs$$ExternalSyntheticLambda0(int i, Object o) {
        $r8$classId = i;
        f$0 = o;
    }

    @Override
    public DrmSessionManager get(MediaItem item) {
        return Reproductor.$r8$lambda$y7QCW_9RchvQQoNZIrBAZIRDBmI((DrmSessionManager) f$0, item);
    }

    @Override
    public void releaseOutputBuffer(DecoderOutputBuffer p0) {
        // f$0 and the buffer must match the type for the id, or the casts throw.
        switch ($r8$classId) {
            case 0:
                DecAudioPs.$r8$lambda$eG0mb4sHX0m8joJgG_IJmiOUDZI((DecAudioPs) f$0, (SimpleDecoderOutputBuffer) p0);
                return;
            default:
                DescodificadorFfmpeg.$r8$lambda$H75BkhotgXX2wtm2NJiuaU0wgDo((DescodificadorFfmpeg) f$0,
                        (VideoDecoderOutputBuffer) p0);
                return;
        }
    }
}
