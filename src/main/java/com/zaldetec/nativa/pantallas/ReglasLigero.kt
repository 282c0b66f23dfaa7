package com.zaldetec.nativa.pantallas

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Reglas puras del modo ligero, sin Android: alto, tamaño y tasa del encoder,
 * mime de decodificación para Dolby Vision y tono HDR->SDR.
 */
object ReglasLigero {

    /**
     * Dimensiones del encoder: la fuente escalada, sin agrandarla, hasta caber
     * en un encuadre 16:9 de alto [altoObjetivo], en píxeles pares. Sin tamaño
     * de fuente se usa 1280x720.
     */
    fun tamano(anchoFuente: Int, altoFuente: Int, altoObjetivo: Int): Pair<Int, Int> {
        if (anchoFuente <= 0 || altoFuente <= 0) return Pair(1280, 720)
        // Integer division gives 1280 for 720 and 1920 for 1080. For example, a 1080x1920 source
        // at 720 scales by 0.375 to 406x720.
        val anchoEncuadre = altoObjetivo * 16 / 9
        // Capping at 1.0 keeps smaller sources at their own size.
        val escala = min(1.0, min(anchoEncuadre.toDouble() / anchoFuente,
            altoObjetivo.toDouble() / altoFuente))
        return Pair(tamanoPar(anchoFuente * escala), tamanoPar(altoFuente * escala))
    }

    /** Píxeles pares (los perfiles AVC/HEVC exigen dimensiones pares). */
    private fun tamanoPar(objetivo: Double): Int =
        max((Math.round(objetivo / 2) * 2).toInt(), 2)

    /**
     * Cuesta de reducción por fps de salida. No siempre baja hasta 720p.
     */
    fun altoSiguiente(altoActual: Int, fpsSalida: Double): Int = when {
        altoActual <= 720 -> altoActual        // ya es el piso
        // Above 720, the height drops only when output fps falls below 1.25.
        fpsSalida < 1.25 -> 720
        else -> altoActual
    }

    /** Alto de inicio por fps de fuente: por encima de 31 fps arranca en 720p. */
    fun altoInicial(fpsFuente: Double): Int =
        if (fpsFuente > 31.0) 720 else 1080

    /**
     * Mime del decodificador para fuentes Dolby Vision, según el perfil:
     * 9 -> AVC, 10 -> AV1, nulo para el perfil 5 y HEVC para el resto.
     * Los mime que no son Dolby Vision pasan sin cambios.
     */
    fun mimeDescodificar(mimeFuente: String, perfilFuente: Int?): String? {
        // The match is case-sensitive.
        if (!mimeFuente.contains("dolby")) return mimeFuente
        return when (perfilFuente) {
            5 -> null
            9 -> "video/avc"
            10 -> "video/av01"
            else -> "video/hevc"
        }
    }

    /** Perfil DV ("dvhe.08.01" -> 8); nulo si el codec no es Dolby Vision. */
    fun perfilDv(codecs: String?): Int? {
        val c = codecs?.trim()?.lowercase() ?: return null
        listOf("dvhe.", "dvh1.", "dvav.", "dva1.", "dav1.")
            .firstOrNull { c.startsWith(it) } ?: return null
        // "08" parses as 8, and a non-numeric field gives null.
        return c.split('.').getOrNull(1)?.toIntOrNull()
    }

    /** Tasa de bits: 0,1 bit por píxel y cuadro (fps entre 10 y 60), entre 1,5 y 8 Mbps. */
    fun tasa(ancho: Int, alto: Int, fps: Double): Int =
        (ancho.toDouble() * alto * fps.coerceIn(10.0, 60.0) * 0.1).coerceIn(1.5E06, 8E06).toInt()

    /**
     * Tono PQ->SDR relativo al blanco de referencia: sin cambios por debajo de
     * la rodilla y, por encima, un tramo de Hermite en espacio PQ que lleva el
     * pico [plateauSnapshot] al blanco de referencia.
     */
    fun tonoSdr(nits: Double, plateauSnapshot: Double = PICO_NITS): Double {
        if (nits <= 0.0) return 0.0
        // If the peak is no brighter than reference white, there is nothing to compress, so the
        // value is a linear clip.
        if (plateauSnapshot <= BLANCO_NITS) return min(nits / BLANCO_NITS, 1.0)
        val t = nitsAPq(plateauSnapshot)
        // Anything brighter than the peak clamps to x = 1, which also maps to reference white.
        val x = (nitsAPq(nits) / t).coerceIn(0.0, 1.0)
        val ancla = nitsAPq(BLANCO_NITS) / t
        // The knee sits at 1.5·ancla − 0.5 in normalized PQ. With the default 1000-nit peak, ancla
        // is about 0.58/0.75 ≈ 0.77, so q ≈ 0.66.
        val q = 1.5 * ancla - 0.5
        val salida = if (x < q) x
        else {
            val y = 1.0 - q
            // The Hermite segment starts at q with slope 1, so it joins the identity smoothly, and
            // it ends at ancla with slope 0. The peak therefore lands exactly on reference white.
            val xs = (x - q) / y
            (-2 * xs * xs * xs + 3 * xs * xs) * ancla +
                ((xs * xs * xs - 2 * xs * xs + xs) * y +
                    (2 * xs * xs * xs - 3 * xs * xs + 1) * q)
        }
        // Multiplying by t returns to absolute PQ before converting back to nits and dividing by
        // reference white.
        return min(pqANits(salida * t) / BLANCO_NITS, 1.0)
    }

    // Constantes ST 2084.
    private const val M1 = 2610.0 / 16384.0
    private const val M2 = 128.0 * 2523.0 / 4096.0
    private const val C1 = 3424.0 / 4096.0
    private const val C2 = 2413.0 / 4096.0 * 32.0
    private const val C3 = 2392.0 / 4096.0 * 32.0
    /** Pico por defecto de la fuente HDR y blanco de referencia SDR, en nits. */
    const val PICO_NITS = 1000.0
    const val BLANCO_NITS = 203.0

    /** EOTF inversa de ST 2084: nits -> señal PQ. */
    fun nitsAPq(nits: Double): Double {
        val y = (nits / 10000.0).coerceIn(0.0, 1.0)
        val p = y.pow(M1)
        return ((C1 + C2 * p) / (1 + C3 * p)).pow(M2)
    }

    /** OETF de BT.709. */
    fun oetf709(c: Double): Double =
        if (c < 0.018) 4.5 * c else 1.099 * c.pow(0.45) - 0.099

    /** EOTF de ST 2084: señal PQ -> nits. */
    fun pqANits(pq: Double): Double {
        val e = pq.coerceIn(0.0, 1.0)
        val p = e.pow(1.0 / M2)
        return 10000.0 * (max(p - C1, 0.0) / (C2 - C3 * p)).pow(1.0 / M1)
    }

    /** Valores MediaFormat.COLOR_TRANSFER_*. */
    const val MediaFormat_COLOR_TRANSFER_ST2084 = 6
    const val MediaFormat_COLOR_TRANSFER_HLG = 7

    /** 0 = decodificar al monitor (SDR directo), 1 = ST 2084, 2 = HLG. */
    fun modoTono(colorTransfer: Int?): Int = when (colorTransfer) {
        MediaFormat_COLOR_TRANSFER_ST2084 -> 1
        MediaFormat_COLOR_TRANSFER_HLG -> 2
        else -> 0
    }
}
