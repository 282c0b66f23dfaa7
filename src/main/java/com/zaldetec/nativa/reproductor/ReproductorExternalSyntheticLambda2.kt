/*
 * Runnable holding a target, an optional text, two Long values and a classId. ClassId 0 hands all
 * four to a Reproductor helper. ClassId 1 sends them through an audio renderer event dispatcher,
 * and any other classId through a video one; both paths end at the player's analytics collector.
 * The audio and video paths differ only in the dispatcher type, the event id (1008 or 1016) and
 * the final integer given to the event lambda.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.`DefaultAnalyticsCollector$$ExternalSyntheticLambda22`
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener

class ReproductorExternalSyntheticLambda2(
    val target: Any?,
    val text: String?,
    val firstValue: Long,
    val secondValue: Long,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            // The text may be null and is passed on as is.
            0 -> Reproductor.`$r8$lambda$3YThlD8yoAu9uwj7MrEYhe6psJQ`(target as Reproductor, text, firstValue, secondValue)
            1 -> {
                // Forwards the audio event to the player's analytics collector
                val listener: AudioRendererEventListener? = (target as AudioRendererEventListener.EventDispatcher).listener
                val deviceDebugInfo: String = Util.DEVICE_DEBUG_INFO
                // The collector can be reached only if the dispatcher's listener is the player's
                // ComponentListener; otherwise this cast throws.
                val analyticsCollector: DefaultAnalyticsCollector = (listener as ExoPlayerImpl.ComponentListener).`this$0`.analyticsCollector
                // The event time comes from the media period that is currently being read.
                val time: AnalyticsListener.EventTime = analyticsCollector.generateReadingMediaPeriodEventTime()
                // The Long values go in swapped order, secondValue before firstValue. The trailing
                // argument is 0 here and 1 in the video branch.
                analyticsCollector.sendEvent(time, 1008, `DefaultAnalyticsCollector$$ExternalSyntheticLambda22`(time, text, secondValue, firstValue, 0))
            }
            else -> {
                // Forwards the video event to the player's analytics collector
                val listener: VideoRendererEventListener? = (target as VideoRendererEventListener.EventDispatcher).listener
                val deviceDebugInfo: String = Util.DEVICE_DEBUG_INFO
                // This needs the same ComponentListener as the audio branch, now reached through a
                // video dispatcher.
                val analyticsCollector: DefaultAnalyticsCollector = (listener as ExoPlayerImpl.ComponentListener).`this$0`.analyticsCollector
                val time: AnalyticsListener.EventTime = analyticsCollector.generateReadingMediaPeriodEventTime()
                // The argument order matches the audio branch. Only the event id 1016 and the
                // trailing 1 differ.
                analyticsCollector.sendEvent(time, 1016, `DefaultAnalyticsCollector$$ExternalSyntheticLambda22`(time, text, secondValue, firstValue, 1))
            }
        }
    }
}
