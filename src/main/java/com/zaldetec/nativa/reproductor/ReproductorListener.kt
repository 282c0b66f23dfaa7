/*
 * Mirrors a media3 player's events into the shared Reproductor, which holds every flag, counter
 * and callback this listener reads and writes. Playback-state changes handle live-stream
 * bookkeeping and decide between reconnecting and calling alAcabar at the end. Player errors go
 * through a fixed, ordered chain of recovery attempts: discarding a failing decoder, rebuilding
 * all decoders, changing how audio is handled, and retrying the network. Each attempt is limited
 * by a flag or counter, and each restarts with seek, prepare and playWhenReady. Only when no
 * attempt applies is the error stored and logged. Track, cue, size, timeline and play/pause events
 * update the track list, subtitles, aspect ratio and pause flag.
 */
package com.zaldetec.nativa.reproductor

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.pantallas.apuntar

/**
 * Holds no state of its own. Every decision depends on fields of reproductor, set earlier either
 * by this class or by Reproductor itself.
 */
@OptIn(UnstableApi::class)
internal class ReproductorListener(private val reproductor: Reproductor) : Player.Listener {
    /**
     * The checks are separate ifs, not else-ifs, so a single READY event can update listoDesde,
     * alPrincipio, finMirado, directoListo and reconectando together.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        reproductor.estado = Reproductor.nombreEstado(playbackState)
        if (playbackState == Player.STATE_READY) {
            // onPlayerError uses this uptime to decide whether enough time has passed since the
            // last READY to reset the network retry count.
            reproductor.listoDesde = SystemClock.uptimeMillis()
            // Lo que no crece no tiene que irse al principio
            if (reproductor.alPrincipio && !reproductor.jugador.isCurrentMediaItemDynamic) {
                // Clearing the flag for non-dynamic items means onTimelineChanged never seeks them
                // back to 0.
                reproductor.alPrincipio = false
            }
        }
        // Al estar la imagen lista se mira de una vez dónde acaba
        if (playbackState == Player.STATE_READY && !reproductor.directo && !reproductor.finMirado) {
            // The flag is set before the call, so READY events after seeks or rebuffering do not
            // run mirarFinDeLaImagen again.
            reproductor.finMirado = true
            reproductor.mirarFinDeLaImagen()
        }
        if (playbackState == Player.STATE_BUFFERING && reproductor.directo) {
            // A stall is logged only after the stream has been ready once and while no
            // reconnection is running. Startup buffering and reconnect buffering are therefore not
            // logged as stalls.
            if (reproductor.directoListo && reproductor.reconectando == 0) {
                Log.i("PlayerStream", "REP directo: parón (sin colchón)")
            }
        }
        if (playbackState == Player.STATE_READY && reproductor.directo) {
            reproductor.directoListo = true
        }
        if (playbackState == Player.STATE_READY && reproductor.directo && reproductor.reconectando > 0) {
            reproductor.reconectando = 0
            Log.i("PlayerStream", "REP directo: otra vez en marcha")
        }
        // En el directo (sin ser el pasado) el fin es un corte: se vuelve a enganchar
        if (playbackState == Player.STATE_ENDED && reproductor.directo && !reproductor.pasado) {
            // ENDED on a live stream that is not pasado counts as a cut, so alAcabar is not called
            // in that case.
            reproductor.reconectar("el directo se ha cortado")
        } else if (playbackState == Player.STATE_ENDED) {
            reproductor.alAcabar?.invoke()
        }
    }

    /**
     * Removing the pending measurement before posting it again means repeated play/pause cycles
     * leave only one medir run pending, 10 000 ms after the latest start.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        reproductor.reproduciendo = isPlaying
        // Empezando a verse, la medición se programa a los diez segundos
        if (isPlaying) {
            reproductor.principal.removeCallbacks(reproductor.medir)
            reproductor.principal.postDelayed(reproductor.medir, 10_000)
        }
    }

    /**
     * The checks run in a fixed order, and the first one that matches returns. Both video and
     * audio decoder discards share descartados and its cap of three names. Only errors that no
     * check handles reach the stored error and the cause log at the end.
     */
    override fun onPlayerError(error: PlaybackException) {
        val code = error.errorCode
        // For live streams, errorDirecto gets the first chance, and a true result ends handling
        // here.
        if (reproductor.directo && reproductor.errorDirecto(error)) return
        // Un descodificador de vídeo que falla se descarta y se reabre con el siguiente
        val caida = generateSequence(error.cause) { it.cause }
            .filterIsInstance<MediaCodecDecoderException>().firstOrNull()
        // The first MediaCodecDecoderException found in the cause chain supplies the codec name
        // and MIME type.
        val nombreCaido = caida?.codecInfo?.name
        val mimeCaido = caida?.codecInfo?.mimeType
        if (code == PlaybackException.ERROR_CODE_DECODING_FAILED &&
            nombreCaido != null &&
            mimeCaido?.startsWith("video/") == true &&
            nombreCaido !in reproductor.descartados &&
            reproductor.descartados.size < 3
        ) {
            // Recording the name means this path never retries the same decoder twice. Once three
            // names are stored, it is skipped even for a new decoder.
            reproductor.descartados.add(nombreCaido)
            val donde = reproductor.jugador.currentPosition
            Log.i("PlayerStream", "REP el descodificador $nombreCaido falla " +
                "descodificando (${caida.message?.take(120)}): otra vez con el siguiente, " +
                "desde ${donde / 1000} s")
            // After an error the player is idle, so playback restarts by seeking to the position
            // captured at failure, preparing again and asking to play.
            reproductor.jugador.seekTo(donde)
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            return
        }
        // Una IllegalStateException lanzada desde android.media.MediaCodec: se rehacen
        // todos los descodificadores, como mucho dos veces
        if (code == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK) {
            // Only an IllegalStateException with a stack frame in android.media.MediaCodec counts
            // here; other runtime-check failures fall through.
            val ilegal = generateSequence(error.cause) { it.cause }
                .filterIsInstance<IllegalStateException>()
                .firstOrNull { ise -> ise.stackTrace.any { it.className == "android.media.MediaCodec" } }
            // The two-rebuild limit comes from codecRehecho. Clearing descartados gives decoders
            // discarded earlier another chance.
            if (ilegal != null && reproductor.codecRehecho < 2) {
                reproductor.codecRehecho++
                reproductor.descartados.clear()
                val donde = reproductor.jugador.currentPosition
                Log.i("PlayerStream", "REP el servicio de descodificadores se ha caído " +
                    "(${error.cause?.message?.take(80)}): otra vez con todos nuevos, " +
                    "desde ${donde / 1000} s (${reproductor.codecRehecho}.ª)")
                reproductor.jugador.seekTo(donde)
                reproductor.jugador.prepare()
                reproductor.jugador.playWhenReady = true
                return
            }
        }
        // Takes the first cause that carries codec info, from either a decoding exception or an
        // init exception, and keeps it only if its MIME type is audio. A video codec found first
        // yields null here.
        val caidaAudio = generateSequence(error.cause) { it.cause }
            .mapNotNull { (it as? MediaCodecDecoderException)?.codecInfo ?: (it as? MediaCodecRenderer.DecoderInitializationException)?.codecInfo }
            .firstOrNull()
            ?.takeIf { cod -> cod.mimeType?.startsWith("audio/") == true }
        if (
            (code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) &&
            caidaAudio != null &&
            caidaAudio.name !in reproductor.descartados &&
            reproductor.descartados.size < 3
        ) {
            reproductor.descartados.add(caidaAudio.name)
            val donde = reproductor.jugador.currentPosition
            Log.i("PlayerStream", "REP el descodificador de audio ${caidaAudio.name} (${caidaAudio.mimeType}) " +
                "falla (${error.errorCodeName}): otra vez sin él —con FFmpeg si no hay otro—, " +
                "desde ${donde / 1000} s")
            reproductor.jugador.seekTo(donde)
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            return
        }
        // El descodificador de audio no se puede crear
        val audioFalla = code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED &&
            (error.message.orEmpty().contains("AudioRenderer") ||
                (error.cause?.message ?: "").contains("audio/"))
        // The first response to audioFalla, run once because of pasoProbado. It is skipped when
        // audio is already sent straight through, or when modoAc3 is siempre.
        if (
            audioFalla &&
            !reproductor.audioQuitado && !reproductor.pasoProbado && !reproductor.pasoDirecto &&
            reproductor.modoAc3 != "siempre"
        ) {
            // Antes de quitar el audio se prueba una vez a mandarlo tal cual a la salida
            reproductor.pasoProbado = true
            // Both switches change before the restart, so the next prepare runs with pasoAhora on
            // and sinPaso off.
            reproductor.pasoAhora = true
            reproductor.sinPaso.activo = false
            val donde = reproductor.jugador.currentPosition
            Log.i("PlayerStream", "REP el audio no se puede aquí (${error.message?.take(80)}): " +
                "otra vez, tal cual a la salida (solo este vídeo), desde ${donde / 1000} s")
            reproductor.jugador.seekTo(donde)
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            return
        }
        // audioQuitado stops this branch from repeating. It also makes it the last audioFalla
        // response once the pass-through attempt has been used or ruled out.
        if (audioFalla && !reproductor.audioQuitado) {
            reproductor.audioQuitado = true
            // Otro audio que se pueda, mejor del idioma elegido; si no hay, sin sonido
            val elegida = reproductor.pistas.firstOrNull { it.tipo == "audio" && it.elegida }
            // The replacement must be a different object from elegida and marked sePuede, with the
            // same language preferred. Example: elegida Spanish AC-3, candidates Spanish AAC and
            // English AAC, gives Spanish AAC.
            val otro = reproductor.pistas.filter { it.tipo == "audio" && it.sePuede && it !== elegida }
                .let { posibles -> posibles.firstOrNull { it.idioma == elegida?.idioma } ?: posibles.firstOrNull() }
            Log.i(
                "PlayerStream",
                "REP el audio no se puede descodificar " +
                    "(${error.message?.take(120)}): " +
                    if (otro != null) "otro, ${otro.rotulo}" else "sin sonido",
            )
            // With no usable alternative, the audio track type is disabled and the video keeps
            // playing silent.
            when {
                otro != null -> reproductor.elegir("audio", otro, false)
                else -> reproductor.jugador.trackSelectionParameters =
                    (reproductor.jugador.trackSelectionParameters as DefaultTrackSelector.Parameters)
                        .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
            }
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            // The callback receives the replacement track, or null when audio was disabled.
            reproductor.alSinAudio?.invoke(otro)
            return
        }
        // La salida de sonido no se crea: una vez más, quitando el modo noche si estaba
        if (code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED &&
            !reproductor.salidaReintentada) {
            // Only one retry, through salidaReintentada. Night mode is switched off before prepare
            // so the new output is built without it.
            reproductor.salidaReintentada = true
            val habiaNoche = reproductor.noche
            if (habiaNoche) reproductor.ponerNoche(false)
            Log.i("PlayerStream", "REP la salida de sonido no se crea (${error.message?.take(120)}): " +
                "otra vez${if (habiaNoche) ", sin el modo noche" else ""}")
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            if (habiaNoche) reproductor.alAviso?.invoke(
                "Este dispositivo no deja el modo noche con este audio: se ha quitado.")
            return
        }
        // rendererFormat is read only from renderer-type exceptions and kept only for audio
        // formats. Both audio-output branches below use it.
        val formatoAudioFallido = (error as? ExoPlaybackException)
            ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormat
            ?.takeIf { it.sampleMimeType?.startsWith("audio/") == true }
        // This runs before the stereo mixdown, so for compressed, non-raw audio the
        // straight-through path is dropped first. The !sinPaso.activo guard makes it a one-time
        // step.
        if (
            (code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
                code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED) &&
            !reproductor.sinPaso.activo &&
            formatoAudioFallido != null &&
            formatoAudioFallido.sampleMimeType != MimeTypes.AUDIO_RAW &&
            (reproductor.pasoDirecto || reproductor.modoAc3 == "siempre")
        ) {
            // La salida no admite el audio tal cual: se descodifica aquí
            reproductor.sinPaso.activo = true
            val donde = reproductor.jugador.currentPosition
            Log.i("PlayerStream", "REP la salida no admite el audio tal cual " +
                "(${formatoAudioFallido.sampleMimeType}, ${error.message?.take(80)}): " +
                "otra vez, descodificado aquí, desde ${donde / 1000} s")
            reproductor.jugador.seekTo(donde)
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            reproductor.alAviso?.invoke(
                "Este dispositivo no acepta este sonido tal cual: se descodifica aquí.")
            return
        }
        // A one-time fallback, guarded by estereoForzado and mezcla.activa.
        if (
            (code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
                code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED) &&
            !reproductor.estereoForzado && !reproductor.mezcla.activa
        ) {
            // Se mezcla a estéreo y, si pasa de 48 kHz, se remuestrea a 48 kHz
            reproductor.estereoForzado = true
            reproductor.mezcla.activa = true
            // The comparison is strict: 96 000 Hz is resampled to 48 000, while 48 000 Hz is left
            // alone. A missing format counts as 0, so no resampling happens.
            if ((formatoAudioFallido?.sampleRate ?: 0) > 48_000) {
                reproductor.remuestreo.setOutputSampleRateHz(48_000)
            }
            val donde = reproductor.jugador.currentPosition
            Log.i("PlayerStream", "REP la salida de sonido no admite este audio " +
                "(${error.message?.take(120)}): otra vez, mezclado a estéreo" +
                "${if ((formatoAudioFallido?.sampleRate ?: 0) > 48_000) " y a 48 kHz" else ""}" +
                ", desde ${donde / 1000} s")
            reproductor.jugador.seekTo(donde)
            reproductor.jugador.prepare()
            reproductor.jugador.playWhenReady = true
            reproductor.alAviso?.invoke(
                "Este dispositivo no admite el sonido de varios canales de este enlace: " +
                "se oye en estéreo.")
            return
        }
        // Cortes de red y errores 5xx del servidor se reintentan
        val http = generateSequence(error.cause) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
        // A bad HTTP status is retried only for codes of 500 and above. For example, 503 is
        // retried and 404 is not. Without an InvalidResponseCodeException the code is taken as 0,
        // so it is not retried.
        val reintentable = code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
                (http?.responseCode ?: 0) >= 500)
        // Tras un minuto seguido sin caerse, los reintentos vuelven a empezar
        if (reintentable &&
            SystemClock.uptimeMillis() - reproductor.listoDesde > 60_000L
        ) {
            // Example: ready at 100 000 ms and failing at 170 000 ms gives 70 000, which is above
            // 60 000, so the count starts over.
            reproductor.reintentosRed = 0
            // With MAX_VALUE the subtraction is negative, so no further reset happens until READY
            // sets listoDesde again.
            reproductor.listoDesde = Long.MAX_VALUE  // hasta volver a estar listo
        }
        // At most three retries per count, with delays of 2 000 × n ms: 2 s, 4 s, then 6 s. donde
        // is captured before posting, so each retry resumes where the failure happened.
        if (reintentable && reproductor.reintentosRed < 3) {
            reproductor.reintentosRed++
            val donde = reproductor.jugador.currentPosition
            Log.i("PlayerStream", "REP la conexión se ha cortado (${error.errorCodeName}" +
                (http?.responseCode?.let { " $it" } ?: "") +
                "): reintento ${reproductor.reintentosRed} de 3 desde ${donde / 1000} s")
            reproductor.alAviso?.invoke("Se ha cortado la conexión: reintentando…")
            // Cada reintento espera más que el anterior y sigue desde el mismo sitio
            reproductor.principal.postDelayed({
                reproductor.jugador.seekTo(donde)
                reproductor.jugador.prepare()
                reproductor.jugador.playWhenReady = true
            }, 2_000L * reproductor.reintentosRed)
            return
        }
        val formatoVideo = (error as? ExoPlaybackException)
            ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormat
            ?.takeIf { it.sampleMimeType?.startsWith("video/") == true }
        // Example: 3840×2160 exceeds the limits and 1920×1080 does not. The special message also
        // needs one of the decoder error codes below; otherwise the code name and message are
        // stored.
        val alto = formatoVideo != null && (formatoVideo.width > 2560 || formatoVideo.height > 1600)
        val fallaDecode = code in listOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )
        reproductor.error = if (alto && fallaDecode)
            "Este dispositivo no puede con este vídeo en 4K: haría falta descodificarlo por " +
                "programa y no iría fluido. Elige otro enlace (mejor en 1080p)."
        else "${error.errorCodeName}: ${error.message}"
        Log.i("PlayerStream", "REP error ${error.errorCodeName}: ${error.message}")
        // Cada causa con el primer punto de su pila que está en media3
        generateSequence(error.cause) { it.cause }.forEach { causa ->
            val punto = causa.stackTrace.firstOrNull { "media3" in it.className }
            val donde = if (punto != null) {
                " (en ${punto.className.substringAfterLast('.')}.${punto.methodName}:${punto.lineNumber})"
            } else ""
            Log.i("PlayerStream", "REP   causa: ${causa.javaClass.simpleName}: ${causa.message?.take(300)}$donde")
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Read before pistas is replaced, so it is true only when the list was empty before this
        // event.
        val primera = reproductor.pistas.isEmpty()
        reproductor.pistas = reproductor.leerPistas()
        reproductor.pistas.filter { it.elegida }.forEach {
            apuntar("Pista elegida: ${it.tipo} · ${it.idioma} · ${it.formato} · ${it.canales} canales · ${it.nombre}")
        }
        // Subtítulo pendiente: se elige en cuanto aparece, recuperando antes el audio de antes
        reproductor.pendienteSub?.let { pendiente ->
            val sub = reproductor.pistas.firstOrNull { it.tipo == "subtitulos" && it.nombre == pendiente } ?: return
            reproductor.pendienteSub = null
            // The earlier audio is matched by language, format and channels, and is selected only
            // if not already chosen. This happens before the subtitle is selected.
            reproductor.audioAntes?.let { previa ->
                reproductor.pistas.firstOrNull {
                    it.tipo == "audio" && it.idioma == previa.idioma &&
                        it.formato == previa.formato && it.canales == previa.canales
                }?.let { if (!it.elegida) reproductor.elegir("audio", it, false) }
            }
            reproductor.elegir("subtitulos", sub)
            return
        }
        // Probando el paso: en cuanto hay pistas de audio se da por hecha la prueba
        reproductor.alProbarPaso?.let { prueba ->
            if (reproductor.pistas.isNotEmpty() && reproductor.pistas.any { it.tipo == "audio" }) {
                // Cleared before calling, so the probe callback runs only once.
                reproductor.alProbarPaso = null
                prueba(reproductor.pistas)
                return
            }
        }
        // Se avisa la primera vez que llegan pistas, y solo si hay audio
        if (primera && reproductor.pistas.isNotEmpty() && reproductor.pistas.any { it.tipo == "audio" }) {
            reproductor.alPistas?.invoke(reproductor.pistas)
        }
    }

    override fun onRenderedFirstFrame() {
        // El tiempo hasta que sale el primer cuadro del directo
        if (reproductor.directo && !reproductor.primerFotograma) {
            Log.i("PlayerStream", "REP directo: se ve a los " +
                "${SystemClock.uptimeMillis() - reproductor.abiertoEn} ms")
        }
        reproductor.primerFotograma = true
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        // Display width is the stored width times the pixel ratio. Example: 1440×1080 at 1.333
        // gives about 1920, so the aspect ratio is about 1.78. Sizes with a zero dimension are
        // ignored.
        val w = size.width * size.pixelWidthHeightRatio
        if (size.width > 0 && size.height > 0) reproductor.marco.setAspectRatio(w / size.height)
        if (size.width > 0 && size.height > 0) {
            reproductor.tamVideo = (size.width * size.pixelWidthHeightRatio).toInt() to size.height
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Con la lista creciendo y ya buscable, el pasado empieza al principio
        if (reproductor.alPrincipio && !timeline.isEmpty &&
            reproductor.jugador.isCurrentMediaItemDynamic &&
            reproductor.jugador.isCurrentMediaItemSeekable
        ) {
            // Cleared before the seek so later timeline updates of the growing list do not jump
            // back to 0 again.
            reproductor.alPrincipio = false
            Log.i("PlayerStream", "REP pasado con la lista creciendo: al principio")
            reproductor.jugador.seekTo(0L)
        }
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {}
    override fun onCues(cueGroup: CueGroup) {
        // Bitmap cues are image subtitles: they are kept in ultimasImagenes and positioned by
        // colocarImagenes. Text cues are joined with newlines, and no text cues give an empty
        // string.
        val todas = cueGroup.cues
        reproductor.ultimasImagenes = todas.filter { it.bitmap != null }
        reproductor.subtitulosImagen.setCues(reproductor.colocarImagenes(reproductor.ultimasImagenes))
        val texto = todas.filter { it.bitmap == null }
            .mapNotNull { it.text?.toString() }
            .joinToString("\n")
        reproductor.cue = texto
    }

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        Log.i("PlayerStream", "REP ${if (playWhenReady) "play" else "pausa"} (motivo $reason)")
        // No cuenta como pausa la del cambio de modo, la del final del vídeo ni la ya avisada
        reproductor.enPausa =
            !playWhenReady && !reproductor.cambiandoModo &&
                reason != Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM &&
                !reproductor.finAvisado
    }
}
