package com.zaldetec.nativa.motor

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.math.abs

/**
 * Lo común a los decodificadores de RAR: la lectura de bits, la ventana en
 * anillo y los filtros que se aplican sobre la salida ya decodificada.
 */
internal abstract class RarBase(
    val total: Long,
    val ent: LectorSeguido,
    diccionarioPedido: Long,
    limiteMemoria: Long,
) : Decodificador {

    final override val diccionario: Int
    val tam: Int
    final override val anillo: ByteArray

    private var bitBuffer = 0L
    private var bitCount = 0
    /**
     * Bytes de ceros metidos al leer más allá del final de la entrada; cuentan
     * para [posBits].
     */
    private var relleno = 0L

    /** Salta hasta el siguiente límite de byte. */
    fun alinear() {
        val r = (posBits and 7L).toInt()
        if (r != 0) quitar(8 - r)
    }

    fun bits(n: Int): Int {
        if (n == 0) return 0
        val v = mirar(n); bitCount -= n; return v
    }

    /**
     * More than 30 bits are read in two parts, high part first: 40 bits are read as 10 and then
     * 30.
     */
    fun bitsL(n: Int): Long = if (n <= 30) bits(n).toLong() else (bits(n - 30).toLong() shl 30) or bits(30).toLong()

    /**
     * Copia `largo` bytes desde `distancia` bytes atrás en el anillo, byte a
     * byte (la copia puede solaparse con lo que va escribiendo).
     */
    fun copiar(largo: Int, distancia: Long) {
        // The distance may reach back only into bytes already produced and still held in the ring.
        if (distancia <= 0 || distancia > salida || distancia > tam) {
            fallo(DANADO); return
        }
        alMirarAtras?.mirar(salida - distancia, largo)
        var i = ind - distancia.toInt()
        if (i < 0) i += tam
        var n = largo
        while (n-- > 0) {
            // Copying byte by byte lets an overlapping copy repeat what it just wrote: distance 1
            // and length 5 writes the last byte five times. The source index wraps to 0 at the end
            // of the ring.
            anillo[ind] = anillo[if (i == tam) { i = 0; i } else i]
            i++
            if (++ind == tam) ind = 0
        }
        salida += largo
    }

    /** Filtros a la espera de que salga entero su bloque. */
    val pendientes = ArrayList<Filtro>()

    /** Bloques ya filtrados (inicio, datos) que siguen dentro del anillo. */
    private val hechos = ArrayDeque<Pair<Long, ByteArray>>()

    /** Fin del primer filtro pendiente, o Long.MAX_VALUE si no hay ninguno. */
    var proximoFin = Long.MAX_VALUE

    private fun aplicar(f: Filtro) {
        // The length is clipped to the output produced so far, which matters when filters are
        // flushed at the end of the stream.
        val largo = minOf(f.largo.toLong(), salida - f.inicio).toInt()
        // A filter whose start has already been overwritten in the ring is skipped, because its
        // raw bytes are gone.
        if (largo <= 0 || f.inicio < salida - tam) return     // ya se fue del diccionario
        // Si el último bloque hecho tiene el mismo inicio y largo, se filtra una
        // copia suya y se pone en su lugar.
        val memo = hechos.lastOrNull()?.takeIf { it.first == f.inicio && it.second.size == largo }
        val enCrudo: ByteArray
        if (memo != null) enCrudo = memo.second.copyOf()
        else {
            enCrudo = ByteArray(largo)
            var k = 0
            while (k < largo) {
                // Each chunk stops at the end of the ring, so a block that wraps around is copied
                // in two pieces.
                val p = ((f.inicio + k) % tam).toInt(); val n = minOf(largo - k, tam - p)
                anillo.copyInto(enCrudo, k, p, p + n); k += n
            }
        }
        val data: ByteArray? = when (f.tipo) {
            F_DELTA -> delta(enCrudo, f.a)
            // E8, E8E9 and ARM rewrite the buffer in place. The other filters return a new array,
            // or null after reporting damage.
            F_E8, F_E8E9 -> { e8(enCrudo, f.inicio, f.tipo == F_E8E9); enCrudo }
            F_ARM -> { arm(enCrudo, f.inicio); enCrudo }
            F_RGB -> rgb(enCrudo, f.a - 3, f.b)
            F_AUDIO -> audio(enCrudo, f.a)
            else -> { fallo(FILTROS); return }
        }
        // On failure nothing is stored, and any earlier block for the same range stays.
        if (data == null) return
        if (memo != null) hechos.removeLast()
        hechos.addLast(f.inicio to data)
    }

    private fun arm(d: ByteArray, base: Long) {
        // El byte se compara sin signo: como Byte con signo nunca valdría 0xEB.
        var i = 0
        while (i + 3 < d.size) {
            if ((d[i + 3].toInt() and 255) == 0xEB) {
                val v = (d[i].toInt() and 255) or ((d[i + 1].toInt() and 255) shl 8) or ((d[i + 2].toInt() and 255) shl 16)
                // Subtracts (position / 4) mod 2^32 from the 24-bit operand and writes back only
                // its low 24 bits. For example, base 0x1000 and i = 8 subtract 0x402.
                val r = v - ((((base and 0xFFFF_FFFFL) + i) and 0xFFFF_FFFFL) ushr 2).toInt()
                d[i] = r.toByte(); d[i + 1] = (r ushr 8).toByte(); d[i + 2] = (r ushr 16).toByte()
            }
            i += 4
        }
    }

    /**
     * The top byte is not masked, so the result is a signed 32-bit value.
     */
    private fun le32(d: ByteArray, i: Int) = (d[i].toInt() and 0xff) or ((d[i + 1].toInt() and 0xff) shl 8) or
        ((d[i + 2].toInt() and 0xff) shl 16) or (d[i + 3].toInt() shl 24)

    private fun pon32(d: ByteArray, i: Int, v: Int) {
        d[i] = v.toByte(); d[i + 1] = (v ushr 8).toByte(); d[i + 2] = (v ushr 16).toByte(); d[i + 3] = (v ushr 24).toByte()
    }

    open val e8Rar5: Boolean = true

    private fun e8(d: ByteArray, inicio: Long, e9: Boolean) {
        val base = inicio and 0xFFFF_FFFFL
        var i = 0
        // The opcode and its four operand bytes must all lie inside the block.
        while (i + 4 < d.size) {
            val op = d[i++].toInt() and 255
            if (op == 0xE8 || (e9 && op == 0xE9)) {
                // RAR5 toma la posición módulo 16 MB; RAR4, la posición tal cual.
                val hueco = if (e8Rar5) (((i.toLong() + base) and 0xFFFF_FFFFL) % 0x0100_0000L).toInt()
                            else i + base.toInt()
                val v = le32(d, i)
                // A negative operand with hueco + v >= 0 gets 2^24 added, and an operand in [0,
                // 2^24) gets hueco subtracted. All other operands are left as they are.
                if (v < 0) { if (hueco + v >= 0) pon32(d, i, v + 0x0100_0000) }
                else if (v - 0x0100_0000 < 0) pon32(d, i, v - hueco)
                // The operand is skipped so its bytes are not read as opcodes.
                i += 4
            }
        }
    }

    private fun delta(d: ByteArray, canales: Int): ByteArray? {
        if (canales <= 0) { fallo(DANADO); return null }
        val us = ByteArray(d.size)
        var src = 0
        for (c in 0 until canales) {
            var ult = 0
            var i = c
            // Input is read channel after channel, while output is interleaved: with 2 channels,
            // the first half of d fills positions 0, 2, 4 and the second half fills 1, 3, 5. Each
            // byte is the previous byte of its channel minus the input, modulo 256.
            while (i < d.size) { ult = (ult - d[src++]) and 255; us[i] = ult.toByte(); i += canales }
        }
        return us
    }

    /**
     * El filtro de sonido: cada canal se predice con el último valor y tres
     * diferencias pesadas; cada 32 muestras se ajusta el peso que menos error
     * habría dado (tope ±16).
     */
    private fun audio(d: ByteArray, canales: Int): ByteArray? {
        if (canales <= 0 || canales > 128) { fallo(DANADO); return null }
        val us = ByteArray(d.size)
        var src = 0
        for (c in 0 until canales) {
            // Errores acumulados de cada ajuste posible de los pesos.
            val s = IntArray(7)
            var ult = 0
            var d1: Byte = 0; var d2: Byte = 0; var d3 = 0
            var h1 = 0; var h2 = 0; var h3 = 0
            var k = 0
            var i = c
            while (i < d.size) {
                val dd = d1 - d2
                val err = d[src++].toInt() and 255
                // Only the low 8 bits are used, and there ushr and an arithmetic shift agree.
                val predicha = (h3 * d3 + h2 * dd + h1 * d1 + ult * 8) ushr 3
                val valor = ((predicha and 255) - err) and 255
                us[i] = valor.toByte()
                val nuevo = (valor - ult).toByte()
                val fu = err.toByte().toInt() shl 3
                s[0] += abs(fu); s[1] += abs(fu - d1)
                s[2] += abs(fu + d1); s[3] += abs(fu - dd)
                s[4] += abs(fu + dd); s[5] += abs(fu - d3)
                s[6] += abs(fu + d3)
                // Weights are adjusted at the first sample and then every 32 samples, and the
                // error sums restart each time.
                if ((k and 0x1F) == 0) {
                    var mejor = 0; var minv = s[0]; s[0] = 0
                    // Ties keep the lower index, so s[0], which means no change, wins ties.
                    for (j in 1..6) { if (s[j] < minv) { minv = s[j]; mejor = j }; s[j] = 0 }
                    when (mejor) {
                        1 -> { if (h1 >= -16) h1-- }
                        2 -> { if (h1 < 16) h1++ }
                        3 -> { if (h2 >= -16) h2-- }
                        4 -> { if (h2 < 16) h2++ }
                        5 -> { if (h3 >= -16) h3-- }
                        6 -> { if (h3 < 16) h3++ }
                    }
                }
                i += canales; k++
                ult = valor; d3 = dd; d2 = d1; d1 = nuevo
            }
        }
        return us
    }

    /**
     * El filtro de color: cada uno de los 3 planos se reconstruye con el byte
     * anterior o, a partir de la segunda fila, con el vecino (izquierda, arriba
     * o arriba a la izquierda) más cercano a la predicción; luego se suma el
     * verde a los otros dos.
     */
    private fun rgb(d: ByteArray, columnas: Int, z: Int): ByteArray? {
        if (d.size < 3 || columnas > d.size || columnas < 0 || z > 2 || z < 0) { fallo(DANADO); return null }
        val us = ByteArray(d.size)
        var src = 0
        for (c in 0 until 3) {
            var ult = 0; var i = c
            while (i < d.size) {
                // Bytes before columnas + 3 have no upper neighbours and use only the previous
                // byte of their plane.
                if (i >= columnas + 3) {
                    val ar = us[i - columnas].toInt() and 255
                    val rlArr = us[i - columnas - 3].toInt() and 255
                    val limite = ult + ar - rlArr
                    val et = kotlin.math.abs(limite - ult)
                    val ea = kotlin.math.abs(limite - ar)
                    val er2 = kotlin.math.abs(limite - rlArr)
                    // On ties the left byte is preferred, then the upper one.
                    ult = if (et <= ea && et <= er2) ult else if (ea <= er2) ar else rlArr
                }
                ult = (ult - d[src++]) and 255
                us[i] = ult.toByte()
                i += 3
            }
        }
        // Se suma el byte del medio de cada píxel a sus dos vecinos.
        var i = z
        while (i < us.size - 2) {
            us[i] = ((us[i].toInt() + us[i + 1].toInt()) and 255).toByte()
            us[i + 2] = ((us[i + 2].toInt() + us[i + 1].toInt()) and 255).toByte()
            i += 3
        }
        return us
    }

    final override var alMirarAtras: MiraAtras? = null
    final override var salida = 0L

    /** Hasta dónde la salida ya es definitiva: el primer filtro pendiente o la salida. */
    override val listo: Long get() = minOf(pendientes.minOfOrNull { it.inicio } ?: salida, salida)

    /** El inicio más bajo entre los filtros pendientes. */
    override val pendienteDesde: Long?
        get() = pendientes.minOfOrNull { it.inicio }

    /** Los filtros de largo 0 o negativo se ignoran. */
    fun nuevoFiltro(f: Filtro) {
        if (f.largo <= 0) return
        filtrosVistos[f.tipo]++
        pendientes.add(f); proximoFin = pendientes[0].fin
    }

    fun filtrar() {
        // Filters are applied only from the front, so a finished filter waits behind an unfinished
        // earlier one. Once all output is produced, every remaining filter is applied.
        while (pendientes.isNotEmpty() && (pendientes[0].fin <= salida || salida >= total)) {
            aplicar(pendientes.removeAt(0))
        }
        proximoFin = pendientes.firstOrNull()?.fin ?: Long.MAX_VALUE
        // Fuera los arreglos que ya se caen enteros por el diccionario.
        while (hechos.isNotEmpty() && hechos.first().let { it.first + it.second.size } <= salida - tam) {
            hechos.removeFirst()
        }
    }

    /** Entrega los bloques ya filtrados que se solapan con [desde, hasta). */
    override fun parches(desde: Long, hasta: Long, f: (Long, ByteArray) -> Unit) {
        for ((h, data) in hechos) if (h < hasta && h + data.size > desde) f(h, data)
    }

    /** Escribe un byte en el anillo. */
    fun poner(b: Int) {
        anillo[ind] = b.toByte()
        if (++ind == tam) ind = 0
        salida++
    }

    override fun ponerAtras(desdeAbsoluto: Long, src: ByteArray, srcInicio: Int, largo: Int) {
        var k = 0
        // Writes by absolute position without moving ind or salida.
        while (k < largo) { anillo[((desdeAbsoluto + k) % tam).toInt()] = src[srcInicio + k]; k++ }
    }
    override val acabado: Boolean get() = salida >= total

    /** Rellena el búfer de bits; pasado el final de la entrada mete ceros. */
    private fun llenar() {
        // Filling stops once there are more than 56 bits, so adding eight never overflows the
        // 64-bit buffer. Past the end of the input, zeros are added and counted in relleno.
        while (bitCount <= 56) {
            val b = if (ent.pos < ent.fin) ent.byte_() else { relleno++; 0 }
            bitBuffer = (bitBuffer shl 8) or b.toLong()
            bitCount += 8
        }
    }

    var ind = 0

    /** Devuelve los siguientes n bits sin quitarlos. */
    fun mirar(n: Int): Int {
        if (bitCount < n) llenar()
        return ((bitBuffer ushr (bitCount - n)) and ((1L shl n) - 1L)).toInt()
    }

    fun quitar(n: Int) { if (bitCount < n) llenar(); bitCount -= n }

    /**
     * Decodifica un símbolo con una tabla de 2^15 entradas, cada una
     * «símbolo shl 4 or largo del código»; un 0 es un código que no existe.
     */
    fun simbolo(tabla: IntArray): Int {
        val e = tabla[mirar(15)]
        if (e == 0) { fallo(DANADO); return 0 }
        // Only the code's own length is consumed, although 15 bits were peeked.
        bitCount -= e and 15; return e ushr 4
    }

    /**
     * Lee los 20 largos de la tabla de tablas (4 bits cada uno; un 15 seguido
     * de un número distinto de 0 es una racha de ceros) y construye la tabla.
     */
    fun tablaDeTablas(tabla: IntArray) {
        val largos = ByteArray(20)
        var i = 0
        while (i < 20) {
            val n = bits(4)
            if (n == 15) {
                var ceros = bits(4)
                if (ceros != 0) {
                    // A count n means n + 2 zeros, so 15 followed by 3 gives five zeros, and the
                    // run stops at entry 20. A 15 followed by 0 is a literal length of 15.
                    ceros += 2
                    while (ceros-- > 0 && i < 20) largos[i++] = 0
                    continue
                }
                largos[i++] = 15
            } else {
                largos[i++] = n.toByte()
            }
        }
        construir(largos, 0, 20, tabla)
    }

    /** Un filtro sobre `largo` bytes de salida a partir de `inicio`. */
    class Filtro(val inicio: Long, val largo: Int, val tipo: Int, val a: Int, val b: Int) {
        val fin: Long get() = inicio + largo
    }

    fun irBit(p: Long) {
        ent.ir(p ushr 3)
        bitBuffer = 0L; bitCount = 0; relleno = 0L
        // For example, p = 19 seeks to byte 2 and drops 3 bits.
        bits((p and 7L).toInt())
    }

    /** Posición en bits dentro de la entrada, contando los ceros de relleno. */
    val posBits: Long get() = (ent.pos + relleno) * 8 - bitCount

    /**
     * Guarda el estado común de los decodificadores.
     */
    @Throws(IOException::class)
    fun guardarBase(out: DataOutputStream) {
        // volverBase must read these fields back in this same order.
        out.writeLong(salida); out.writeLong(posBits)
        out.writeInt(pendientes.size)
        for (f in pendientes) { out.writeLong(f.inicio); out.writeInt(f.largo); out.writeInt(f.tipo); out.writeInt(f.a); out.writeInt(f.b) }
    }

    @Throws(IOException::class)
    fun volverBase(input: DataInputStream) {
        salida = input.readLong(); val bits = input.readLong()
        ind = (salida % tam).toInt(); irBit(bits)
        // Filtered blocks are not saved, so after restoring only filters applied later rebuild
        // them.
        pendientes.clear(); hechos.clear()
        val n = input.readInt()
        repeat(n) { pendientes.add(Filtro(input.readLong(), input.readInt(), input.readInt(), input.readInt(), input.readInt())) }
        proximoFin = pendientes.firstOrNull()?.fin ?: Long.MAX_VALUE
    }

    /** Cuántos filtros de cada tipo se han visto. */
    val filtrosVistos = IntArray(10)

    companion object {
        const val DANADO = "el RAR va comprimido y está dañado"
        const val FILTROS = "el RAR lleva un «filtro» que no sé deshacer"

        const val MAX_FILTRO = 4 * 1024 * 1024

        const val F_DELTA = 0; const val F_E8 = 1; const val F_E8E9 = 2; const val F_ARM = 3; const val F_RGB = 4
        const val F_AUDIO = 5
        const val F_OTRO = 9

        /**
         * Construye la tabla de decodificación de 2^15 entradas a partir de los
         * largos de código canónicos de `n` símbolos.
         */
        fun construir(largos: ByteArray, desde: Int, n: Int, tabla: IntArray) {
            // Unassigned entries stay 0, which simbolo reports as damage.
            tabla.fill(0, 0, tabla.size)
            val cuenta = IntArray(16)
            for (k in 0 until n) cuenta[largos[desde + k].toInt() and 15]++
            cuenta[0] = 0
            val siguiente = IntArray(17)
            var codigo = 0
            for (l in 1 until 16) {
                // The first code of each length is (the previous length's first code + its count)
                // shl 1, as in canonical Huffman codes.
                codigo = (codigo + cuenta[l - 1]) shl 1
                siguiente[l] = codigo
            }
            for (s in 0 until n) {
                val l = largos[desde + s].toInt() and 15
                if (l != 0) {
                    val c = siguiente[l]++
                    if (c >= 1 shl l) { fallo(DANADO); return }
                    val hueco = 15 - l
                    val inicio = c shl hueco
                    // Every 15-bit index that starts with the code maps to it. A length of 3 with
                    // code 5 fills 4096 entries starting at 5 shl 12.
                    tabla.fill(l or (s shl 4), inicio, inicio + (1 shl hueco))
                }
            }
        }

        fun version(propiedades: ByteArray) = propiedades[0].toInt() and 255
        fun dic(propiedades: ByteArray): Long {
            var v = 0L
            // The size is stored little-endian in bytes 1 to 8, as props writes it.
            for (i in 0 until 8) v = v or ((propiedades[1 + i].toLong() and 0xFF) shl (8 * i))
            return v
        }
        fun props(propiedades: Int, tamanoDiccionario: Long): ByteArray {
            val p = ByteArray(9); p[0] = propiedades.toByte()
            for (i in 0 until 8) p[1 + i] = (tamanoDiccionario ushr (8 * i)).toByte()
            return p
        }
    }

    init {
        // The kept dictionary is at least 0x410000 bytes, but no more than the total output (never
        // under 4096) or the memory limit. For example, a 1 MB request with 100 MB of output and
        // no limit keeps 0x410000.
        val diccionarioGuardado = minOf(maxOf(diccionarioPedido, 0x410000L), maxOf(total, 4096L), limiteMemoria)
        if (diccionarioGuardado > 256L shl 20)
            throw NoSePuedeVer("el RAR pide más memoria de la que hay (diccionario de ${diccionarioGuardado shr 20} MB)")
        diccionario = diccionarioGuardado.toInt()
        val decodificador = limiteMemoria < Long.MAX_VALUE
        // El anillo tiene al menos 8 MB aunque el diccionario sea menor.
        tam = maxOf(diccionarioGuardado.toInt(), 1 shl 23)
        anillo = ByteArray(tam)
    }
}
