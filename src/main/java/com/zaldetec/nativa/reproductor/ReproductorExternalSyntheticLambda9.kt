/*
 * One object implements both DataSource.Factory and MediaCodecSelector for a single Reproductor,
 * so the same instance can serve as the player's data source factory and as its decoder selector.
 * Each method delegates to a Reproductor helper.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

class ReproductorExternalSyntheticLambda9(val reproductor: Reproductor) : DataSource.Factory, MediaCodecSelector {

    override fun createDataSource(): DataSource {
        return Reproductor.`$r8$lambda$EqwAJ0qEarZI_KOIRQCqCQlqXRE`(reproductor)
    }

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        // All three arguments pass through unchanged, and the helper decides which decoders are
        // listed and in what order.
        return Reproductor.`$r8$lambda$Pcp19kbP1tR7zO6ot4N_NB4Gxio`(reproductor, mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
    }
}
