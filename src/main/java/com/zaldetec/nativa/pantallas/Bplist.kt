package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream

/**
 * Lectura y escritura de `.plist` en el formato "binary plist 00". Cubre
 * entero, real, fecha, bool, string, data, uid, array y dict; cualquier otro
 * tipo se lee como `null`.
 */
internal object Bplist {

    /** Plist binario malformado o fuera de los límites aceptados. */
    class Malo(mensaje: String) : Exception(mensaje)

    /// Un diccionario con claves de texto.
    typealias Dicc = Map<String, Any?>

    /**
     * Descomponer los bytes a un diccionario. Cualquier cosa que no encaje con
     * el formato (bytes nulos, vacíos, rotos o una raíz que no es dict) deja el
     * diccionario vacío.
     */
    fun dicc(bs: ByteArray?): Dicc = try {
        /**
         * An empty or null input never reaches `leer`, and a root that is not a dict becomes null
         * here, so both end up as the empty map.
         */
        if (bs == null || bs.size == 0) null
        else (leer(bs) as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
    } catch (e: Exception) {
        // Every failure, `Malo` included, is swallowed here, so callers cannot tell broken bytes
        // from an empty dict.
        null
    } ?: emptyMap()

    // ── ESCRITOR ────────────────────────────────────────────────────────────

    // Límite de nodos que acepta `leer`.
    private const val MAX_NODOS = 100_000

    /// Entero con el marcador más corto en que cabe: 1, 2, 4 u 8 bytes.
    private fun entero(stream: ByteArrayOutputStream, l: Long) {
        // Negative values fail every `0 <= l` test and always take the 8-byte form, because the
        // shorter forms are read back as unsigned.
        if (0 <= l && l < 1 shl 8) {
            stream.write(0x10); stream.write(l.toInt())
        } else if (0 <= l && l < 1 shl 16) {
            stream.write(0x11); stream.write((l ushr 8).toInt()); stream.write(l.toInt())
        } else if (0 <= l && l < 1L shl 32) {
            stream.write(0x12)
            for (i in 24 downTo 0 step 8) stream.write((l ushr i).toInt())
        } else {
            stream.write(0x13)
            for (i in 56 downTo 0 step 8) stream.write((l ushr i).toInt())
        }
    }

    /// Meter los nodos en preorden. Cada objeto compuesto nombra a sus hijos por
    /// posición en esta misma lista (un dict: primero las claves, luego los valores).
    private fun aplanar(
        uno: ArrayList<Any?>, des: ArrayList<IntArray>, o: Any?,
    ): Int {
        val ind = uno.size
        uno.add(o)
        des.add(IntArray(0))
        if (o is Map<*, *>) {
            val refs = ArrayList<Int>()
            for (k in o.keys) refs.add(aplanar(uno, des, k.toString()))
            val vs = ArrayList<Int>()
            for (v in o.values) vs.add(aplanar(uno, des, v))
            // All key references go first, then all value references, so a dict of n pairs has 2n
            // children while its header says n.
            des[ind] = (refs + vs).toIntArray()
        } else if (o is List<*>) {
            val refs = ArrayList<Int>()
            for (v in o) refs.add(aplanar(uno, des, v))
            des[ind] = refs.toIntArray()
        }
        return ind
    }

    /// Cabecera de un objeto: su tipo y un largo como mucho de 15, si cabe, que si
    /// no va en bytes enteros detrás.
    private fun escribirCabecera(
        stream: ByteArrayOutputStream, tipo: Int, n: Int,
    ) {
        // 0xF in the low nibble marks an extended length. For example, a 20-byte string becomes
        // 0x5F followed by 0x10 0x14.
        if (n < 15) stream.write(tipo or n)
        else {
            stream.write(tipo or 0xF); entero(stream, n.toLong())
        }
    }

    /// Escribir una referencia a objeto en tantos bytes como el tamaño de referencia.
    private fun escribirRef(
        tamanoRef: Int, stream: ByteArrayOutputStream, valor: Int,
    ) {
        for (b in tamanoRef - 1 downTo 0) stream.write(valor ushr (b * 8))
    }

    /// Serializar `o` a binary plist 00 (un objeto y sus hijos, intercalados).
    /// `o` es un `Map`, una `java.util.List`, un binario, un escalar o `null`.
    fun escribir(o: Any?): ByteArray {
        // Los nodos en preorden y, por cada uno, los índices de sus hijos.
        val uno = ArrayList<Any?>(); val des = ArrayList<IntArray>()
        aplanar(uno, des, o)
        // With fewer than 256 objects every index fits in one byte; below 65,536 two bytes are
        // used, and four otherwise.
        val tamanoRef = if (uno.size < 256) 1 else if (uno.size < 65536) 2 else 4
        val stream = ByteArrayOutputStream()
        stream.write("bplist00".toByteArray())
        val offsets = LongArray(uno.size)
        for (i in uno.indices) {
            val uno = uno[i]
            // Offsets are recorded in the same order as `uno`, so entry i of the table matches
            // reference i.
            offsets[i] = stream.size().toLong()
            when {
                uno == null -> stream.write(0x00)
                uno is Boolean -> stream.write(if (uno) 0x09 else 0x08)
                uno is Int || uno is Long || uno is Short || uno is Byte ->
                    entero(stream, (uno as Number).toLong())
                // Reales, siempre como doble de 8 bytes.
                uno is Float || uno is Double -> {
                    stream.write(0x23)
                    val bits = java.lang.Double.doubleToLongBits((uno as Number).toDouble())
                    for (i in 56 downTo 0 step 8) stream.write((bits ushr i).toInt())
                }
                uno is ByteArray -> {
                    escribirCabecera(stream, 0x40, uno.size); stream.write(uno)
                }
                uno is String -> {
                    // Non-ASCII text goes out as UTF-16BE, and its header length counts UTF-16
                    // units, so "ñ" is length 1 and takes 2 bytes.
                    val solo = uno.all { it.code < 0x80 }
                    if (solo) {
                        escribirCabecera(stream, 0x50, uno.length)
                        stream.write(uno.toByteArray(Charsets.US_ASCII))
                    } else {
                        escribirCabecera(stream, 0x60, uno.length)
                        stream.write(uno.toByteArray(Charsets.UTF_16BE))
                    }
                }
                uno is Map<*, *> -> {
                    escribirCabecera(stream, 0xD0, uno.size)
                    for (r in des[i]) escribirRef(tamanoRef, stream, r)
                }
                uno is List<*> -> {
                    escribirCabecera(stream, 0xA0, uno.size)
                    for (r in des[i]) escribirRef(tamanoRef, stream, r)
                }
                // Cualquier otro valor se lleva como texto.
                else -> {
                    val t = uno.toString()
                    escribirCabecera(stream, 0x50, t.length)
                    stream.write(t.toByteArray(Charsets.US_ASCII))
                }
            }
        }
        // La tabla de desplazamientos.
        val offsetTabla = stream.size().toLong()
        // Every object starts before the table, so a width that holds `offsetTabla` holds every
        // offset. A 300-byte body needs 2 bytes.
        val tamanoOffset =
            if (offsetTabla < 256) 1
            else if (offsetTabla < 65536) 2
            else 4
        for (o in offsets) for (b in tamanoOffset - 1 downTo 0) stream.write((o ushr (b * 8)).toInt())
        // El tráiler de 32 bytes, empaquetado, que es lo último del documento.
        stream.write(ByteArray(6)) // Seis bytes sin uso.
        stream.write(tamanoOffset); stream.write(tamanoRef)
        // The root is always index 0, because `aplanar` adds `o` before any of its children.
        for (n in listOf(uno.size.toLong(), 0L, offsetTabla)) // Objetos, raíz 0, desplazamiento de la tabla.
            for (i in 56 downTo 0 step 8) stream.write((n ushr i).toInt())
        return stream.toByteArray()
    }

    /// Leer un entero big-endian sin signo de `cuantos` bytes.
    private fun num(
        bs: ByteArray, desde: Int, cuantos: Int,
    ): Long {
        var r = 0L
        for (i in 0 until cuantos) r = (r shl 8) or (bs[desde + i].toLong() and 0xFF)
        return r
    }

    /**
     * Leer el binary plist. Tira `Malo` si los bytes no son un plist binario
     * válido o superan los límites de tamaño y profundidad.
     */
    @kotlin.Throws(Malo::class)
    fun leer(bs: ByteArray): Any? {
        // 40 bytes is the 8-byte header plus the 32-byte trailer, the smallest size worth parsing.
        if (bs.size < 40 || String(bs, 0, 8, Charsets.US_ASCII) != "bplist00")
            throw Malo("no es un plist binario")
        // El tráiler de 32 bytes al final.
        val offset0 = bs.size - 32
        val tamanoOffset = bs[offset0 + 6].toInt() and 0xFF
        if (!(1 <= tamanoOffset && tamanoOffset < 9)) throw Malo("plist roto")
        val tamanoRef = bs[offset0 + 7].toInt() and 0xFF
        if (!(1 <= tamanoRef && tamanoRef < 9)) throw Malo("plist roto")
        val numObjetos = num(bs, offset0 + 8, 8).toInt()
        if (numObjetos <= 0 || numObjetos > 1_000_000) throw Malo("plist roto")
        val topObject = num(bs, offset0 + 16, 8).toInt()
        val inicioTabla = num(bs, offset0 + 24, 8).toInt()
        // La tabla de offsets no puede entrar en el tráiler.
        if (inicioTabla + numObjetos.toLong() * tamanoOffset > bs.size - 32) throw Malo("plist roto")
        fun leerDesp(indice: Int): Int {
            if (indice < 0 || indice >= numObjetos) throw Malo("referencia rota")
            return num(bs, inicioTabla + indice * tamanoOffset, tamanoOffset).toInt()
        }

        // Nodos leídos en total, para el límite de tamaño.
        var nodos = 0

        fun leerObjeto(indice: Int, profundidad: Int): Any? {
            // Límites contra plists demasiado hondos o grandes.
            if (profundidad > 64) throw Malo("demasiado hondo")
            // The count goes up on every visit, so one object referenced many times counts once
            // per reference.
            nodos += 1
            if (nodos > MAX_NODOS) throw Malo("plist demasiado grande")
            var i = leerDesp(indice)
            var byt = bs[i].toInt() and 0xFF
            var tipo = byt and 0xF0; var largo = byt and 0x0F; i += 1
            if (tipo in setOf(0x40, 0x50, 0x60, 0xA0, 0xD0) && largo == 0xF) { // Largo extendido
                // The byte after the marker is an integer marker whose low nibble is log2 of the
                // byte count. For example, 0x11 means a 2-byte length follows.
                val longitud = 1 shl (bs[i].toInt() and 0xF)
                i += 1; largo = num(bs, i, longitud).toInt(); i += longitud
            }
            // Only arrays and dicts check their bounds ahead of time, because they recurse; other
            // types rely on the `IndexOutOfBoundsException` caught at the end of `leer`.
            if (largo < 0 || (tipo == 0xA0 && i + largo.toLong() * tamanoRef > bs.size) ||
                (tipo == 0xD0 && i + largo.toLong() * tamanoRef * 2 > bs.size)) {
                throw Malo("plist cortado")
            }
            when (tipo) {
                0x00 -> when (byt) {
                    0x08 -> return false
                    0x09 -> return true
                    else -> return null // null u otro marcador
                }
                0x10 -> { // Entero: de 8 bytes en adelante, solo los 8 últimos
                    val n = 1 shl largo
                    // For example, largo 4 gives 16 bytes, and only bytes i+8 to i+15 are read.
                    return if (n >= 8) num(bs, i + n - 8, 8) else num(bs, i, n)
                }
                0x20 -> when (1 shl largo) { // Punto flotante
                    4 -> return java.lang.Float.intBitsToFloat(num(bs, i, 4).toInt()).toDouble()
                    else -> return java.lang.Double.longBitsToDouble(num(bs, i, 8))
                }
                0x30 -> return java.lang.Double.longBitsToDouble(num(bs, i, 8)) // Fecha
                0x40 -> return bs.copyOfRange(i, i + largo) // Data bytes
                0x50 -> return String(bs, i, largo, Charsets.US_ASCII) // String ascii
                0x60 -> return String(bs, i, largo * 2, Charsets.UTF_16BE) // String UTF-16BE
                // The low nibble is the byte count minus one, so 0x80 is a 1-byte UID.
                0x80 -> return num(bs, i, largo + 1) // UID
                0xA0 -> { // Array
                    val zufaelligeLeere = ArrayList<Any?>()
                    for (n in 0 until largo)
                        zufaelligeLeere.add(leerObjeto(num(bs, i + n * tamanoRef, tamanoRef).toInt(), profundidad + 1))
                    return zufaelligeLeere
                }
                0xD0 -> { // Dict
                    val zufaelligeLeere = LinkedHashMap<String, Any?>()
                    for (n in 0 until largo) {
                        // A key that reads as null is dropped together with its value.
                        val clave = leerObjeto(num(bs, i + n * tamanoRef, tamanoRef).toInt(), profundidad + 1)?.toString() ?: continue
                        zufaelligeLeere[clave] = leerObjeto(num(bs, i + (largo + n) * tamanoRef, tamanoRef).toInt(), profundidad + 1)
                    }
                    return zufaelligeLeere
                }
                // Cualquier otro tipo se lee como null en vez de tirar el plist entero.
                else -> return null
            }
        }

        try {
            return leerObjeto(topObject, 0)
        } catch (e: IndexOutOfBoundsException) {
            // Un objeto que se sale de los bytes: el plist está cortado.
            throw Malo("plist cortado")
        }
    }
}
