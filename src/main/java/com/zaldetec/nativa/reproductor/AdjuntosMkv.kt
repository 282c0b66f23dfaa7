/*
 * Extends Media3's Matroska extractor so that font attachments inside the file reach [ass].
 * Attachments met during the normal parse are collected field by field and handed over when each
 * ADJUNTO ends. If none were met by the end of INDICE, the POSICION_BUSCADA that follows an
 * ID_BUSCADO of ADJUNTOS is added to the segment start. The element at that offset is then fetched
 * once through [trozo] and parsed by hand with leerNumero.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser

/**
 * El extractor de Matroska que además pasa a libass las fuentes adjuntas al archivo. Los adjuntos
 * que vienen antes de la imagen se leen al pasar; los del final, con [trozo] (leer n bytes desde
 * una posición del archivo) en cuanto el índice del principio dice dónde están.
 */
@UnstableApi
internal class AdjuntosMkv(
    private val ass: Ass,
    subtitulos: SubtitleParser.Factory,
    modo: Int,
    private val trozo: ((Long, Int) -> ByteArray)?,
) : MatroskaExtractor(subtitulos, modo) {

    /**
     * Content start of SEGMENTO, -1 until seen; the index positions are relative to it.
     */
    private var segmento = -1L
    /**
     * Last ID_BUSCADO read; each index entry gives its id before its position, so a
     * POSICION_BUSCADA counts only while this equals ADJUNTOS.
     */
    private var idBuscado = 0L
    /**
     * -1 means the index has not given where the attachments are.
     */
    private var posAdjuntos = -1L
    /**
     * Set when attachments are met in the stream or fetched, so the fetch through trozo runs at
     * most once.
     */
    private var leidos = false
    private var nombre = ""
    /**
     * Fields of the attachment being parsed, cleared at each ADJUNTO start so one file's name or
     * data never leaks into the next.
     */
    private var tipo = ""
    private var datos: ByteArray? = null

    /**
     * Declaring these types lets the base parser deliver their values to the overrides below.
     */
    override fun getElementType(id: Int): Int = when (id) {
        ADJUNTOS, ADJUNTO -> EBML_ELEMENT_TYPE_MASTER
        NOMBRE, TIPO -> EBML_ELEMENT_TYPE_STRING
        DATOS -> EBML_ELEMENT_TYPE_BINARY
        else -> super.getElementType(id)
    }

    override fun isLevel1Element(id: Int): Boolean = id == ADJUNTOS || super.isLevel1Element(id)

    override fun startMasterElement(id: Int, contentPosition: Long, contentSize: Long) {
        if (id == SEGMENTO) segmento = contentPosition
        if (id == ADJUNTOS) leidos = true
        if (id == ADJUNTO) { nombre = ""; tipo = ""; datos = null }
        super.startMasterElement(id, contentPosition, contentSize)
    }

    override fun endMasterElement(id: Int) {
        if (id == ADJUNTO) fuente(nombre, tipo, datos)
        // All four conditions are needed: attachments not yet seen, a known position, a known
        // segment start and a reader.
        if (id == INDICE && !leidos && posAdjuntos >= 0 && segmento >= 0 && trozo != null) {
            leidos = true
            // A failed fetch only loses the fonts; playback goes on.
            try { leerAdjuntos(trozo, segmento + posAdjuntos) } catch (e: Exception) {
                com.zaldetec.nativa.datos.Log.i("PlayerStream", "REP MKV: sin las fuentes adjuntas ($e)")
            }
        }
        super.endMasterElement(id)
    }

    override fun integerElement(id: Int, value: Long) {
        if (id == POSICION_BUSCADA && idBuscado == ADJUNTOS.toLong()) posAdjuntos = value
        super.integerElement(id, value)
    }

    override fun stringElement(id: Int, value: String) {
        when (id) {
            NOMBRE -> nombre = value
            TIPO -> tipo = value
            else -> super.stringElement(id, value)
        }
    }

    override fun binaryElement(id: Int, contentSize: Int, input: ExtractorInput) {
        when (id) {
            // Read fully here, and not passed to super, so the bytes are consumed exactly once.
            DATOS -> datos = ByteArray(contentSize).also { input.readFully(it, 0, contentSize) }
            ID_BUSCADO -> {
                val b = ByteArray(contentSize)
                // Peeked, not read, so super can still consume the same bytes.
                input.peekFully(b, 0, contentSize)
                // Big-endian: bytes 19 41 A4 69 give 0x1941A469.
                idBuscado = b.fold(0L) { v, x -> (v shl 8) or (x.toLong() and 0xFF) }
                super.binaryElement(id, contentSize, input)
            }
            else -> super.binaryElement(id, contentSize, input)
        }
    }

    /** Las fuentes van a libass; el resto de adjuntos (portadas...) se deja. */
    private fun fuente(nombre: String, tipo: String, datos: ByteArray?) {
        if (datos == null || nombre.isEmpty()) return
        // Matches on the MIME type or, failing that, the file extension.
        val esFuente = "font" in tipo || nombre.lowercase().let { it.endsWith(".ttf") || it.endsWith(".otf") || it.endsWith(".ttc") }
        if (esFuente) ass.fuente(nombre, datos)
    }

    /** Lee el elemento de adjuntos entero desde [pos] y recorre sus archivos. */
    private fun leerAdjuntos(trozo: (Long, Int) -> ByteArray, pos: Long) {
        // 12 bytes cover a 4-byte id plus a size of up to 8 bytes.
        val cabeza = trozo(pos, 12)
        var i = 0
        val id = leerNumero(cabeza, i, false).also { i = it.second }.first
        if (id != ADJUNTOS.toLong()) return
        val (largo, fin) = leerNumero(cabeza, i, true)
        // Sizes that do not fit an Int are skipped, since the buffer is a ByteArray.
        if (largo <= 0 || largo > Int.MAX_VALUE) return
        val todo = trozo(pos + fin, largo.toInt())
        i = 0
        while (i < todo.size) {
            val (hijo, a) = leerNumero(todo, i, false)
            val (tam, b) = leerNumero(todo, a, true)
            // A child's end is clamped to the buffer, so a truncated last child is still walked.
            if (hijo == ADJUNTO.toLong()) recorrerAdjunto(todo, b, (b + tam).toInt().coerceAtMost(todo.size))
            i = (b + tam).toInt()
        }
    }

    private fun recorrerAdjunto(d: ByteArray, desde: Int, hasta: Int) {
        var i = desde
        var n = ""
        var t = ""
        var contenido: ByteArray? = null
        while (i < hasta) {
            val (id, a) = leerNumero(d, i, false)
            val (tam, b) = leerNumero(d, a, true)
            val fin = (b + tam).toInt().coerceAtMost(hasta)
            when (id.toInt()) {
                NOMBRE -> n = String(d, b, fin - b, Charsets.UTF_8)
                TIPO -> t = String(d, b, fin - b, Charsets.UTF_8)
                DATOS -> contenido = d.copyOfRange(b, fin)
            }
            i = fin
        }
        fuente(n, t, contenido)
    }

    /** Un número EBML de largo variable: con [quitarMarca], el tamaño; sin ella, el id tal cual. */
    private fun leerNumero(d: ByteArray, i: Int, quitarMarca: Boolean): Pair<Long, Int> {
        val primero = d[i].toInt() and 0xFF
        // The count of leading zero bits in the byte, plus one, is the length: 0x81 gives 24 - 23
        // = 1, 0x40 gives 2.
        val largo = Integer.numberOfLeadingZeros(primero) - 23
        // With the mark removed, 0x81 gives 0x81 and 0x7F = 1.
        var v = if (quitarMarca) (primero and (0xFF shr largo)).toLong() else primero.toLong()
        for (k in 1 until largo) v = (v shl 8) or (d[i + k].toLong() and 0xFF)
        return v to i + largo
    }

    private companion object {
        const val SEGMENTO = 0x18538067
        const val INDICE = 0x114D9B74
        const val ID_BUSCADO = 0x53AB
        const val POSICION_BUSCADA = 0x53AC
        const val ADJUNTOS = 0x1941A469
        const val ADJUNTO = 0x61A7
        const val NOMBRE = 0x466E
        const val TIPO = 0x4660
        const val DATOS = 0x465C
    }
}
