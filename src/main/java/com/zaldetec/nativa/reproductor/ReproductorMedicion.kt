package com.zaldetec.nativa.reproductor

import androidx.media3.common.Player
import com.zaldetec.nativa.datos.Log

// Revisión periódica (cada 10 s) de fotogramas vistos y perdidos mientras se reproduce.
class ReproductorMedicion(private val reproductor: Reproductor) : Runnable {

    override fun run() {
        val r = reproductor.jugador
        // Returning without reposting ends the 10 s cycle. medidoAntes is not updated either, so
        // the next sample's difference covers the pause.
        if (r.playbackState != Player.STATE_READY || !r.isPlaying) return
        val (seen, dropped) = reproductor.fotogramas()
        val (psVistos, psPerdidos) = reproductor.medidoAntes
        reproductor.medidoAntes = Pair(seen, dropped)
        val vistos = seen - psVistos
        val perdidos = dropped - psPerdidos
        Log.i("PlayerStream", "REP fotogramas en 10 s: $vistos vistos, " +
            "$perdidos perdidos (total $seen · $dropped) · " +
            reproductor.decodificador)
        // Con ffmpeg, más perdidos que vistos (y al menos 50 en total) en dos
        // muestras seguidas: el vídeo no se puede reproducir aquí.
        val aSaltos = reproductor.decodificador.startsWith("ffmpeg") &&
            perdidos > vistos && vistos + perdidos >= 50
        // Any good sample resets the count, so two bad samples in a row are needed.
        reproductor.ratosMalos = if (aSaltos) reproductor.ratosMalos + 1 else 0
        // Salvo que se fuerce ffmpeg.
        if (reproductor.ratosMalos >= 2 && !FfmpegVideo.forzar) {
            reproductor. noSePuede("Este dispositivo no puede con este vídeo: " +
                "descodificado por programa va a saltos. Elige otro enlace (mejor en 1080p).")
            // The check is not reposted after this.
            return
        }
        reproductor.principal.postDelayed(this, 10000)
    }
}
