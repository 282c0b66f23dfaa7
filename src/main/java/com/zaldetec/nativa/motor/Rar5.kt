/*
 * Decodes a RAR 5 compressed stream into output, building on the RarBase helpers. sacar decodes
 * symbols until the requested amount is produced, and it calls siguienteBloque whenever the
 * current block's bits are used up. Each block header is checksummed and may carry new code
 * lengths, which leerTablas reads and tablasDeLargos turns into four lookup tables. A main symbol
 * is a literal, a filter record, a repeat of the last match, a reuse of one of four recent
 * distances, or a new length and distance. Block state, code lengths, recent distances and the
 * last length survive between calls, and guardarEn and volverDe write and read them in the same
 * order.
 */
package com.zaldetec.nativa.motor

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * Descompresor de RAR 5: bloques con cabecera comprobada, codificación con tablas por nivel,
 * distancias viejas, filtros y repeticiones.
 */
internal class Rar5(
    total: Long,
    seguido: LectorSeguido,
    posicion: Long,
    version: Int,
    limite: Long = Long.MAX_VALUE,
) : RarBase(total, seguido, posicion, limite) {
    private val numDistancias = if (version >= 1) 80 else 64
    /**
     * For example, 306 + 64 + 16 + 44 gives 430 lengths, or 446 when numDistancias is 80.
     */
    private val tamTabla = NUM_LITERALES + numDistancias + NUM_DIST_BAJAS + NUM_REPETICIONES
    private val largos = ByteArray(tamTabla)

    private val tablaLiteralesLargo = IntArray(32768)
    private val tablaDistancias = IntArray(32768)
    private val tablaDistanciasBajas = IntArray(32768)
    private val tablaRepeticiones = IntArray(32768)
    private val tablaCodigosLargo = IntArray(32768)

    private var enBloque = false
    private var finBloque = 0L
    private var ultimoBloque = false
    private var hayTablas = false

    /**
     * Index 0 holds the newest of the four recent distances, and ultimoLargo is the length that
     * symbol 257 reuses.
     */
    private val viejas = LongArray(4)
    private var ultimoLargo = 0

    companion object {
        private const val NUM_LITERALES = 306
        private const val NUM_DIST_BAJAS = 16
        private const val NUM_REPETICIONES = 44
    }

    /**
     * Two bits give a byte count of 1 to 4, and the bytes are read low byte first, so a count of 2
     * followed by bytes 0x34 and 0x12 gives 0x1234.
     */
    private fun datoFiltro(): Long {
        var tam = bits(2) + 1
        var dato = 0L
        for (i in 0 until tam) {
            dato = dato or (bits(8).toLong() shl (8 * i))
        }
        return dato
    }

    private fun filtro() {
        val posBloque = datoFiltro()
        var tamDatos = datoFiltro()
        // Sizes above 0x400000 are replaced by 0.
        if (tamDatos > 0x400000) tamDatos = 0L
        val tipo = bits(3)
        val pasos = if (tipo == 0) bits(5) + 1 else 0
        if (tipo <= 3) {
            // The filter's start is measured from the current output position.
            nuevoFiltro(RarBase.Filtro(salida + posBloque, tamDatos.toInt(), tipo, pasos, 0))
        } else {
            throw IOException("el RAR lleva un «filtro» que no sé deshacer")
        }
    }

    /**
     * Symbols 0 to 7 give lengths 2 to 9. Symbol 9 gives tam = 1 and 2 + (5 shl 1) + one extra
     * bit, which is 12 or 13.
     */
    private fun largoDe(simbolo: Int): Int =
        if (simbolo < 8) simbolo + 2
        else {
            val tam = simbolo / 4 - 1
            2 + ((4 or (simbolo and 3)) shl tam) + bits(tam)
        }

    private fun leerTablas() {
        tablaDeTablas(tablaCodigosLargo)
        var n = 0
        while (n < tamTabla) {
            val simbolo = simbolo(tablaCodigosLargo)
            when {
                simbolo < 16 -> { largos[n] = simbolo.toByte(); n++ }
                // Symbols 16 and 17 repeat the previous length 3 to 10 or 11 to 138 times, and
                // symbols 18 and 19 write zeros in the same amounts, with every run cut off at
                // tamTabla.
                simbolo < 18 -> {
                    val repetir = if (simbolo == 16) bits(3) + 3 else bits(7) + 11
                    if (n == 0) throw IOException("el RAR va comprimido y está dañado")
                    val valor = largos[n - 1]
                    var r = repetir
                    while (r-- > 0 && n < tamTabla) { largos[n] = valor; n++ }
                }
                else -> {
                    var r = if (simbolo == 18) bits(3) + 3 else bits(7) + 11
                    while (r-- > 0 && n < tamTabla) { largos[n] = 0; n++ }
                }
            }
        }
        tablasDeLargos()
        hayTablas = true
    }

    private fun siguienteBloque() {
        if (enBloque && ultimoBloque) throw IOException("el RAR se acaba antes de tiempo")
        alinear()
        val cabecera = bits(8)
        val verificacion = bits(8)
        // Bits 3 and 4 of the header give a size field of 1 to 3 bytes, and a value of 4 is
        // rejected.
        val tamBloque = ((cabecera shr 3) and 3) + 1
        if (tamBloque == 4) throw IOException("el RAR va comprimido y está dañado")

        // 0x5A XOR the header XOR every size byte must equal the check byte.
        var check = cabecera xor 0x5A
        var tam = 0L
        for (i in 0 until tamBloque) {
            val b = bits(8)
            tam = tam or (b.toLong() shl (8 * i))
            check = check xor b
        }
        if (check and 0xff != verificacion) throw IOException("el RAR va comprimido y está dañado")
        // The end is a bit position. With posBits at 800, which is byte 100, tam 10 and low header
        // bits 7, it is (100 + 9) * 8 + 8 = 880.
        finBloque = ((posBits ushr 3) + tam - 1) * 8 + ((cabecera and 7) + 1)
        ultimoBloque = (cabecera and 0x40) != 0
        enBloque = true
        // Bit 0x80 brings new tables, and a block without them reuses the earlier ones.
        if ((cabecera and 0x80) != 0) leerTablas()
        if (!hayTablas) throw IOException("el RAR va comprimido y está dañado")
    }

    private fun tablasDeLargos() {
        construir(largos, 0, NUM_LITERALES, tablaLiteralesLargo)
        construir(largos, NUM_LITERALES, numDistancias, tablaDistancias)
        construir(largos, NUM_LITERALES + numDistancias, NUM_DIST_BAJAS, tablaDistanciasBajas)
        construir(largos, NUM_LITERALES + numDistancias + NUM_DIST_BAJAS, NUM_REPETICIONES, tablaRepeticiones)
    }

    override fun sacar(hasta: Long) {
        // hasta counts from the current output position and is capped at total.
        val fin = min(total, salida + hasta)
        while (salida < fin) {
            if (salida >= proximoFin) filtrar()
            if (!enBloque || posBits >= finBloque) { siguienteBloque(); continue }

            val simbolo = simbolo(tablaLiteralesLargo)
            when {
                simbolo < 256 -> poner(simbolo)
                simbolo == 256 -> filtro()
                simbolo == 257 -> if (ultimoLargo != 0) copiar(ultimoLargo, viejas[0])
                simbolo < 262 -> {
                    val viejaSimbolo = simbolo - 258
                    val dist = viejas[viejaSimbolo]
                    // The chosen distance moves to the front, so symbol 260 turns [a, b, c, d]
                    // into [c, a, b, d].
                    for (i in viejaSimbolo downTo 1) viejas[i] = viejas[i - 1]
                    viejas[0] = dist
                    ultimoLargo = largoDe(simbolo(tablaRepeticiones))
                    copiar(ultimoLargo, dist)
                }
                else -> {
                    val largo = largoDe(simbolo - 262)
                    val simboloDist = simbolo(tablaDistancias)
                    var steps = 0
                    // Symbols 0 to 3 are distances 1 to 4. Symbol 10 gives steps 4 and base 33,
                    // and a symbol from the low table is added to it. Beyond 4 steps, the upper
                    // extra bits are added shifted left by 4.
                    var d = if (simboloDist < 4) (simboloDist + 1).toLong()
                    else { steps = simboloDist / 2 - 1; 1L + ((2L or (simboloDist and 1).toLong()) shl steps) }
                    if (steps > 0) {
                        val extra = if (steps >= 4) {
                            if (steps > 4) d += bitsL(steps - 4) shl 4
                            simbolo(tablaDistanciasBajas)
                        } else bits(steps)
                        d += extra.toLong()
                    }
                    // Longer distances lengthen the match by 1 above 0x100, by 2 above 0x2000 and
                    // by 3 above 0x40000.
                    val largoCorr = when {
                        d > 0x100 -> when { d > 0x2000 -> when { d > 0x40000 -> largo + 3; else -> largo + 2 }; else -> largo + 1 }
                        else -> largo
                    }
                    viejas[3] = viejas[2]; viejas[2] = viejas[1]; viejas[1] = viejas[0]; viejas[0] = d
                    ultimoLargo = largoCorr
                    copiar(largoCorr, d)
                }
            }
        }
        // Filters whose end is reached, or the end of the output, are applied before returning.
        if (salida >= proximoFin || salida >= total) filtrar()
    }

    override fun guardarEn(out: DataOutputStream) {
        guardarBase(out)
        out.writeBoolean(enBloque)
        out.writeBoolean(ultimoBloque)
        out.writeLong(finBloque)
        out.writeBoolean(hayTablas)
        // The lengths are written only when tables exist, and volverDe reads them under the same
        // flag.
        if (hayTablas) out.write(largos)
        viejas.forEach { out.writeLong(it) }
        out.writeInt(ultimoLargo)
    }

    override fun volverDe(inp: DataInputStream) {
        volverBase(inp)
        enBloque = inp.readBoolean()
        ultimoBloque = inp.readBoolean()
        finBloque = inp.readLong()
        hayTablas = inp.readBoolean()
        if (hayTablas) {
            inp.readFully(largos)
            // The lookup tables are rebuilt from the restored lengths because only the lengths are
            // stored.
            tablasDeLargos()
        }
        for (i in 0..3) viejas[i] = inp.readLong()
        ultimoLargo = inp.readInt()
    }
}
