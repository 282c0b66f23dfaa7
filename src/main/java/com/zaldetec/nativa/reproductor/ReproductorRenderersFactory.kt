/*
 * Builds the renderer lists and audio sink for one Reproductor, reading its options and wiring its
 * callbacks. Audio renderers start with the MediaCodec renderer. Media3 extension decoders, found
 * by reflection, are inserted either before or after it depending on the extension mode.
 * AudioFfmpegPs goes at the end when the ffmpeg library is available. The audio sink is a
 * DefaultAudioSink running the player's mixing, compressor and resampling processors; it is
 * wrapped in AudioAc3 when ffmpeg is available, and in every case by sinPaso. Text output goes
 * through one TextRenderer wrapped in FabricaTextRenderer, and video uses ReproductorVideoRenderer
 * followed by FfmpegVideoRenderer when available, so a renderer's list position sets its priority.
 */
package com.zaldetec.nativa.reproductor

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.util.Log
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Holds no state of its own. At build time it reads reproductor's options, and it hands
 * reproductor's processors, estimator and fields to the renderers and sink it creates.
 */
class ReproductorRenderersFactory(
    context: Context,
    private val reproductor: Reproductor,
) : DefaultRenderersFactory(context) {

    // Audio estándar, extensiones de Media3 y, si está disponible, el audio de ffmpeg propio.
    override fun buildAudioRenderers(
        context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean, audioSink: AudioSink, eventHandler: Handler,
        eventListener: AudioRendererEventListener, out: ArrayList<Renderer>,
    ) {
        // Con debug.playerstream.sin_audio_aqui no se añaden extensiones ni el audio de ffmpeg.
        val sinAudioAqui = FfmpegVideo.prop("debug.playerstream.sin_audio_aqui")
        // The debug property overrides whatever mode the player asked for, so no reflective
        // extension renderer is created when it is set.
        val modo = if (sinAudioAqui) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF else extensionRendererMode
        // This renderer is always present and always added before any extension, which is what
        // makes the index arithmetic below work.
        out.add(
            MediaCodecAudioRenderer(
                context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback,
                eventHandler, eventListener, audioSink,
            ),
        )
        if (modo != DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF) {
            // Las extensiones de audio de Media3 (flac, opus, mpegh, midi…) se
            // registran por reflexión.
            var sitio = out.size
            // With PREFER the insertion point moves onto the MediaCodec renderer, so extensions
            // land in front of it. For example, with an empty list on entry, the size is 1 here:
            // PREFER gives 0, which pushes MediaCodec to the end, while ON keeps 1 and places
            // extensions after it.
            if (modo == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) sitio -= 1
            // A missing class just means the module is not bundled, so it is skipped; any other
            // failure, such as a missing constructor or a throwing constructor, aborts renderer
            // building.
            try {
                val cls = Class.forName("androidx.media3.decoder.midi.MidiRenderer")
                val r = cls.getConstructor(
                    Context::class.java, Handler::class.java,
                    AudioRendererEventListener::class.java, AudioSink::class.java,
                ).newInstance(context, eventHandler, eventListener, audioSink) as Renderer
                out.add(sitio, r)
                // Advancing after each insert keeps the extensions in the order they are tried
                // here: MIDI, Opus, FLAC, FFmpeg, IAMF, MPEG-H.
                sitio += 1
                Log.i("DefaultRenderersFactory", "Loaded MidiRenderer.")
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                throw IllegalStateException("Error instantiating MIDI extension", e)
            }

            try {
                val cls = Class.forName("androidx.media3.decoder.opus.LibopusAudioRenderer")
                val r = cls.getConstructor(
                    Handler::class.java,
                    AudioRendererEventListener::class.java,
                    AudioSink::class.java,
                ).newInstance(eventHandler, eventListener, audioSink) as Renderer
                out.add(sitio, r)
                sitio += 1
                Log.i("DefaultRenderersFactory", "Loaded LibopusAudioRenderer.")
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                throw IllegalStateException("Error instantiating Opus extension", e)
            }

            try {
                val cls = Class.forName("androidx.media3.decoder.flac.LibflacAudioRenderer")
                val r = cls.getConstructor(
                    Handler::class.java,
                    AudioRendererEventListener::class.java,
                    AudioSink::class.java,
                ).newInstance(eventHandler, eventListener, audioSink) as Renderer
                out.add(sitio, r)
                sitio += 1
                Log.i("DefaultRenderersFactory", "Loaded LibflacAudioRenderer.")
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                throw IllegalStateException("Error instantiating FLAC extension", e)
            }

            try {
                // This class is referenced directly rather than by name, so it has to be on the
                // compile classpath; only its constructor is looked up reflectively.
                val cls = FfmpegAudioRenderer::class.java
                val r = cls.getConstructor(
                    Handler::class.java, AudioRendererEventListener::class.java, AudioSink::class.java,
                ).newInstance(eventHandler, eventListener, audioSink) as Renderer
                out.add(sitio, r)
                sitio += 1
                Log.i("DefaultRenderersFactory", "Loaded FfmpegAudioRenderer.")
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                throw IllegalStateException("Error instantiating FFmpeg extension", e)
            }

            try {
                val cls = Class.forName("androidx.media3.decoder.iamf.LibiamfAudioRenderer")
                val r = cls.getConstructor(
                    Context::class.java, Handler::class.java,
                    AudioRendererEventListener::class.java, AudioSink::class.java,
                ).newInstance(context, eventHandler, eventListener, audioSink) as Renderer
                out.add(sitio, r)
                sitio += 1
                Log.i("DefaultRenderersFactory", "Loaded LibiamfAudioRenderer.")
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                throw IllegalStateException("Error instantiating IAMF extension", e)
            }

            try {
                val cls = Class.forName("androidx.media3.decoder.mpegh.MpeghAudioRenderer")
                val r = cls.getConstructor(
                    Handler::class.java,
                    AudioRendererEventListener::class.java,
                    AudioSink::class.java,
                ).newInstance(eventHandler, eventListener, audioSink) as Renderer
                // The index is not advanced because no later insert uses it.
                out.add(sitio, r)
                Log.i("DefaultRenderersFactory", "Loaded MpeghAudioRenderer.")
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                throw IllegalStateException("Error instantiating MPEG-H extension", e)
            }
        }

        // Audio de ffmpeg propio, al final, si la biblioteca está disponible.
        if (FfmpegVideo.disponible && !sinAudioAqui) {
            // Appended after every other audio renderer, so it has the lowest priority. It is
            // added whatever the extension mode is, except when the debug property is set.
            out.add(AudioFfmpegPs(eventHandler, eventListener, audioSink))
        }
    }

    // El sink de audio va envuelto por sinPaso; con ffmpeg disponible, con AudioAc3 por medio.
    override fun buildAudioSink(
        context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        val b = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        // Direct output is disabled when passthrough is off and AC-3 is not forced to "siempre".
        // This method only ever sets the flag to true and never clears it.
        if (!reproductor.op.passthrough && reproductor.modoAc3 != "siempre") {
            reproductor.sinPaso.activo = true
        }
        // Procesadores de audio: mezcla, compresor y remuestreo.
        b.setAudioProcessorChain(
            DefaultAudioSink.DefaultAudioProcessorChain(reproductor.mezcla, reproductor.compresor, reproductor.remuestreo),
        )
        // Without ffmpeg there is no AudioAc3 layer, and sinPaso wraps the plain sink. Otherwise
        // AudioAc3 receives lambdas, so pasoDirecto and the mixing/night-mode condition are read
        // on each call rather than captured once.
        if (!FfmpegVideo.disponible) return reproductor.sinPaso.envolver(b.build())
        // AudioAc3 por encima del sink normal.
        return reproductor.sinPaso.envolver(
            AudioAc3(
                context,
                b.build(),
                reproductor.modoAc3,
                { reproductor.pasoDirecto },
                { !reproductor.mezcla.activa && !reproductor.quiereNoche },
            ).also {
                // The change is posted to the main handler, so audioAc3 is written on that thread
                // rather than on whichever thread AudioAc3 calls back from.
                it.alCambiar = { n -> reproductor.principal.post { reproductor.audioAc3 = n } }
            },
        )
    }

    // Solo el renderizador de texto propio, envuelto.
    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        looper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>,
    ) {
        // The caller's extension mode is ignored, so the only text renderer is the one built here,
        // and it is wrapped before being added.
        val text = ArrayList<Renderer>()
        // Renderizador de subtítulos con la fábrica de subtítulos propia.
        val tr = TextRenderer(
            output, looper, FabricaSubs(reproductor.ass, reproductor.op.subsAss),
        )
        // Legacy decoding makes the TextRenderer decode samples itself with the supplied subtitle
        // decoder factory, which is how FabricaSubs takes part.
        tr.experimentalSetLegacyDecodingEnabled(true)
        text.add(tr)
        text.forEach { out.add(FabricaTextRenderer(it, reproductor)) }
    }

    // El de hardware (con la conversión Dolby Vision) y, detrás, el de ffmpeg si está disponible.
    override fun buildVideoRenderers(
        context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean, eventHandler: Handler,
        eventListener: VideoRendererEventListener, allowedJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // The MediaCodec-based renderer comes first, so hardware decoding is preferred.
        out.add(
            ReproductorVideoRenderer(
                context, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback,
                eventHandler, eventListener, reproductor, codecAdapterFactory,
            ),
        )
        // The ffmpeg renderer goes second, as a fallback. Its timestamp callback feeds the same
        // estimador that ReproductorVideoRenderer feeds from its input buffers.
        if (FfmpegVideo.disponible) out.add(
            FfmpegVideoRenderer(
                allowedJoiningTimeMs, eventHandler, eventListener, 50,
                { t -> reproductor.estimador.ver(t) },
            ),
        )
    }
}
