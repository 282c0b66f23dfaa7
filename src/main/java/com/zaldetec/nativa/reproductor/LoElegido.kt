package com.zaldetec.nativa.reproductor

/**
 * Lo que se ha elegido para reproducir (pistas, subtítulos y datos del vídeo),
 * compartido entre hilos.
 */
object LoElegido {
    /**
     * Each field is volatile on its own, so reading several in a row gives no consistent snapshot
     * across them.
     */
    @Volatile var ahora: Eleccion? = null

    @Volatile var audios: List<Pista> = emptyList()

    @Volatile var subs: List<Pista> = emptyList()

    /** Los subtítulos de fuera, en archivos sueltos. */
    @Volatile var subsFuera: List<SubFuera> = emptyList()

    @Volatile var videoMime: String = ""
    @Volatile var videoCodecs: String = ""

    @Volatile var videoHdr: Boolean = false

    @Volatile var mbps: Double = 0.0

    /** Índice de la pista de audio elegida (-1: ninguna). */
    @Volatile var audioQuerido: Int = -1

    @Volatile var subParaLaTele: SubFuera? = null

    /** Formatos de audio que acepta el Chromecast. */
    private val DEL_CHROMECAST = setOf(
        "audio/mp4a-latm", "audio/mpeg", "audio/opus", "audio/vorbis", "audio/flac", "audio/raw",
    )

    /** ¿Le vale esta pista al Chromecast? */
    fun valeEnChromecast(pista: Pista) = pista.formato in DEL_CHROMECAST

    /**
     * El índice de la pista de audio para el Chromecast: la elegida si le vale; si no,
     * la primera del mismo idioma que le valga. Sin pista elegida, la primera que le
     * valga. null si no hay ninguna.
     */
    fun audioParaChromecast(): Int? {
        // getOrNull covers both -1 and an index left past the end when the list has changed.
        val elegida = audios.getOrNull(audioQuerido)
        if (elegida == null) return audios.indexOfFirst { valeEnChromecast(it) }.takeIf { it >= 0 }
        if (valeEnChromecast(elegida)) return audioQuerido
        // When no pista in the same language is valid, the result is null even if another language
        // would be accepted.
        return audios.indexOfFirst { it.idioma == elegida.idioma && valeEnChromecast(it) }.takeIf { it >= 0 }
    }
}
