/*
 * Runnable carrying one target, one Long value and a classId. ClassIds 0 and 1 hand the value to
 * helpers that take a Reproductor. Any other classId treats the target as an audio renderer event
 * dispatcher and reports the value to the player's analytics collector as event 1010.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.`DefaultAnalyticsCollector$$ExternalSyntheticLambda20`
import androidx.media3.exoplayer.audio.AudioRendererEventListener

class ReproductorExternalSyntheticLambda15(val target: Any?, val value: Long, val classId: Int) : Runnable {

    override fun run() {
        when (classId) {
            0 -> Reproductor.`$r8$lambda$bNeLWUka8MFh9BoJRc0qtAWwcIM`(target as Reproductor, value)
            1 -> `Reproductor$2`.`$r8$lambda$i_KMA2S1_fAk_8vdLBVQgaJQSyo`(target as Reproductor, value)
            else -> {
                // Forwards the event to the player's analytics collector
                val listener: AudioRendererEventListener? = (target as AudioRendererEventListener.EventDispatcher).listener
                val deviceDebugInfo: String = Util.DEVICE_DEBUG_INFO
                // The dispatcher's listener must be the player's ComponentListener, whose outer
                // player supplies the analytics collector; a null or different listener throws at
                // this cast.
                val analyticsCollector: DefaultAnalyticsCollector = (listener as ExoPlayerImpl.ComponentListener).`this$0`.analyticsCollector
                // The event time is taken from the media period that is currently being read.
                val time: AnalyticsListener.EventTime = analyticsCollector.generateReadingMediaPeriodEventTime()
                // The Long value is carried unchanged into the lambda that is built for event
                // 1010.
                analyticsCollector.sendEvent(time, 1010, `DefaultAnalyticsCollector$$ExternalSyntheticLambda20`(time, value))
            }
        }
    }
}
