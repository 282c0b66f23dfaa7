/*
 * Decompresses RAR 3.x LZ data. sacar drives decoding: it reads the Huffman code lengths first,
 * then decodes literals, new matches, repeated distances, short distances and filter records until
 * it reaches the requested output position. Code lengths persist in tabla between blocks, because
 * each new block may add to them. Filter records are parsed by anadirFiltro, and their bytecode is
 * identified by tipoDe. guardarEn and volverDe save and restore the decoder state and must keep
 * the same field order; the decode arrays are not stored, so they are rebuilt from tabla.
 */
package com.zaldetec.nativa.motor

import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import kotlin.math.min

/**
 * Descomprimidor de archivos RAR (formato 3.x): LZ con tablas de Huffman y filtros.
 */
internal class Rar3(inicio: Long, lector: LectorSeguido, total: Long, proximoFin: Long = Long.MAX_VALUE)
    : RarBase(inicio, lector, total, proximoFin) {

    override val e8Rar5 = false

    /**
     * Set only after a full table read, or after a restore that had tables; until then sacar reads
     * tables before decoding any symbol.
     */
    private var hayTablas = false
    /**
     * When a low-distance symbol 16 appears, this holds how many further matches reuse prevLowDist
     * without reading tLDD.
     */
    private var lowDistRep = 0
    private var prevLowDist = 0
    /**
     * Index of the last filter used; reused when a filter record lacks flag 0x80.
     */
    private var ultimoFiltro = 0
    /**
     * Length of the last match, which symbol 258 repeats; at 0, symbol 258 copies nothing.
     */
    private var ultimoLargo = 0

    /**
     * 404 code lengths in four consecutive ranges: literal/length, distance, low distance and
     * repeat length.
     */
    private val tabla = ByteArray(TAM_TABLA)
    private val tLD = IntArray(32768)
    private val tDD = IntArray(32768)
    private val tLDD = IntArray(32768)
    private val tRD = IntArray(32768)
    private val tBC = IntArray(32768)

    /**
     * The four most recent match distances, newest at index 0.
     */
    private val viejas = LongArray(4)
    /**
     * tipos and largosViejos are parallel lists indexed by filter number; type 9 marks a
     * placeholder not yet identified.
     */
    private val tipos = ArrayList<Int>()             // registro de tipos de filtro
    private val largosViejos = ArrayList<Int>()

    /**
     * Reads fields in exactly the order guardarEn writes them.
     */
    override fun volverDe(de: DataInputStream) {
        volverBase(de)
        hayTablas = de.readBoolean()
        de.readFully(tabla)
        // The decode arrays are rebuilt here because guardarEn does not save them.
        if (hayTablas) tablasDeLargos()
        for (i in viejas.indices) viejas[i] = de.readLong()
        ultimoLargo = de.readInt()
        prevLowDist = de.readInt(); lowDistRep = de.readInt()
        tipos.clear(); largosViejos.clear()
        val n = de.readInt()
        repeat(n) { tipos += de.readInt(); largosViejos += de.readInt() }
        ultimoFiltro = de.readInt()
    }

    /** Lector de bits sobre los datos de un filtro. */
    class Trozo(val d: ByteArray) {
        var p = 0L

        fun mas(i: Int) { p += i }

        /**
         * Returns the 16 bits starting at bit p, most significant bit first, without advancing p;
         * bits past the end of d count as zero.
         */
        fun mirar16(): Int {
            var bitField = 0L
            for (b in 0..23) {
                val bitPos = p + b
                val byteIndex = (bitPos ushr 3).toInt()
                val bit = if (byteIndex < d.size) {
                    ((d[byteIndex].toInt() ushr (7 - (bitPos and 7).toInt())) and 1)
                } else 0
                bitField = (bitField shl 1) or bit.toLong()
            }
            return (bitField ushr 8).toInt()
        }

        /** Lee un número de longitud variable; los dos bits altos dicen cuántos bits ocupa. */
        fun dato(): Int {
            // The top two bits select the format. For example, 0x2C00 has prefix 00 and yields
            // (0x2C00 ushr 10) and 0xF = 11, consuming 6 bits.
            val cabecera = mirar16()
            return when (cabecera and 0xC000) {
                0x0000 -> { mas(6); (cabecera ushr 10) and 0x000F }
                0x4000 -> {
                    // When bits 2 to 5 are zero, the next 8 bits are sign-extended: 0x43FC gives
                    // 0xFF, which becomes -1.
                    if ((cabecera and 0x3C00) == 0) {
                        mas(14)
                        // valor negativo de un byte
                        (((cabecera ushr 2) and 0x00FF) or 0xFFFFFF00.toInt())
                    } else {
                        mas(10); (cabecera ushr 6) and 0x00FF
                    }
                }
                0x8000 -> { mas(2); val v = mirar16(); mas(16); v }
                else -> {
                    mas(2)
                    val v = mirar16(); mas(16)
                    val v2 = mirar16(); mas(16)
                    (v shl 16) or v2
                }
            }
        }
    }

    // --- filtros -------------------------------------------------------
    private fun anadirFiltro(banderas: Int, datos: ByteArray) {
        val t = Trozo(datos)
        // With flag 0x80 the index is explicit, and 0 clears every stored filter and restarts at
        // index 0. Without the flag, the last index is reused.
        val indice: Int = if (banderas and 0x80 != 0) {
            val n = t.dato()
            if (n == 0) { tipos.clear(); largosViejos.clear(); 0 } else n - 1
        } else ultimoFiltro
        // The index may equal the list size, which means a new filter, but it may not skip past
        // the size.
        if (indice < 0 || indice > tipos.size || indice > largosViejos.size) {
            fallo("el RAR va comprimido y está dañado"); return
        }
        ultimoFiltro = indice
        val nuevo = indice == tipos.size
        if (nuevo) {
            if (indice > 8192) { fallo("el RAR va comprimido y está dañado"); return }
            // Placeholder entries; the real type is set once the bytecode is read below.
            tipos += 9; largosViejos += 0
        }
        // Read as unsigned 32 bits, so it is an offset from the current output position.
        var bloqueComienza = (t.dato().toLong() and 0xFFFFFFFFL)
        if ((banderas and 0x40) != 0) bloqueComienza += 258
        // Flag 0x20 reads a new block length and stores it for this filter; otherwise the length
        // stored for this filter is reused.
        val largoBloque = if ((banderas and 0x20) != 0) { t.dato().also { largosViejos[indice] = it } }
                          else largosViejos.getOrElse(indice) { 0 }
        val s = IntArray(7)
        s[4] = largoBloque
        if ((banderas and 0x10) != 0) {
            // Seven mask bits choose which registers are read. For example, mask 0x50 reads s[4]
            // and s[6], so a register value can replace the block length in s[4].
            val mask = t.mirar16() ushr 9; t.mas(7)
            for (i in 0..6) if (mask and (1 shl i) != 0) s[i] = t.dato()
        }
        // Only a filter first seen here carries bytecode, between 1 and 65535 bytes long.
        if (nuevo) {
            val vml = t.dato()
            if (vml >= 65536 || vml <= 0) { fallo("el RAR va comprimido y está dañado"); return }
            val bytecode = ByteArray(vml) { (t.mirar16() ushr 8).toByte().also { t.mas(8) } }
            tipos[indice] = tipoDe(bytecode)
        }
        val tipo = tipos[indice]
        if (tipo == 9) { fallo("el RAR lleva un «filtro» que no sé deshacer"); return }
        // The start is made absolute by adding it to the current output position.
        nuevoFiltro(RarBase.Filtro(salida + bloqueComienza, s[4], tipo, s[0], s[1]))
    }

    private fun codigoDeFiltro() {
        val banderas = bits(8)
        // The low 3 bits give 1 to 8. The value 7 means a following byte plus 7 (7 to 262), and 8
        // means a following 16-bit length.
        var largo = (banderas and 7) + 1
        if (largo == 7) largo = bits(8) + 7
        else if (largo == 8) largo = bits(16)
        if (largo == 0) { fallo("el RAR va comprimido y está dañado"); return }
        val datos = ByteArray(largo) { bits(8).toByte() }
        anadirFiltro(banderas, datos)
    }

    // --- tablas --------------------------------------------------------
    private fun finDeBloque() {
        // After symbol 256, a 1 bit means new tables follow; anything else is reported as an early
        // end.
        if (mirar(1) == 1) { quitar(1); leerTablas() }
        else { quitar(2); fallo("el RAR se acaba antes de tiempo") }
    }

    private fun leerTablas() {
        alinear()
        val banderas = mirar(2)
        // Flag 2 selects PPMd. Flag 1 clear resets tabla, so the new lengths are absolute; when
        // set, they are added to the previous lengths.
        if (banderas and 2 != 0) {
            fallo("el RAR va comprimido con PPMd (para texto) y no lo sé deshacer"); return
        }
        prevLowDist = 0; lowDistRep = 0
        if (banderas and 1 == 0) tabla.fill(0)
        quitar(2)
        tablaDeTablas(tBC)
        val segmento = ByteArray(TAM_TABLA)
        var i = 0
        while (i < TAM_TABLA) {
            val s = simbolo(tBC)
            when {
                // Lengths are deltas modulo 16: an old length of 14 with s = 5 becomes 3. They are
                // written to segmento so that tabla still holds the old values while decoding.
                s < 16 -> { segmento[i] = ((s + tabla[i]) and 0xf).toByte(); i++ }
                s < 18 -> {
                    // Symbols 16 and 17 repeat the previous new length 3 to 10 or 11 to 138 times;
                    // 18 and 19 write zeros. Runs are clipped at the end of the table.
                    var cuenta = if (s == 16) bits(3) + 3 else bits(7) + 11
                    if (i == 0) { fallo("el RAR va comprimido y está dañado"); return }
                    while (cuenta-- > 0 && i < TAM_TABLA) { segmento[i] = segmento[i - 1]; i++ }
                }
                else -> {
                    var cuenta = if (s == 18) bits(3) + 3 else bits(7) + 11
                    while (cuenta-- > 0 && i < TAM_TABLA) { segmento[i] = 0; i++ }
                }
            }
        }
        System.arraycopy(segmento, 0, tabla, 0, TAM_TABLA)
        tablasDeLargos()
        hayTablas = true
    }

    private fun tablasDeLargos() {
        // Slices tabla into ranges 0 to 298, 299 to 358, 359 to 375 and 376 to 403.
        construir(tabla, 0, NC, tLD)
        construir(tabla, NC, DC, tDD)
        construir(tabla, NC + DC, LDC, tLDD)
        construir(tabla, NC + DC + LDC, RC, tRD)
    }

    // --- bucle principal ------------------------------------------------
    override fun sacar(max: Long) {
        // Decodes until the output reaches max more bytes, or total, whichever is lower; pending
        // filters run whenever proximoFin is reached.
        val tope = min(total, salida + max)
        while (salida < tope) {
            if (salida >= proximoFin) filtrar()
            if (!hayTablas) { leerTablas(); continue }
            var simbolo = simbolo(tLD)
            if (simbolo < 256) { poner(simbolo); continue }
            // Symbols 271 and up start a new match. For example, 283 gives l = 12, so the length
            // is 16 + 3 plus 2 extra bits, from 19 to 22.
            if (simbolo >= 271) {
                val l = simbolo - 271
                var largo = LDECODE[l] + 3
                largo += bits(LBITS[l])
                val dc = simbolo(tDD)
                var dist = DDECODE[dc] + 1L
                var bDist = DBITS[dc]
                if (bDist > 0) {
                    // For slots above 9, the low 4 distance bits come from tLDD and any higher
                    // extra bits are read directly. Slot 12 gives 65 + 0 or 16 + 0 to 15, so 65 to
                    // 96.
                    if (dc > 9) {
                        if (bDist > 4) { bDist -= 4; dist += (bits(bDist).toLong() shl 4) }
                        if (lowDistRep > 0) { lowDistRep--; dist += prevLowDist }
                        else {
                            val lowDist = simbolo(tLDD)
                            // Low-distance symbol 16 reuses prevLowDist now and for the next 15
                            // matches.
                            if (lowDist == 16) { lowDistRep = LOW_DIST_REP - 1; dist += prevLowDist }
                            else { dist += lowDist; prevLowDist = lowDist }
                        }
                    } else dist += bits(bDist)
                }
                // Long distances lengthen the match: a distance of 0x3000 adds 1.
                if (dist >= 0x2000) largo++
                if (dist >= 0x40000) largo++
                viejas[3] = viejas[2]; viejas[2] = viejas[1]; viejas[1] = viejas[0]; viejas[0] = dist
                ultimoLargo = largo
                copiar(largo, dist)
                continue
            }
            if (simbolo == 256) { finDeBloque(); continue }
            if (simbolo == 257) { codigoDeFiltro(); continue }
            if (simbolo == 258) {
                // Repeats the last length at the newest distance without changing the history.
                if (ultimoLargo != 0) copiar(ultimoLargo, viejas[0])
                continue
            }
            if (simbolo < 263) {
                // Symbols 259 to 262 pick history entry 0 to 3 and move it to the front, shifting
                // the newer entries back one place.
                val num = simbolo - 259
                val dist = viejas[num]
                var j = num
                while (j > 0) { viejas[j] = viejas[j - 1]; j-- }
                viejas[0] = dist
                val rc = simbolo(tRD)
                ultimoLargo = LDECODE[rc] + 2 + bits(LBITS[rc])
                copiar(ultimoLargo, dist)
                continue
            }
            // 263..270: distancias cortas
            val sd = simbolo - 263
            // Symbols 263 to 270 copy 2 bytes. For example, 265 gives 8 + 1 plus 3 bits, a
            // distance from 9 to 16.
            val dist = SDDECODE[sd] + 1L + bits(SDBITS[sd])
            viejas[3] = viejas[2]; viejas[2] = viejas[1]; viejas[1] = viejas[0]; viejas[0] = dist
            ultimoLargo = 2
            copiar(2, dist)
        }
        // Flushes filters once the loop has reached proximoFin or the end of the data.
        if (salida >= proximoFin || salida >= total) filtrar()
    }

    /** Reconoce el bytecode de los filtros conocidos por su tamaño y CRC32. */
    private fun tipoDe(datos: ByteArray): Int {
        // Five known size and CRC32 pairs map to type codes; any other bytecode gets 9, which
        // anadirFiltro rejects.
        val crc = CRC32().apply { update(datos) }.value
        return when {
            datos.size == 53 && crc == 0xad576887L -> 1
            datos.size == 57 && crc == 0x3cd7e57eL -> 2
            datos.size == 29 && crc == 0x0e06077dL -> 0
            datos.size == 149 && crc == 0x1c2c5dc8L -> 4
            datos.size == 216 && crc == 0xbc85e701L -> 5
            else -> 9
        }
    }

    /**
     * Writes the state in the order volverDe reads it, storing tabla but not the decode arrays.
     */
    override fun guardarEn(stream: DataOutputStream) {
        guardarBase(stream)
        stream.writeBoolean(hayTablas); stream.write(tabla)
        viejas.forEach { stream.writeLong(it) }
        stream.writeInt(ultimoLargo); stream.writeInt(prevLowDist); stream.writeInt(lowDistRep)
        stream.writeInt(tipos.size)
        for (i in tipos.indices) { stream.writeInt(tipos[i]); stream.writeInt(largosViejos[i]) }
        stream.writeInt(ultimoFiltro)
    }

    companion object {
        private const val NC = 299; private const val DC = 60; private const val LDC = 17; private const val RC = 28
        private const val TAM_TABLA = NC + DC + LDC + RC  // 404
        private const val LOW_DIST_REP = 16

        // Tablas de decodificación
        private val LDECODE = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 16, 20, 24, 28, 32, 40,
            48, 56, 64, 80, 96, 112, 128, 160, 192, 224)
        /**
         * Base values and extra-bit counts for the 28 length slots, used by both new and
         * repeat-length matches.
         */
        private val LBITS = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5)
        private val SDDECODE = intArrayOf(0, 4, 8, 16, 32, 64, 128, 192)
        private val SDBITS = intArrayOf(2, 2, 3, 4, 5, 6, 6, 6)
        private val DDECODE = IntArray(DC)
        private val DBITS = IntArray(DC)

        init {
            var dist = 0
            var slot = 0
            // dbits[i] is how many distance slots carry i extra bits. Each slot's base is the
            // previous base plus 2 to the power of its bits, giving bases 0, 1, 2, 3, 4, 6, 8, 12
            // and onward across 60 slots.
            val dbits = intArrayOf(4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 14, 0, 12)
            for (i in dbits.indices) for (j in 0 until dbits[i]) {
                DDECODE[slot] = dist; DBITS[slot] = i; dist += 1 shl i; slot++
            }
        }
    }
}
