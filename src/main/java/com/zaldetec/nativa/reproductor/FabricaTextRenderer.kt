package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream

/** Renderer de subtítulos que pasa el desfase del stream a la vía ASS y
 *  retrasa la posición de render según el retraso de subtítulos. */
@UnstableApi
internal class FabricaTextRenderer(
    renderer: Renderer,
    private val reproductor: Reproductor,
) : ForwardingRenderer(renderer) {

    // El desfase del stream se pasa a la vía ASS al activar el renderer.
    override fun enable(
        configuration: RendererConfiguration,
        formats: Array<out Format>,
        stream: SampleStream,
        positionUs: Long,
        joining: Boolean,
        mayRenderStartOfStream: Boolean,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId,
    ) {
        // The offset is set before super.enable, so the ASS path has it before the first render
        // call.
        reproductor.ass.setDesfaseUs(offsetUs)
        super.enable(configuration, formats, stream, positionUs, joining, mayRenderStartOfStream, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // Subtracting the delay shows subtitles later. With retrasoUs at 500000, position 10 s
        // renders the cues for 9.5 s. A negative value shows them earlier. The delay is read on
        // every call, so a change applies on the next frame.
        super.render(positionUs - reproductor.retrasoUs.get(), elapsedRealtimeUs)
    }

    override fun replaceStream(formats: Array<out Format>, stream: SampleStream, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) {
        // Al cambiar de stream, la vía ASS toma el desfase del nuevo.
        reproductor.ass.setDesfaseUs(offsetUs)
        // As in enable, the new offset is set before the stream is handed over.
        super.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId)
    }

}
