package com.zaldetec.nativa.usenet

/** Abierta: lee por offsets lógicos a través del encadenado de tramos. */
class Abierta(
    val tramos: List<Tramo>, val desdeVideo: Long,
    val tamano: Long, nombre: String?, val formato: String?,
) {
    val total = tramos.sumOf { it.largo }
    /**
     * Start offset of each tramo in the chain; lengths 100 and 50 give 0 and 100.
     */
    private val inicios = LongArray(tramos.size).also { a ->
        var acc = 0L
        tramos.forEachIndexed { i, t -> a[i] = acc; acc += t.largo }
    }
    /** Nombre del archivo sin ruta, con la extensión del formato si no tiene una de vídeo. */
    val nombre: String = (nombre ?: "").replace('\\', '/').substringAfterLast('/').let {
        if (formato != null && !Publicacion.EXT_VIDEO.containsMatchIn(it)) "$it.$formato" else it
    }

    /** Lectura sobre el rango de vídeo (offsets relativos al vídeo). */
    fun leer(posicion: Long, cantidad: Int): ByteArray {
        // Clamped to what is left of the video and never negative; tamano 1000, posicion 990,
        // cantidad 64 gives 10.
        val n = maxOf(0L, minOf(cantidad.toLong(), tamano - posicion)).toInt()
        val salida = ByteArray(n)
        val got = leerEn(posicion, n, { d, o, l, q -> System.arraycopy(d, o, salida, q, l) })
        // Tramos can return fewer bytes, so the result is trimmed to what was actually read.
        return if (got == n) salida else salida.copyOf(got)
    }

    /**
     * Lectura en offsets CRUDOS (coordenadas del contenedor), sin recortar
     * al rango de vídeo.
     */
    fun leerCrudo(posicion: Long, cantidad: Int): ByteArray {
        val n = maxOf(0L, minOf(cantidad.toLong(), total - posicion)).toInt()
        val salida = ByteArray(n)
        val got = leerEnCrudo(posicion, n, { d, o, l, q -> System.arraycopy(d, o, salida, q, l) }, { true })
        return if (got == n) salida else salida.copyOf(got)
    }

    /**
     * Lector universal: escribe los bytes de (desdeVideo+posicion, cantidad) vía
     * `escribir(dst, off, len, posicionEnSalida)`.
     */
    fun leerEn(
        posicion: Long, cantidad: Int,
        escribir: (dst: ByteArray, doff: Int, len: Int, posicion: Int) -> Unit,
        continuar: () -> Boolean = { true },
    ): Int {
        val n = maxOf(0L, minOf(cantidad.toLong(), tamano - posicion)).toInt()
        // desdeVideo turns a video offset into a container offset.
        return leerEnCrudo(desdeVideo + posicion, n, escribir, continuar)
    }

    private fun leerEnCrudo(
        posicion: Long, cantidad: Int,
        escribir: (ByteArray, Int, Int, Int) -> Unit,
        continuar: () -> Boolean,
    ): Int {
        var pos = posicion
        var hecho = 0
        while (hecho < cantidad && pos < total) {
            // Último tramo que empieza en o antes de la posición pedida.
            val i = inicios.indexOfLast { it <= pos }.takeIf { it >= 0 } ?: 0
            val t = tramos[i]
            val off = pos - inicios[i]
            // Stops at the end of this tramo; the next iteration continues in the following one.
            val n = minOf((cantidad - hecho).toLong(), t.largo - off).toInt()
            val got = t.archivo.leerEn(
                t.desde + off, n,
                { d, o, l, q -> escribir(d, o, l, hecho + q) }, continuar,
            )
            // An empty read ends the loop instead of repeating it; the partial count is returned.
            if (got <= 0) break
            hecho += got
            pos += got
        }
        return hecho
    }

    /** Para la lectura de todos los tramos. */
    fun parar() = tramos.forEach { it.archivo.parar() }
}
