/*
 * Decodes ARJ data that is split into consecutive chunks, writing every output byte into a ring
 * buffer that back-references copy from. The method byte and the chunk sizes come from the props
 * array, and init turns them into the input offset where each chunk starts and the running output
 * count at which it ends. sacar drives the work: it switches chunks by output count, reads method
 * 4 codes or Huffman block symbols through bits and simbolo, and either stores a literal with
 * poner or runs an overlapping copy. guardarEn and volverDe write and read the same fields in the
 * same order, so decoding can stop between sacar calls and resume later.
 */
package com.zaldetec.nativa.motor

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Decodificador ARJ: métodos 1 a 3 (Huffman por bloques) y método 4.
 *
 * [bs] lleva el método en el primer byte y, detrás, 16 bytes por trozo: tamaño comprimido y tamaño real,
 * cada uno de 8 bytes en little-endian. Los trozos van seguidos en [ent] a partir de [desde]; al cambiar de
 * trozo se reinicia la lectura de bits y de bloques, pero el anillo sigue.
 */
class Arj(val total: Long, private val ent: LectorSeguido, bs: ByteArray, private val desde: Long,
          limite: Long = Long.MAX_VALUE) : Decodificador {
    override var salida = 0L
        private set
    override val diccionario = DICCIONARIO
    /**
     * Ring size: with a limit, the larger of the limit and the dictionary, so limite 10000 gives
     * 26624; without a limit, 8 MiB (1 shl 23).
     */
    private val tam = if (limite < Long.MAX_VALUE) maxOf(diccionario.toLong(), limite).toInt() else 1 shl 23
    override val anillo = ByteArray(tam)
    /**
     * When set, it receives the absolute source position and the length of each match before that
     * match is copied.
     */
    override var alMirarAtras: MiraAtras? = null

    private val metodo: Int = bs[0].toInt()       // 1..4
    // Dónde empieza cada trozo en [ent] y cuántos bytes reales se llevan al acabarlo:
    private val inicios: LongArray; private val finales: LongArray

    init {
        if (metodo !in 1..4) error("el ARJ usa un método que no sé leer")
        // Cada trozo son 16 bytes: comprimido en bs[+1], real en bs[+9].
        val bloques = (bs.size - 1) / 16
        inicios = LongArray(bloques); finales = LongArray(bloques)
        // Example: size pairs (100 compressed, 300 real) and (200, 500) give inicios [desde,
        // desde+100] and finales [300, 800], so output byte 300 is the first byte of chunk 1.
        var c = desde; var r = 0L
        for (k in 0 until bloques) {
            inicios[k] = c; c += le(bs, 1 + k * 16); r += le(bs, 9 + k * 16); finales[k] = r
        }
    }

    private var bitBuffer = 0L; private var bitCount = 0
    private fun bits(n: Int): Int { if (n == 0) return 0
        // Consumes n bits, most significant first, from the low bitCount bits of the 64-bit
        // buffer.
        if (bitCount < n) llenar(); bitCount -= n
        return ((bitBuffer ushr bitCount) and ((1L shl n) - 1)).toInt() }
    /**
     * Adds one byte at a time until the buffer holds 57 to 64 bits; past ent.fin it adds zero
     * bytes, so a short stream yields zero bits here instead of failing.
     */
    private fun llenar() { while (bitCount <= 56) { bitBuffer = (bitBuffer shl 8) or (if (ent.pos < ent.fin) ent.byte_() else 0).toLong(); bitCount += 8 } }

    private val largoC = ByteArray(NC); private var soloC = -1
    private val largoP = ByteArray(NP); private var soloP = -1
    private val largoT = ByteArray(NT)
    /**
     * Each table maps any 16-bit peek directly to an entry that holds the symbol and its code
     * length, or -1 where no code matches.
     */
    private val tabC = IntArray(1 shl 16); private val tabP = IntArray(1 shl 16); private val tabT = IntArray(1 shl 16)

    private fun construir(longitudes: ByteArray, n: Int, tabla: IntArray) {
        tabla.fill(-1)
        // Length 0 marks an unused symbol, so its count is cleared before the code starts are
        // computed.
        val cuentas = IntArray(18); for (k in 0 until n) cuentas[longitudes[k].toInt()]++; cuentas[0] = 0
        val inicio = IntArray(18); var codigo = 0
        // These are canonical codes: the first code of each length is the previous first code plus
        // the previous count, shifted left once. For lengths {1,2,2} this gives inicio[1]=0 and
        // inicio[2]=2, so the codes are 0, 10 and 11.
        for (b in 1..16) { codigo = (codigo + cuentas[b - 1]) shl 1; inicio[b] = codigo }
        for (s in 0 until n) {
            val len = longitudes[s].toInt(); if (len == 0) continue
            val c = inicio[len]; inicio[len] = c + 1
            // A code that doesn't fit in len bits means the lengths oversubscribe the code space.
            if (c >= (1 shl len)) error("el ARJ está dañado")
            val pad = 16 - len; val base = c shl pad
            // A code of length len fills 2^(16-len) slots. In the example, symbol 0 fills slots
            // 0..32767 and symbol 2 fills 49152..65535.
            val relleno = 1 shl pad
            // Cada entrada: símbolo en los bits altos y longitud del código en los 5 bajos.
            for (k in base until base + relleno) tabla[k] = (s shl TBIT) or len
        }
    }
    private fun mira16(): Int { if (bitCount < 16) llenar(); return ((bitBuffer ushr (bitCount - 16)) and 0xFFFF).toInt() }
    /**
     * Peeks 16 bits but consumes only the code length held in the low 5 bits of the entry; a -1
     * entry is an error.
     */
    private fun simbolo(tabla: IntArray): Int { val e = tabla[mira16()]; if (e >= 0) { bitCount -= (e and 31); return e ushr TBIT }; error("el ARJ está dañado") }

    /**
     * poner and the match copy both advance ringIndex in step with salida, so ringIndex stays
     * equal to salida modulo tam.
     */
    private fun poner(valor: Int) { anillo[ringIndex] = valor.toByte(); ringIndex++; if (ringIndex == tam) ringIndex = 0; salida++ }
    private var ringIndex = 0

    private fun empezarTrozo(nuevo: Int) {
        // Bits buffered from the previous chunk are dropped, and bloque=0 forces a new block
        // header before the next symbol.
        trozo = nuevo; ent.ir(inicios[trozo]); bitBuffer = 0; bitCount = 0; bloque = 0
    }

    private var bloque = 0   // símbolos que quedan en el bloque Huffman actual
    private var trozo = 0

    private fun cabeceraDeBloque() {
        // The first 16 bits give the block's symbol count. The T, C and P code lengths follow in
        // that order, because the C lengths are coded with T.
        bloque = bits(16)
        if (leerPt(largoT, NT, TBIT, 3, tabT) != null) error("el ARJ está dañado")
        leerC()
        soloP = leerPt(largoP, NP, PBIT, -1, tabP) ?: -1
        if (bloque == 0) error("el ARJ está dañado")
    }
    private fun leerC() {
        val n = bits(CBIT)
        largoC.fill(0)
        // A zero count means the whole block uses one literal or length symbol, and sacar takes
        // soloC without reading bits.
        if (n == 0) { soloC = bits(CBIT); if (soloC >= NC) error("el ARJ está dañado") }
        else { soloC = -1; if (n > NC) error("el ARJ está dañado")
            var i = 0
            while (i < n) { val c = simbolo(tabT)
                if (c > 2) { largoC[i] = (c - 2).toByte(); i++; continue }
                // T symbols 0, 1 and 2 encode runs of zero lengths: 1, 3..18 (4 bits + 3) or
                // 20..531 (9 bits + 20). Larger symbols give a length of c-2.
                var r = when (c) { 0 -> 1; 1 -> bits(4) + 3; else -> bits(9) + 20 }
                while (r-- > 0) { if (i >= NC) error("el ARJ está dañado"); largoC[i++] = 0 } }
            construir(largoC, NC, tabC) }
    }
    private fun leerPt(lengths: ByteArray, count: Int, bitsLen: Int, especial: Int, tabla: IntArray): Int? {
        val n = bits(bitsLen); lengths.fill(0)
        // With a zero count, a single symbol follows. For T it fills every slot with length 0, so
        // simbolo consumes nothing; for P it is returned as soloP.
        if (n == 0) { val s = bits(bitsLen); if (s >= count) error("el ARJ está dañado")
            if (lengths === largoT) { tabla.fill(s shl TBIT); return null }
            return s }
        if (n > count) error("el ARJ está dañado")
        var i = 0
        // Each length starts as a 3-bit field; the value 7 grows by one for each following 1 bit,
        // up to a 0 bit.
        while (i < n) { var len = mira16() ushr 13
            if (len == 7) { var m = 1 shl 12; while (m != 0 && (mira16() and m) != 0) { len++; m = m ushr 1 } }
            // Consumes the field plus its unary tail: length 9 is 111, 11, 0, which is 6 bits, or
            // 9 - 3.
            bits(if (len < 7) 3 else len - 3)
            if (len > 16) error("el ARJ está dañado")    // longitud < 17
            lengths[i++] = len.toByte()
            // Right after index especial (3 for T, never for P, which passes -1), 2 bits give up
            // to 3 more zero lengths.
            if (i == especial) { val r = bits(2); repeat(r) { if (i < count) lengths[i++] = 0 } } }
        construir(lengths, count, tabla)
        return null
    }

    override val acabado get() = salida >= total

    // Decodifica hasta [cantidad] bytes más, sin pasar de [total].
    override fun sacar(cantidad: Long) {
        // One step can pass meta0 by up to a match length, but never past the current chunk's end.
        val meta0 = minOf(total, salida + cantidad); val mirar = alMirarAtras
        while (salida < meta0) {
            // Chunks are chosen by output count, so a chunk whose end equals the previous end is
            // skipped.
            while (trozo < finales.size - 1 && salida >= finales[trozo]) empezarTrozo(trozo + 1)
            val fin = finales[trozo]
            val largo: Int; val distancia: Int
            if (metodo == 4) {
                var paso = 1; var n = 0; var valor = 0
                // Method 4 length: n leading 1 bits (at most 7) give a base of 2^n - 1, then n
                // more bits follow. For example, 1, 0 then 1 gives corto 2, a match of 4. Zero
                // means an 8-bit literal follows.
                while (n < 7 && bits(1) != 0) { valor += paso; paso = paso shl 1; n++ }
                val corto = valor + bits(n)
                if (corto == 0) { poner(bits(8)); continue }
                largo = corto + 2
                var n2 = 9; var paso2 = 512; var valor2 = 0
                // Each leading 1 bit adds 512, 1024 and so on, and widens the field from 9 up to
                // 13 bits. A leading 0 gives distances 1..512, and 1, 0 gives 513..1536.
                while (n2 < 13 && bits(1) != 0) { valor2 += paso2; paso2 = paso2 shl 1; n2++ }
                distancia = valor2 + bits(n2) + 1
            } else {
                if (bloque == 0) cabeceraDeBloque()
                bloque--
                val c = if (soloC >= 0) soloC else simbolo(tabC)
                if (c < 0x100) { poner(c); continue }
                // Symbols 256..509 are match lengths 3..256.
                largo = c - 0x100 + 3
                val p = if (soloP >= 0) soloP else simbolo(tabP)
                // Position slot p: 0 means distance 1; otherwise p-1 extra bits are added to
                // 2^(p-1) plus one, so p=5 gives 17..32.
                distancia = if (p == 0) 1 else bits(p - 1) + (1 shl (p - 1)) + 1
            }
            // A distance may not reach before the start of output or beyond the ring.
            if (distancia.toLong() > salida || distancia > diccionario + 1024 || distancia > tam) error("el ARJ está dañado")
            // A match is cut at the chunk end, and the rest is not carried into the next chunk.
            val cuenta = minOf(largo.toLong(), fin - salida).toInt()
            mirar?.mirar(salida - distancia, cuenta)
            // Copia atrás dentro del anillo, byte a byte porque origen y destino pueden solaparse.
            var destino = ringIndex
            // With distance 1, the loop repeats the previous byte cuenta times.
            var origen = destino - distancia
            if (origen < 0) origen += tam
            repeat(cuenta) {
                anillo[destino] = anillo[origen]
                if (++origen == tam) origen = 0
                if (++destino == tam) destino = 0
            }
            ringIndex = destino
            salida += cuenta
        }
    }
    /**
     * Writes the given bytes into the ring at absolute output position pos, wrapped by tam, and
     * leaves salida and ringIndex unchanged.
     */
    override fun ponerAtras(pos: Long, bs: ByteArray, desplazamiento: Int, cuenta: Int) { for (k in 0 until cuenta) anillo[((pos + k) % tam).toInt()] = bs[desplazamiento + k] }

    // ---- estado ----
    override fun guardarEn(stream: DataOutputStream) {
        // Saves the input position and the unconsumed bit buffer, so decoding can resume mid-byte.
        // C and P lengths are written only mid-block for methods 1..3, because bloque 0 reads a
        // fresh header. T is needed only while reading a header, so it is not saved.
        stream.writeLong(salida); stream.writeLong(ent.pos); stream.writeLong(bitBuffer); stream.writeInt(bitCount)
        stream.writeInt(trozo); stream.writeInt(bloque)
        // Método 4: no hay árboles que guardar.
        if (metodo != 4 && bloque > 0) { stream.write(largoC); stream.writeInt(soloC); stream.write(largoP); stream.writeInt(soloP) }
    }
    override fun volverDe(stream: DataInputStream) {
        salida = stream.readLong(); val pos = stream.readLong(); bitBuffer = stream.readLong()
        // ringIndex is recomputed as salida mod tam, which matches how poner and the copy advance
        // it.
        bitCount = stream.readInt(); trozo = stream.readInt(); bloque = stream.readInt(); ringIndex = (salida % tam).toInt()
        ent.ir(pos)
        if (metodo != 4 && bloque > 0) {
            stream.readFully(largoC); soloC = stream.readInt(); stream.readFully(largoP); soloP = stream.readInt()
            // Lookup tables are rebuilt from the saved lengths; a single-symbol case needs no
            // table.
            if (soloC < 0) construir(largoC, NC, tabC); if (soloP < 0) construir(largoP, NP, tabP)
        }
    }

    companion object {
        const val DICCIONARIO = 26624

        /** Arma los bytes de [bs]: el método y, por cada trozo, su par de tamaños en little-endian. */
        fun props(modo: Int, entrada: List<Pair<Number, Number>>): ByteArray =
            ByteArrayOutputStream().apply { write(modo); for ((a, b) in entrada) for (v in longArrayOf(a.toLong(), b.toLong())) repeat(8) { write(((v ushr (it * 8)) and 0xFF).toInt()) } }.toByteArray()

        // Lee 8 bytes en little-endian.
        private fun le(bs: ByteArray, desde: Int): Long {
            var valor = 0L
            // Example: bytes 0x2C 0x01 followed by six zeros give 300.
            for (k in 0 until 8) valor = valor or ((bs[desde + k].toLong() and 0xFF) shl (k * 8))
            return valor
        }

        private const val NT = 19; private const val TBIT = 5
        /**
         * CBIT, PBIT and TBIT are the bit widths of the count fields, and NC, NP and NT are the
         * alphabet sizes. TBIT is also the shift that places a symbol above the 5-bit length in
         * table entries.
         */
        private const val CBIT = 9; private const val NC = 510
        private const val PBIT = 5; private const val NP = 17
    }
}
