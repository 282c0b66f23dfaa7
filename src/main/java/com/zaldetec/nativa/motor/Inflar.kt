package com.zaldetec.nativa.motor

import java.io.DataInputStream
import java.io.DataOutputStream

/** DESCOMPRESOR DEFLATE QUE SE PUEDE PAUSAR Y REANUDAR
 *  Va dejando lo descomprimido en un anillo de salida y guarda su estado con `guardarEn` / `volverDe`. */
class Inflar(val total: Long, private val ent: LectorSeguido, presupuesto: Long = Long.MAX_VALUE) : Decodificador {

    // === TABLAS ESTATICAS ===

    companion object {
        private const val MAX_BITS = 15
        private const val MASCARA = (1L shl MAX_BITS) - 1

        /** base / extra de los codigos de longitud y distancia del estandar deflate */
        private val BASE_LARGO = intArrayOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258)
        private val EXTRA_LARGO = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0)
        private val BASE_DIST = intArrayOf(1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577)
        private val EXTRA_DIST = intArrayOf(0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13)
        /** como se ordenan los largos del codigo cl en deflate */
        private val ORDEN_CL = intArrayOf(16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15)

        /** LOS DOS CODIGOS FIJOS DE DEFLATE, SE CALCULAN UNA SOLA VEZ
         * TAB_LIT_FIJA: codigo de los simbolos 0 255 (bytes) 256 (fin) 257 285 (largos)
         * TAB_DIST_FIJA: codigo de las distancias 0 a 29, todo de 5 bits (32 codigos; 30 y 31 no son validos) */
        private val TAB_DIST_FIJA: IntArray
        private val TAB_LIT_FIJA: IntArray

        init {
            // a 0 entry means no code matches those 15 bits, and simbolo treats it as corrupt.
            val tab = IntArray(1 shl MAX_BITS)
            val lon = ByteArray(288)
            for (s in 0 until 288) lon[s] = when { s < 144 -> 8; s < 256 -> 9; s < 280 -> 7; else -> 8 }
            construir(lon, 288, tab)
            TAB_LIT_FIJA = tab

            val td = IntArray(1 shl MAX_BITS)
            val ld = ByteArray(32) { 5 }
            construir(ld, 32, td)
            TAB_DIST_FIJA = td
        }

        /** HUFFMAN CANONICO
         * construye la tabla de "consulta con 15 bits siempre" pa rapidismo `bits` = longitud del codigo
         * "relleno de 15" construir la tabla una vez y consultar siempre con los 15 bits y luego corregir la lectura (bits reales)"
        */
        private fun construir(long: ByteArray, n: Int, tab: IntArray) {
            tab.fill(0)
            val cuenta = IntArray(MAX_BITS + 1)
            // length 0 marks an unused symbol; its count is cleared so it does not shift the first
            // codes.
            for (i in 0 until n) cuenta[long[i].toInt()]++
            cuenta[0] = 0
            val sig = IntArray(MAX_BITS + 1)
            var c = 0
            for (b in 1..MAX_BITS) {
                // this gives the first canonical code of each length. Lengths {2,1,3,3} give
                // sig[1]=0, sig[2]=(0+1) shl 1=2 and sig[3]=(2+1) shl 1=6, so the codes are 10, 0,
                // 110, 111.
                c = (c + cuenta[b - 1]) shl 1
                sig[b] = c
            }
            for (s in 0 until n) {
                val b = long[s].toInt()
                if (b == 0) continue
                // a code that does not fit in b bits means the lengths ask for too many codes.
                val codigo = sig[b]++                    // el Nth codigo de esta longitud
                if (codigo >= (1 shl b)) { fallo("el ZIP está dañado"); return }
                // los bits del codigo al reves (el flujo deflate empieza por el bit menos significativo de lo que el codigo llama primero)
                var r = 0
                // for example, code 110 with b=3 is stored as 011 = 3.
                for (i in 0 until b) if (codigo and (1 shl i) != 0) r = r or (1 shl (b - 1 - i))
                val entrada = (s shl 4) or b
                // el codigo es mas corto que 15 bits: rellena TODOS los valores de 15 bits que empiecen por el codigo
                var v = r
                // every index whose low b bits equal r gets this entry, so a 3-bit code fills 2^12
                // slots. The entry is symbol shl 4 or length; a length of 1 to 15 fits in 4 bits
                // and keeps a used entry non-zero.
                while (v < (1 shl MAX_BITS)) { tab[v] = entrada; v += 1 shl b }
            }
        }
    }

    // === LECTURA DE BITS ===
    private var bufferBits = 0L
    private var cuentaBits = 0

    private fun bits(n: Int): Int {
        if (cuentaBits < n) llenar()
        val v = (bufferBits and ((1L shl n) - 1)).toInt()
        bufferBits = bufferBits ushr n
        cuentaBits -= n
        return v
    }

    // === BUFFER DE SALIDA CIRCULAR ===
    override val diccionario = 1 shl 15                  // la distancia maxima que deflate permite referenciar = 32K
    /**
     * the ring never holds less than the 32K a distance can reach back.
     */
    private val tam = if (presupuesto < Long.MAX_VALUE) maxOf(diccionario.toLong(), presupuesto).toInt() else 8 * 1024 * 1024
    override val anillo = ByteArray(tam)
    override var salida = 0L
        private set
    override var alMirarAtras: MiraAtras? = null
    private var ind = 0

    // === MÁQUINA DE ESTADOS PARA PAUSAR EN CUALQUIER PARTE ===
    private var fase = 0          // 0 cabecera de bloque 1 copiar bytes crudos 2 decodificando un bloque comprimido 3 hecho
    private var ultimo = false
    private var queda = 0
    private var fijo = false
    private val largosLit = ByteArray(288)
    private val largosDist = ByteArray(32)
    private var tabLit = IntArray(1 shl MAX_BITS)
    private var tabDist = IntArray(1 shl MAX_BITS)
    private val tabCl = IntArray(1 shl MAX_BITS)

    override fun sacar(hasta: Long) {
        val meta = minOf(total, salida + hasta)
        while (salida < meta) {
            when (fase) {
                0 -> cabecera()
                1 -> {
                    if (queda == 0) { fase = if (ultimo) 3 else 0; continue }
                    // only the raw bytes still wanted are taken, so a stored block can pause
                    // midway with queda holding the rest.
                    var n = minOf(queda.toLong(), meta - salida).toInt()
                    queda -= n
                    // the bit buffer already holds whole bytes that ent has moved past, so they
                    // must come out first or they would be lost.
                    while (n > 0 && cuentaBits >= 8) {              // los bytes que ya nos quedaron en el buffer de bits
                        val b = (bufferBits and 0xFF).toInt(); bufferBits = bufferBits ushr 8; cuentaBits -= 8
                        poner(b); n--
                    }
                    while (n > 0) {                                  // el resto viene directito del flujo comprimido
                        val r = minOf(n, tam - ind)
                        ent.bytes(anillo, ind, r)
                        salida += r; ind += r; n -= r
                        if (ind == tam) ind = 0
                    }
                }
                2 -> descifrar(meta)
                else -> { fallo("el ZIP se acaba antes de tiempo"); return }
            }
        }
    }

    override fun ponerAtras(pos: Long, datos: ByteArray, desde: Int, n: Int) {
        for (i in 0 until n) anillo[((i + pos) % tam).toInt()] = datos[desde + i]
    }

    override val acabado get() = salida >= total

    // === ESTADOS INTERNOS ===

    private fun cabecera() {
        // 3 bits de cabecera de bloque LSB bit 0 = ultimo LSB bits 1 y 2 = tipo si tipo es 3 o mas esta corrupto
        ultimo = bits(1) == 1
        when (bits(2)) {
            0 -> {                       // bloque guardado: bits de relleno hasta el borde del byte y luego LEN y su complemento
                // llenar only adds whole bytes, so cuentaBits and 7 is the number of unread bits
                // left in the current byte. For example, a fresh 64-bit fill minus the 3 header
                // bits leaves 61, and 61 and 7 = 5 padding bits to drop.
                bits(cuentaBits and 7)
                val l = bits(16); val chequeo = bits(16)
                // LEN must equal the one's complement of the check value.
                if (l != (chequeo xor 0xFFFF)) { fallo("el ZIP está dañado"); return }
                queda = l; fase = 1
            }
            1 -> { fijo = true; tablasFijas(); fase = 2 }                    // codigos fijos de deflate
            2 -> { fijo = false; leerTablas(); fase = 2 }                    // los codigos vienen en el  ZIP
            else -> { fallo("el ZIP está dañado"); return }
        }
    }

    /** decodifica codigos Huffman hasta rellenar salida hasta `tope` o acabar el bloque */
    private fun descifrar(tope: Long) {
        val alMirar = alMirarAtras
        while (salida < tope) {
            val simb = simbolo(tabLit)
            when {
                simb < 256 -> { poner(simb) }
                simb == 256 -> { fase = if (ultimo) 3 else 0; return }       // el fin de bloque y se acaba
                else -> {                                                  // (257 a 285: largos)
                    val s = simb - 257
                    // symbols 286 and 287 have fixed codes but no length.
                    if (s >= 29) { fallo("el ZIP está dañado"); return }
                    val largo = BASE_LARGO[s] + (if (EXTRA_LARGO[s] > 0) bits(EXTRA_LARGO[s]) else 0)

                    val cd = simbolo(tabDist)                                // distancia cuanto hacia ATRAS y que copia
                    if (cd >= 30) { fallo("el ZIP está dañado"); return }
                    val distancia = BASE_DIST[cd] + (if (EXTRA_DIST[cd] > 0) bits(EXTRA_DIST[cd]) else 0)

                    // a reference cannot reach before the first byte produced. The ring is at
                    // least diccionario long, so a distance of up to 32768 is still in it.
                    if (distancia > salida) { fallo("el ZIP está dañado"); return }
                    alMirar?.mirar(salida - distancia, largo)   // avisar de la referencia ANTES de copiar
                    var origen = ind - distancia
                    if (origen < 0) origen += tam
                    var n = largo
                    // the copy goes byte by byte because when largo is greater than distancia it
                    // reads bytes it just wrote. For example, distance 1 and length 5 repeats the
                    // last byte five times.
                    while (n-- > 0) {
                        anillo[ind] = anillo[origen]
                        origen++; if (origen == tam) origen = 0
                        ind++; if (ind == tam) ind = 0
                        salida++
                    }
                }
            }
        }
    }

    /** lee los largos del codigo cl y con ellos los largos de los codigos lit y dist */
    private fun leerTablas() {
        // the counts run from 257 to 288 literal lengths, 1 to 32 distance lengths and 4 to 19 cl
        // lengths, so they fit largosLit and largosDist.
        val nl = bits(5) + 257
        val nd = bits(5) + 1
        val ncl = bits(4) + 4
        val lonCl = ByteArray(19)
        for (i in 0 until ncl) lonCl[ORDEN_CL[i]] = bits(3).toByte()
        construir(lonCl, 19, tabCl)

        // one array is used because repeat runs may cross from the literal lengths into the
        // distance lengths.
        val todo = nl + nd
        val lon = ByteArray(todo)
        var i = 0
        while (i < todo) {
            val s = simbolo(tabCl)
            when {
                s < 16 -> { lon[i++] = s.toByte() }
                s == 16 -> { if (i == 0) { fallo("el ZIP está dañado"); return }; var r = bits(2) + 3; val val2 = lon[i - 1]; while (r-- > 0) { if (i < todo) lon[i++] = val2 } }
                s == 17 -> { var r = bits(3) + 3; while (r-- > 0) { if (i < todo) lon[i++] = 0 } }
                else -> { var r = bits(7) + 11; while (r-- > 0) { if (i < todo) lon[i++] = 0 } }
            }
        }
        // clearing first makes symbols beyond nl and nd keep length 0.
        largosLit.fill(0); largosDist.fill(0)
        System.arraycopy(lon, 0, largosLit, 0, nl)
        System.arraycopy(lon, nl, largosDist, 0, nd)
        tablasDeLargos()
    }

    private fun llenar() {
        // it stops at 56 so one more byte never overflows the 64-bit buffer. Afterwards cuentaBits
        // is 57 to 64, enough for bits(16) or a 15-bit lookup.
        while (cuentaBits <= 56) {
            val b = if (ent.pos < ent.fin) ent.byte_() else 0   // pasado el fin se rellena con ceros
            bufferBits = bufferBits or (b.toLong() shl cuentaBits)
            cuentaBits += 8
        }
    }

    private fun poner(b: Int) {
        anillo[ind] = b.toByte(); ind++; if (ind == tam) ind = 0; salida++
    }

    /** consulta la tabla con los 15 bits siguientes: la entrada tiene el simbolo y los bits a consumir, que se quitan del buffer */
    private fun simbolo(tab: IntArray): Int {
        if (cuentaBits < MAX_BITS) llenar()                 // pasado el fin entran ceros; una entrada vacia es un fallo
        val idx = (bufferBits and MASCARA).toInt()
        val e = tab[idx]
        if (e == 0) { fallo("el ZIP está dañado"); return 0 }
        val nbits = e and 0xF
        bufferBits = bufferBits ushr nbits; cuentaBits -= nbits
        return e ushr 4
    }

    private fun tablasDeLargos() {
        // the fixed tables are shared by every instance and must never be rebuilt in place, so a
        // dynamic block after a fixed one gets its own arrays.
        if (tabLit === TAB_LIT_FIJA) { tabLit = IntArray(1 shl MAX_BITS); tabDist = IntArray(1 shl MAX_BITS) }
        construir(largosLit, 288, tabLit); construir(largosDist, 32, tabDist)
    }
    private fun tablasFijas() { tabLit = TAB_LIT_FIJA; tabDist = TAB_DIST_FIJA }

    // === PAUSAR / VOLVER ===

    override fun guardarEn(out: DataOutputStream) {
        // ent.pos is already past the bytes held in bufferBits, so both are saved to resume at the
        // same bit.
        out.writeLong(salida); out.writeLong(ent.pos)
        out.writeLong(bufferBits); out.writeInt(cuentaBits)
        out.writeByte(fase); out.writeBoolean(ultimo); out.writeInt(queda)
        out.writeBoolean(fijo)
        // only dynamic tables need their lengths stored. The cl table is used only inside
        // leerTablas, which finishes before fase 2.
        if (fase == 2) {
            if (!fijo) { out.write(largosLit); out.write(largosDist) }
        }
    }

    override fun volverDe(inp: DataInputStream) {
        salida = inp.readLong(); val base = inp.readLong()
        bufferBits = inp.readLong(); cuentaBits = inp.readInt()
        fase = inp.readByte().toInt(); ultimo = inp.readBoolean(); queda = inp.readInt()
        fijo = inp.readBoolean()
        // ind and salida always advance together and ind wraps at tam, so this matches. ponerAtras
        // uses the same pos % tam slot to refill the ring.
        ind = (salida % tam).toInt()                 // la posicion en el anillo se deduce de la salida
        ent.ir(base)
        if (fase == 2) {
            if (fijo) tablasFijas() else { inp.readFully(largosLit); inp.readFully(largosDist); tablasDeLargos() }
        }
    }
}
