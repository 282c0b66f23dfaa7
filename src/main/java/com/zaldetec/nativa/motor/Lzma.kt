/*
 * Decodes a raw LZMA stream, or an LZMA2 chunk sequence, into a ring buffer that doubles as the
 * dictionary. Callers ask for output in steps through sacar. In LZMA2 mode, sacar reads each chunk
 * header with trozo and then either copies stored bytes or runs decodificar, which pulls bits
 * through the range-decoder helpers bit, arbol, arbolInv and directos. The full decoder state can
 * be captured with guardar and put back with volver, or written with guardarEn and read back with
 * volverDe, which must use the same field order. An optional observer is told the source span of
 * every back-reference before it is copied.
 */
package com.zaldetec.nativa.motor

import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Descomprime LZMA y LZMA2 para los 7z sobre un anillo que hace de diccionario.
 */
class Lzma(
    val lzma2: Boolean,
    bs: ByteArray,
    val total: Long,
    private val ent: LectorSeguido,
    limite: Long = Long.MAX_VALUE,
) : Decodificador {

    override val diccionario: Int
    private val tam: Int
    /**
     * Output position of the last dictionary reset; no match may reach before it, and the literal
     * context byte counts as 0 there.
     */
    private var inicioDic: Long = 0
    /**
     * Input position where the current compressed LZMA2 chunk ends.
     */
    private var finTrozo: Long = 0
    override val salida: Long
        get() = pos

    /**
     * Count of bytes produced so far; ind always equals pos modulo tam.
     */
    private var pos = 0L
    override var alMirarAtras: MiraAtras? = null

    // Escribe en el anillo bytes ya conocidos, cada uno en la casilla de su posición
    override fun ponerAtras(pos: Long, bs: ByteArray, desde: Int, cuenta: Int) {
        // The slot is (pos + k) % tam, so bytes land where decodificar will look for that output
        // position.
        for (k in 0 until cuenta) anillo[((k + pos) % tam).toInt()] = bs[desde + k]
    }

    /** Restaura el estado leído de un flujo con [guardarEn]. */
    override fun volverDe(din: DataInputStream) {
        // Fields are read in exactly the order guardarEn writes them: output and input positions,
        // range, code, eight state ints, probs length then values, queda, crudo, finTrozo,
        // inicioDic.
        val pos = din.readLong(); val entrada = din.readLong()
        val rango = din.readInt(); val codigo = din.readInt()
        val st = IntArray(8) { din.readInt() }
        val probs = ShortArray(din.readInt()) { din.readShort() }
        val estado = Estado(pos, entrada, rango, codigo, st, probs,
            din.readInt(), din.readBoolean(), din.readLong(), din.readLong())
        volver(estado)
    }

    class Estado(val salida: Long, val entrada: Long, val range: Int, val code: Int,
                 val st: IntArray, val probs: ShortArray, val queda: Int,
                 val crudo: Boolean, val finTrozo: Long, val inicioDic: Long)

    /**
     * The st array holds state, rep0–rep3, lc, lp, pb in that order, and volver unpacks it by the
     * same indexes; probs is copied so later decoding does not change the snapshot.
     */
    fun guardar() = Estado(pos, ent.pos, range, code, intArrayOf(state, rep0, rep1, rep2, rep3, lc, lp, pb), probs.copyOf(), queda, crudo, finTrozo, inicioDic)

    fun volver(s: Estado) {
        /**
         * The ring index is recomputed from the output count, and the input is repositioned to
         * where the snapshot was taken.
         */
        pos = s.salida; ind = (s.salida % tam).toInt(); ent.ir(s.entrada)
        range = s.range; code = s.code
        state = s.st[0]; rep0 = s.st[1]; rep1 = s.st[2]; rep2 = s.st[3]; rep3 = s.st[4]
        lc = s.st[5]; lp = s.st[6]; pb = s.st[7]
        /**
         * The array is copied again so one Estado can be restored more than once.
         */
        probs = s.probs.copyOf()
        queda = s.queda; crudo = s.crudo; finTrozo = s.finTrozo; inicioDic = s.inicioDic
    }

    override fun guardarEn(din: DataOutputStream) { val s = guardar()
        din.writeLong(s.salida); din.writeLong(s.entrada)
        din.writeInt(s.range); din.writeInt(s.code)
        for (v in s.st) din.writeInt(v)
        din.writeInt(s.probs.size); for (v in s.probs) din.writeShort(v.toInt())
        din.writeInt(s.queda); din.writeBoolean(s.crudo); din.writeLong(s.finTrozo); din.writeLong(s.inicioDic) }

    private var ind = 0

    private var queda = 0           // lo que le queda al trozo LZMA2 actual
    /**
     * True while the current LZMA2 chunk is stored uncompressed and is copied straight from the
     * input.
     */
    private var crudo = false

    private var probs = ShortArray(0)
    private var lc = 3; private var pb = 2; private var lp = 0
    private var state = 0; private var rep0 = 0; private var rep1 = 0; private var rep2 = 0; private var rep3 = 0
    private var range = 0; private var code = 0

    /**
     * Finished once the output count reaches the declared total.
     */
    override val acabado: Boolean get() = salida >= total

    override val anillo: ByteArray

    init {
        var lim = limite
        if (lzma2) {
            val prop = if (bs.isNotEmpty()) bs[0].toInt() and 0xFF else 0
            require(prop <= 40) { "el 7z dice un diccionario raro" }
            // Dictionary size from the LZMA2 property byte, for example prop 18 gives 2 shl 20 and
            // prop 19 gives 3 shl 20; the result is capped by max(total, 4096) and by limite.
            lim = min(min(if (prop == 40) Long.MAX_VALUE else ((prop and 1).toLong() or 2) shl (prop / 2 + 11), max(total, 4096L)), lim)
            if (lim > MAX_DICCIONARIO) throw NoSePuedeVer("el 7z pide más memoria de la que hay (diccionario de ${lim shr 20} MB)")
            diccionario = lim.toInt()
        } else {
            require(bs.size >= 5) { "el 7z dice un método raro" }
            propsDe(bs[0].toInt() and 0xFF)
            // The four bytes after the property byte form a little-endian size that is raised to
            // at least 4096, then capped like the LZMA2 case.
            lim = min(min(max(bs[1].toLong() and 0xFF or ((bs[2].toLong() and 0xFF) shl 8)
                or ((bs[3].toLong() and 0xFF) shl 16) or ((bs[4].toLong() and 0xFF) shl 24), 4096L), max(total, 4096L)), lim)
            if (lim > MAX_DICCIONARIO) throw NoSePuedeVer("el 7z pide más memoria de la que hay (diccionario de ${lim shr 20} MB)")
            diccionario = lim.toInt()
            // Plain LZMA starts its range coder right away, while LZMA2 waits for the first chunk
            // header to do it.
            reiniciar(); empezarRango()
        }
        // sin límite dado el anillo tiene al menos ANILLO_MIN
        tam = if (limite < Long.MAX_VALUE) diccionario else max(diccionario, ANILLO_MIN)
        anillo = ByteArray(tam)
    }

    // ------------------------------------------------------------------------
    // decodificador de rango con probabilidades de 11 bits
    // ------------------------------------------------------------------------

    private fun bit(i: Int): Int {
        val p = probs[i].toInt()
        val b = (range ushr 11) * p
        // Both compares are unsigned, done by flipping the sign bit; the probability moves 1/32 of
        // the way toward the decoded bit on an 11-bit scale.
        val otro = if ((code xor Int.MIN_VALUE) < (b xor Int.MIN_VALUE)) { range = b; probs[i] = (p + ((2048 - p) ushr 5)).toShort(); 0 }
        else { range -= b; code -= b; probs[i] = (p - (p ushr 5)).toShort(); 1 }
        // The range is renormalized whenever it drops below 2^24, shifting in one more input byte.
        if ((range xor Int.MIN_VALUE) < ((1 shl 24) xor Int.MIN_VALUE)) { range = range shl 8; code = (code shl 8) or ent.byte_() }
        return otro
    }

    private fun arbol(base: Int, bits: Int): Int {
        var m = 1
        // Decodes a bit tree MSB first; after `bits` steps m holds a leading 1, which is then
        // removed, so bits = 3 gives 0..7.
        repeat(bits) { m = bit(base + m) or (m shl 1) }
        return m - (1 shl bits)
    }

    private fun arbolInv(base: Int, bits: Int): Int {
        var m = 1; var res = 0
        // Same tree walk, but each bit is placed LSB first in the result.
        repeat(bits) { k -> val b = bit(base + m); m = (m shl 1) or b; res = res or (b shl k) }
        return res
    }

    private fun directos(cuenta: Int): Int {
        var res = 0
        repeat(cuenta) {
            // Fixed-probability bits: the range is halved and the code compared against it, with
            // no model update.
            range = range ushr 1
            if ((code xor Int.MIN_VALUE) >= (range xor Int.MIN_VALUE)) { code -= range; res = (res shl 1) or 1 }
            else res = res shl 1
            if ((range xor Int.MIN_VALUE) < ((1 shl 24) xor Int.MIN_VALUE)) { range = range shl 8; code = (code shl 8) or ent.byte_() }
        }
        return res
    }

    private fun empezarRango() {
        // The stream's first byte must be 0; range starts at 0xFFFFFFFF and code takes the next
        // four bytes.
        require(ent.byte_() == 0) { "el 7z está dañado" }
        range = -1; code = 0; repeat(4) { code = (code shl 8) or ent.byte_() }
    }

    /**
     * 1024 is one half on the 11-bit probability scale.
     */
    private fun reiniciar() { probs.fill(1024); state = 0; rep0 = 0; rep1 = 0; rep2 = 0; rep3 = 0 }

    private fun propsDe(v: Int) {
        require(v < 225) { "el 7z dice un método raro" }
        // For example v = 93 gives lc = 3, lp = 0, pb = 2; the literal table grows with lc + lp,
        // so probs is reallocated only when its size changes.
        lc = v % 9; val g = v / 9; lp = g % 5; pb = g / 5
        val n = O_LIT + (768 shl (lc + lp))
        if (probs.size != n) probs = ShortArray(n)
    }

    /**
     * Choice bits select a low tree (0..7) or a mid tree (8..15), both per posBits, or a high
     * 8-bit tree (16..271); the caller adds 2.
     */
    private fun largo(bloque: Int, posBits: Int): Int =
        if (bit(bloque) == 0) { arbol(bloque + 2 + posBits * 8, 3) }
        else if (bit(bloque + 1) == 0) { 8 + arbol(bloque + 130 + posBits * 8, 3) }
        else 16 + arbol(bloque + 258, 8)

    private fun poner(v: Int) { anillo[ind] = v.toByte(); ind++; if (ind == tam) ind = 0; pos++ }
    /**
     * dist 0 is the most recently written byte.
     */
    private fun byteAtras(dist: Int): Int { var t = ind - dist - 1; if (t < 0) t += tam; return anillo[t].toInt() and 0xFF }

    /** Decodifica hasta que la salida llega a `hasta`. */
    private fun decodificar(hasta: Long) {
        val pbMask = (1 shl pb) - 1; val lpMask = (1 shl lp) - 1
        val mirador = alMirarAtras
        while (pos < hasta) {
            val posBits = (pos and pbMask.toLong()).toInt()
            if (bit(O_ISMATCH + state * 16 + posBits) == 0) {
                val previo = if (pos > inicioDic) byteAtras(0) else 0
                var sym = 1
                // The literal table is picked from the lp low bits of pos and the top lc bits of
                // the previous byte.
                val base = O_LIT + 768 * (((lpMask.toLong() and pos).toInt() shl lc) + (previo ushr (8 - lc)))
                // After a match, the literal is decoded against the byte at rep0 until the first
                // bit that differs, then continues as a plain literal.
                if (state >= 7) {
                    var coincidencia = byteAtras(rep0); mirador?.mirar(pos - rep0 - 1, 1)
                    var b: Int
                    do {
                        b = (coincidencia ushr 7) and 1
                        coincidencia = coincidencia shl 1
                        val otro = bit(((b + 1) shl 8) + base + sym)
                        sym = (sym shl 1) or otro
                    } while (b == otro && sym < 0x100)
                }
                while (sym < 0x100) sym = (sym shl 1) or bit(base + sym)
                poner(sym and 0xFF)
                // Literal state step: 0..3 go to 0, 4..9 drop by 3, 10 and 11 drop by 6.
                state = if (state < 4) 0 else if (state < 10) state - 3 else state - 6
                continue
            }
            val largoSin2: Int
            if (bit(O_ISREP + state) == 0) {
                rep3 = rep2; rep2 = rep1; rep1 = rep0; largoSin2 = largo(O_LEN, posBits); state = if (state < 7) 7 else 10
                // The slot tree is chosen by length, grouping lengths 2, 3, 4 and 5 or more.
                val slot = arbol(O_SLOT + min(largoSin2, 3) * 64, 6)
                rep0 = if (slot >= 4) {
                    // For example, slot 5 gives ext 1 and base 6 plus one reverse-tree bit; slot
                    // 14 gives ext 6 and base 128 plus 2 direct bits shifted by 4 plus a 4-bit
                    // align value.
                    val ext = (slot ushr 1) - 1; val base = (2 or (slot and 1)) shl ext
                    base + if (slot < 14) arbolInv(base + O_POS - slot, ext)
                    else (directos(ext - 4) shl 4) + arbolInv(O_ALIGN, 4)
                } else slot
                // A distance of all ones is the end-of-stream marker, which here is treated as a
                // premature end.
                require(rep0 != -1) { "el 7z se acaba antes de tiempo" }
            } else {
                if (bit(O_G0 + state) == 0) {
                    // Short rep: exactly one byte is copied from rep0, with no length decoded.
                    if (bit(O_REP0L + state * 16 + posBits) == 0) { state = if (state < 7) 9 else 11; mirador?.mirar(pos - rep0 - 1, 1); poner(byteAtras(rep0)); continue }
                } else {
                    val nueva: Int
                    if (bit(O_G1 + state) == 0) nueva = rep1
                    else {
                        if (bit(O_G2 + state) == 0) nueva = rep2
                        else { nueva = rep3; rep3 = rep2 }
                        rep2 = rep1
                    }
                    rep1 = rep0; rep0 = nueva
                }
                largoSin2 = largo(O_RLEN, posBits)
                state = if (state < 7) 8 else 11
            }
            val medida = largoSin2 + 2; val dist = rep0.toLong() and 0xFFFFFFFFL
            // The distance is treated as unsigned and must fit both the dictionary and the data
            // since the last reset.
            require(dist < diccionario && pos - dist - 1 >= inicioDic) { "el 7z está dañado" }
            mirador?.mirar(pos - dist - 1, medida)
            var lee = ind - dist.toInt() - 1; if (lee < 0) lee += tam
            var escribe = ind; var queda = medida
            // The copy goes byte by byte so overlapping spans repeat themselves; with dist 0 and
            // length 4, the last byte is written four times.
            while (queda-- > 0) { anillo[escribe] = anillo[lee]; lee++; if (lee == tam) lee = 0; escribe++; if (escribe == tam) escribe = 0 }
            ind = escribe; pos += medida
        }
    }

    // ------------------------------------------------------------------------
    // trozos de LZMA2
    // ------------------------------------------------------------------------

    private fun trozo(): Boolean {
        val control = ent.byte_()
        // Control 0 ends the stream, 1 and 2 are stored chunks (1 also resets the dictionary), and
        // 3..127 are rejected.
        if (control == 0) return false
        if (control == 1 || control == 2) {
            if (control == 1) inicioDic = pos
            queda = (ent.byte_() shl 8) + ent.byte_() + 1; crudo = true
        } else if (control < 128) {
            throw IllegalArgumentException("el 7z está dañado")
        } else {
            // The unpacked size is 21 bits plus 1, and the packed size is 16 bits plus 1; for
            // example, control 0xE0 has reset level 3, which resets the dictionary, reads new
            // properties and resets state.
            queda = ((control and 31) shl 16) + (ent.byte_() shl 8) + ent.byte_() + 1
            val comprimido = ((ent.byte_() shl 8) + ent.byte_() + 1).toLong()
            val resetea = (control ushr 5) and 3
            if (resetea == 3) inicioDic = pos
            if (resetea >= 2) propsDe(ent.byte_())
            if (resetea >= 1) reiniciar()
            crudo = false; finTrozo = ent.pos + comprimido; empezarRango()
        }
        return true
    }

    override fun sacar(cuanto: Long) {
        // Output never goes past total, even if more is asked for.
        val hasta = min(total, salida + cuanto)
        while (pos < hasta) {
            if (!lzma2) { decodificar(hasta); continue }
            if (queda == 0 && !trozo()) {
                if (pos < total) throw IllegalArgumentException("el 7z se acaba antes de tiempo")
                break
            }
            if (crudo) {
                var n = min(queda.toLong(), hasta - pos).toInt()
                queda -= n
                // Stored bytes are read in pieces that stop at the end of the ring, so ind can
                // wrap between pieces.
                while (n > 0) { val hoy = min(n, tam - ind); ent.bytes(anillo, ind, hoy); pos += hoy; n -= hoy; ind += hoy; if (ind == tam) ind = 0 }
            } else {
                val empezo = pos
                decodificar(min(hasta, pos + queda))
                queda -= (pos - empezo).toInt()
                // When a compressed chunk is used up, the input jumps to that chunk's declared
                // end.
                if (queda == 0) ent.ir(finTrozo)
            }
        }
    }

    companion object {
        /**
         * 256 MiB ceiling on the dictionary size.
         */
        const val MAX_DICCIONARIO = 256L shl 20

        /**
         * 8 MiB floor on the ring size when no limite is given.
         */
        const val ANILLO_MIN = 8 shl 20

        // ----- dónde empieza cada grupo de probabilidades en probs -----
        private const val O_ISMATCH = 0
        private const val O_ISREP = 192
        private const val O_G0 = 204
        private const val O_G1 = 216
        private const val O_G2 = 228
        private const val O_REP0L = 240
        private const val O_SLOT = 432
        private const val O_POS = 688
        private const val O_ALIGN = 803
        private const val O_LEN = 819
        private const val O_RLEN = 1333
        private const val O_LIT = 1847
        private const val LEN_SZ = 514
    }
}
