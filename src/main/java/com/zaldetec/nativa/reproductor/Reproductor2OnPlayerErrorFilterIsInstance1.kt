/*
 * Predicate that is true only for a MediaCodecDecoderException; null and any other value give
 * false.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException

object Reproductor2OnPlayerErrorFilterIsInstance1 : Function1<Any?, Boolean> {

    override fun invoke(element: Any?): Boolean {
        return element is MediaCodecDecoderException
    }
}
