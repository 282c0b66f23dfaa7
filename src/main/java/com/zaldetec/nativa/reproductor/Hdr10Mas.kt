package com.zaldetec.nativa.reproductor

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Busca y quita el metadato HDR10+ de un vídeo HEVC en Annex B.
 *
 * El HDR10+ viaja dentro del vídeo como un mensaje SEI user_data_registered_itu_t_t35
 * con la firma de ST 2094-40. Se recorre el buffer NAL a NAL, solo hasta la primera
 * unidad de vídeo, y se tocan únicamente los NAL SEI prefijo.
 */
object Hdr10Mas {

    /** Tipo de NAL del SEI prefijo en HEVC. */
    private const val PREFIX_SEI = 39

    /** user_data_registered_itu_t_t35. */
    private const val USER_DATA_T35 = 4

    /** La firma: b5 / 003C / 0001 / 04 (ST 2094-40). */
    private val FIRMA = byteArrayOf(0xB5.toByte(), 0x00, 0x3C, 0x00, 0x01, 0x04)

    // ─── hacia fuera ───

    /** Dice si algún SEI del buffer trae un mensaje HDR10+. */
    fun trae(buffer: ByteBuffer): Boolean {
        var hay = false
        recorrer(buffer) { _, _, carga ->
            if (carga != null && desCarga(carga).any { it.tipo == USER_DATA_T35 && esHdr10Mas(it) }) hay = true
            null
        }
        return hay
    }

    /**
     * Quita los mensajes HDR10+ de los SEI del buffer. El NAL se vuelve a escribir
     * con los mensajes que quedan; si no queda ninguno, desaparece el NAL entero
     * junto con su start code. Devuelve true si había HDR10+ y el buffer se reescribió.
     */
    fun quitar(buffer: ByteBuffer): Boolean {
        var tocado = false
        val resultado = recorrer(buffer) { inicio, _, carga ->
            carga ?: return@recorrer null
            val mensajes = desCarga(carga)
            if (mensajes.any { it.tipo == USER_DATA_T35 && esHdr10Mas(it) }) {
                tocado = true
                val quedan = mensajes.filterNot { it.tipo == USER_DATA_T35 && esHdr10Mas(it) }
                if (quedan.isEmpty()) ByteArray(0) else nalSei(buffer, inicio, quedan)
            } else null
        }
        if (resultado == null || !tocado) return false
        // The rewritten bytes are placed from index 0, so afterwards the buffer runs from 0 to
        // their size even if it started at a later position.
        buffer.clear(); buffer.put(resultado); buffer.flip()
        return true
    }

    // ─── nal por nal ───

    /**
     * Llama a proceso por cada NAL SEI prefijo con: dónde empieza su cabecera, dónde
     * acaba el NAL y su carga sin emulation prevention (sin los dos bytes de cabecera).
     * Si proceso devuelve bytes, sustituyen al NAL; si devuelve un array vacío, el NAL
     * se va entero con su start code; si devuelve null, el NAL se queda como está.
     * Devuelve el buffer reescrito, o null si no se tocó nada.
     */
    private fun recorrer(
        buffer: ByteBuffer,
        proceso: (inicio: Int, fin: Int, carga: ByteArray?) -> ByteArray?
    ): ByteArray? {
        val ini = buffer.position()
        val fin = buffer.limit()

        // 1) Los start codes (00 00 01). Se deja de buscar en cuanto aparece la
        //    primera unidad de vídeo (tipo de NAL < 32).
        val codes = ArrayList<Int>()
        var i = ini
        while (i + 3 <= fin) {
            if (buffer.get(i) == 0.toByte() && buffer.get(i + 1) == 0.toByte() && buffer.get(i + 2) == 1.toByte()) {
                val cara = i + 3
                codes += cara
                val tipo = if (cara < fin) (buffer.get(cara).toInt() shr 1) and 0x3F else 0
                // The video NAL's own start is still recorded, so the last SEI before it ends at
                // that start code instead of running to the end of the buffer.
                if (tipo < 32) break
                i += 3
            } else i++
        }
        if (codes.isEmpty()) return null

        // 2) El calco: se copia todo tal cual salvo los SEI que proceso cambia.
        var salida: ByteArrayOutputStream? = null
        var cursor = ini
        codes.forEachIndexed { idx, cara ->
            val tipo = (buffer.get(cara).toInt() shr 1) and 0x3F
            if (tipo != PREFIX_SEI) return@forEachIndexed
            // The next entry is the header just after "00 00 01", so subtracting 3 lands on that
            // start code.
            var finCarga = if (idx + 1 < codes.size) codes[idx + 1] - 3 else fin
            // Un start code de 4 bytes (00 00 00 01) deja su primer cero pegado al final de este NAL.
            if (idx + 1 < codes.size && finCarga > cara && buffer.get(finCarga - 1) == 0.toByte()) finCarga--
            val porFin = proceso(cara, finCarga, sinPrevencion(buffer, cara + 2, finCarga)) ?: return@forEachIndexed
            // The output stream is created only when a first NAL actually changes, so an untouched
            // buffer allocates nothing.
            val hacia = salida ?: ByteArrayOutputStream(fin - ini).also { salida = it }
            // Si el NAL se queda vacío se corta también su start code (con el cero de delante si lo hay).
            var hasta = cara
            if (porFin.isEmpty()) {
                hasta = cara - 3
                // "hasta > ini" keeps the fourth zero from being read before the start of the
                // scanned range.
                if (hasta > ini && buffer.get(cara - 4) == 0.toByte()) hasta = cara - 4
            }
            copiar(buffer, cursor, hasta, hacia)
            hacia.write(porFin)
            // The cursor resumes at the end of the payload, so a leading zero trimmed from the
            // next start code is copied back with it.
            cursor = finCarga
        }
        val hacia = salida ?: return null
        copiar(buffer, cursor, fin, hacia)
        return hacia.toByteArray()
    }

    private fun copiar(desde: ByteBuffer, de: Int, a: Int, hacia: ByteArrayOutputStream) {
        if (a <= de) return
        val tajo = ByteArray(a - de)
        val mirada = desde.duplicate(); mirada.position(de); mirada.get(tajo); hacia.write(tajo)
    }

    // ─── dentro del NAL ───

    /**
     * Vuelve a montar el NAL SEI: los dos bytes de cabecera del original, los mensajes,
     * el rbsp_trailing_bits y otra vez la emulation prevention.
     */
    private fun nalSei(buffer: ByteBuffer, cabeza: Int, mensajes: List<Mensaje>): ByteArray {
        val carga = ByteArrayOutputStream()
        for (m in mensajes) {
            // Type and size use 0xFF continuation bytes: 300 becomes FF 2D (255 + 45), and 4 stays
            // 04.
            var t = m.tipo; while (t >= 255) { carga.write(255); t -= 255 }; carga.write(t)
            var l = m.datos.size; while (l >= 255) { carga.write(255); l -= 255 }; carga.write(l)
            carga.write(m.datos)
        }
        carga.write(0x80) // rbsp_trailing_bits
        val salida = ByteArrayOutputStream()
        salida.write(buffer.get(cabeza).toInt()); salida.write(buffer.get(cabeza + 1).toInt())
        var ceros = 0
        for (b in carga.toByteArray()) {
            val v = b.toInt() and 0xFF
            // After two zeros, any byte from 00 to 03 gets an 03 in front, so 00 00 01 becomes 00
            // 00 03 01.
            if (ceros >= 2 && v <= 3) { salida.write(3); ceros = 0 }
            salida.write(v)
            ceros = if (v == 0) ceros + 1 else 0
        }
        return salida.toByteArray()
    }

    // ─── los mensajes ───

    class Mensaje(val tipo: Int, val datos: ByteArray)

    private fun esHdr10Mas(m: Mensaje): Boolean =
        m.tipo == USER_DATA_T35 && m.datos.size >= FIRMA.size && FIRMA.indices.all { m.datos[it] == FIRMA[it] }

    private fun desCarga(carga: ByteArray): List<Mensaje> {
        val mensajes = ArrayList<Mensaje>()
        var i = 0
        // Se para en el rbsp_trailing_bits (un 0x80 como último byte): ahí no hay más mensajes.
        while (i < carga.size && !(carga[i] == 0x80.toByte() && i == carga.size - 1)) {
            var tipo = 0; while (i < carga.size && carga[i] == 0xFF.toByte()) { tipo += 255; i++ }
            if (i >= carga.size) break
            tipo += carga[i].toInt() and 0xFF; i++
            var tam = 0; while (i < carga.size && carga[i] == 0xFF.toByte()) { tam += 255; i++ }
            if (i >= carga.size) break
            tam += carga[i].toInt() and 0xFF; i++
            val fin = i + tam
            // A message whose declared size runs past the payload is dropped along with anything
            // after it.
            if (fin > carga.size) break
            mensajes += Mensaje(tipo, carga.copyOfRange(i, fin))
            i = fin
        }
        return mensajes
    }

    // ─── bytes Annex B → carga cruda ───

    /** Los bytes de un NAL sin los 03 de prevención (el RBSP de toda la vida). */
    private fun sinPrevencion(buffer: ByteBuffer, desde: Int, hasta: Int): ByteArray {
        val out = ByteArrayOutputStream(hasta - desde)
        var ceros = 0
        for (p in desde until hasta) {
            val v = buffer.get(p).toInt() and 0xFF
            // The zero count resets after a dropped 03, so 00 00 03 00 00 03 01 loses both 03
            // bytes.
            if (ceros >= 2 && v == 3) { ceros = 0; continue }
            out.write(v); ceros = if (v == 0) ceros + 1 else 0
        }
        return out.toByteArray()
    }
}
