package com.zaldetec.nativa.motor

/**
 * La matemática del colchón de datos del reproductor: cuántos MB reservar
 * según el tamaño y la duración del video, el libre del aparato y el tope
 * técnico.
 *
 * PURO: sin estado, sin red, sin I/O.
 */
internal object ReglasBufer {

    /**
     * Bytes per MiB; divides byte counts in minimoMb to get MB.
     */
    private const val MIB = 1_048_576.0

    /** Reserva mínima (MB) que se descuenta siempre del libre del aparato. */
    const val RESERVA_MIN = 640L
    /** Piso (MB) del libre disponible para el colchón. */
    const val LIBRE_MIN = 192
    /** Tope técnico (MB) con `en64`; TOPE_32 sin él. */
    const val TOPE_64 = 2000
    const val TOPE_32 = 1024
    /** Colchón mínimo (MB) cuando se conoce la duración. */
    const val SUELO_MB = 4
    const val APARTE_MIN_MB = 64
    /** Piso (MB) del colchón sin límite de red. */
    const val COLCHON_GRANDE = 512
    /** `mb` menos un cuarto, como mucho 24 MB. */
    fun delanteDe(mb: Int): Int = mb - minOf(24, mb / 4)

    /** Duración supuesta (s) cuando no se conoce. */
    const val SIN_DURACION_S = 7200.0
    /**
     * Without a known duration the 5 s estimate is kept within 8..48 MB. For example, 4 GiB over
     * the assumed 7200 s gives 2.84 MB, rounded up to 3 and raised to 8.
     */
    const val SIN_DURACION_MIN = 8
    const val SIN_DURACION_MAX = 48

    /** Reserva `mb` en piezas de hasta PIEZA_MB; si una reserva falla, la pieza
     *  se parte a la mitad mientras sea mayor de 4 MB. Si no se consigue al
     *  menos min(mb, 88) MB, se libera lo reservado con `al` y se relanza el
     *  último error. */
    fun <T> enPiezas(mb: Int, al: (T) -> Unit = {}, reservar: (Int) -> T): List<T> {
        // mb <= 0 skips the loop, passes the check below (0 < mb is false) and returns an empty
        // list.
        val vivos = ArrayList<T>()
        val tams = ArrayList<Int>()
        var falt = mb
        // The piece size is kept across iterations, so after one failure every later piece stays
        // at the smaller size.
        var cual = PIEZA_MB
        var error: Throwable? = null
        while (falt > 0) {
            val quiero = minOf(cual, falt)
            try {
                vivos += reservar(quiero)
                tams += quiero
                falt -= quiero
            } catch (e: Throwable) {
                error = e
                // Sizes go 32, 16, 8, 4. A failure at 4 MB stops the loop with the rest still
                // missing.
                if (cual > 4) cual /= 2 else break
            }
        }
        // Example: mb = 200 with only 64 MB reserved is below 88, so everything is released. For
        // mb <= 88 the whole amount is required.
        if (mb - falt < minOf(mb, 88)) {    // Muy poco reservado: se libera todo y se falla.
            // Errors from `al` are swallowed so every piece is released and the reservation error
            // is the one thrown.
            vivos.forEach { try { al(it) } catch (_: Throwable) {} }
            throw error ?: IllegalStateException("sin memoria para el colchón")
        }
        return vivos
    }
    /** El colchón teórico recortado al libre medido (nunca menos de 32 MB);
     *  sin medida (`libreMb` <= 0), el teórico. */
    fun limiteReal(teorico: Int, libreMb: Int): Int = if (libreMb > 0) minOf(teorico, maxOf(32, libreMb)) else teorico

    /** Libre disponible para el colchón (MB): el libre menos la reserva
     *  (RESERVA_MIN o 1/6 del total), entre LIBRE_MIN y el tope técnico. */
    fun libreDelAparato(totalMb: Long, libreMb: Long, en64: Boolean): Int {
        // With 6144 MB total the reserve is 1024, not 640. With 3000 MB free that leaves 1976,
        // capped to 1024 without `en64`.
        val reserva = maxOf(RESERVA_MIN, totalMb / 6)
        // maxOf keeps the upper bound from falling below LIBRE_MIN, which would make coerceIn
        // throw.
        return (libreMb - reserva).coerceIn(LIBRE_MIN.toLong(), maxOf(LIBRE_MIN, topeTecnico(en64)).toLong()).toInt()
    }

    /** MÍNIMO del colchón (modo "minimo"): 5 s de video al bitrate medio. */
    fun minimoMb(tamanoB: Long, duracionS: Double): Int =
        if (tamanoB <= 0L) 16   // tamaño aún desconocido: colchón chico
        // Con duración: 5 s de datos + MARGEN_MB; sin ella se supone SIN_DURACION_S.
        else if (duracionS > 0.0) maxOf(SUELO_MB, kotlin.math.ceil(tamanoB / duracionS * 5 / MIB).toInt() + MARGEN_MB)
        else (kotlin.math.ceil(tamanoB / SIN_DURACION_S * 5 / MIB).toInt()).coerceIn(SIN_DURACION_MIN, SIN_DURACION_MAX)

    const val PIEZA_MB = 32
    const val PAUSA_REINTENTO_MS = 250L
    /** MB extra que suma el mínimo cuando se conoce la duración. */
    const val MARGEN_MB = 2
    /** Valor del slider cuando el guardado falta o no se entiende. */
    const val MB_FABRICA = 256
    /** Mínimo del slider (MB). */
    const val MB_MIN = 32
    const val REINTENTOS_COLCHON = 40
    const val MB_PASO = 64
    const val SEGUNDOS = 5

    /**
     * Retrying stops as soon as the content is no longer current, whatever the attempt count.
     */
    fun reintentarColchon(contenidoActual: Boolean, intentos: Int): Boolean =
        contenidoActual && intentos < REINTENTOS_COLCHON

    /** Modo del slider: "minimo", "limite" o, por defecto, "libre". */
    fun modo(guardado: Any?): String = when (guardado?.toString()) { "minimo" -> "minimo"; "limite" -> "limite"; else -> "libre" }

    /** Número del slider sanado: desconocido/corrupto cae a 256, y se acota
     *  entre MB_MIN y `tope`. */
    fun mbDelUsuario(guardado: Any?, tope: Int): Int =
        (when (guardado) { is Number -> guardado.toInt(); null -> MB_FABRICA; else -> (guardado.toString().trim()).toDoubleOrNull()?.toInt() ?: MB_FABRICA }).coerceIn(MB_MIN, maxOf(MB_MIN, tope))

    /** Tope técnico del colchón (MB). */
    fun topeTecnico(en64: Boolean): Int = if (en64) TOPE_64 else TOPE_32

    /** Colchón sin límite de red: el libre del aparato, nunca menos de
     *  COLCHON_GRANDE. */
    fun sinLimiteDeRed(totalMb: Long, libreMb: Long, en64: Boolean): Int = maxOf(libreDelAparato(totalMb, libreMb, en64), COLCHON_GRANDE)

}
