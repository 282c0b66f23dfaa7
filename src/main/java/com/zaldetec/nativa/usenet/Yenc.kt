package com.zaldetec.nativa.usenet

import java.util.Arrays
import java.util.zip.CRC32

/**
 * Descodificador de yEnc — el empaquetado binario con el que Usenet mete un
 * archivo en un artículo de texto, como éste:
 *
 *   =ybegin part=3 line=128 size=716800000 name=peli.mkv
 *   =ypart begin=250001 end=375000
 *   …líneas de texto de 128 columnas con los bytes ya codificados…
 *   =yend size=125000 part=3 pcrc32=1A2B3C4D
 *
 * Cada bloque da un trozo del archivo original: el `ypart` trae en qué byte de
 * él cae.
 *
 * La codificación es de un solo golpe por byte: se le suma 42 y, si ese byte
 * cae en un carácter "especial", se le escapa con `=` y se le suman 64 más.
 *
 * Todo sobre arrays de bytes y posiciones, sin subcadenas: un artículo puede
 * pesar megas y no queremos copiarlo de más.
 */
object Yenc {

    /** Datos de cabecera y cola de un artículo. */
    class Info(
        val nombre: String,   // `name=` de la cabecera
        val tamano: Long,     // `size=` de la cabecera (tamaño del ARCHIVO entero)
        val parte: Int,       // `part=` (1 si el bloque va sin partir)
        val total: Int,       // `total=`
        val begin: Long,      // en qué byte del archivo empieza este bloque (desde 0)
        val end: Long,        // hasta qué byte (exclusivo)
    )

    /** Decodificado: los bytes del bloque y sus datos de cabecera. */
    class Articulo(val datos: ByteArray, val info: Info)

    /**
     * Decodificar un artículo de un array de bytes. Si la cola trae `pcrc32`
     * (o `crc32` en un bloque sin partir), lo comprobamos y, si no cuadra,
     * error: así un trozo llegado a medias o corrompido no se cuela bueno.
     */
    fun descodificar(buf: ByteArray, n: Int = buf.size, verificar: Boolean = true): Articulo {
        val a = buscar(buf, n, YBEGIN, 0)
        if (a < 0) throw ErrorUsenet("el artículo no es yEnc")
        val finY = finDeLinea(buf, n, a)
        var at = atributos(buf, a + YBEGIN.size, finY)
        val atCab = HashMap<String, String>(at)

        var p = finY + 1                                   // tras la línea ybegin
        if (p + YPART.size <= n && (0 until YPART.size).all { buf[p + it] == YPART[it] }) {
            val finPart = finDeLinea(buf, n, p)
            at = atributos(buf, p + YPART.size, finPart)
            // Values from `=ypart` override those of the same key from `=ybegin`.
            atCab.putAll(at)
            p = finPart + 1                                // tras la línea ypart
        }

        // El bloque va hasta el último `=yend` del artículo.
        val cola = buscarAtras(buf, n, YEND)
        /**
         * `cola` is the newline before `=yend`. With no data lines it equals p - 1, the newline
         * that ends the header. Anything earlier means `=yend` is missing or comes before the
         * data.
         */
        if (cola < p - 1) throw ErrorUsenet("el artículo yEnc está cortado")
        /**
         * The data range ends at the `=` of `=yend`. The newline it includes is skipped during
         * decoding.
         */
        val finDatos = cola + 1
        val atCola = atributos(buf, cola + YEND.size, finDeLinea(buf, n, finDatos))

        val dest = ByteArray(maxOf(0, finDatos - p))
        val escritos = decodificarDatos(buf, p, finDatos, dest)
        /**
         * Escapes and line breaks make the output shorter than the input, so `dest` is oversized
         * and is trimmed only when needed.
         */
        val datos = if (escritos == dest.size) dest else Arrays.copyOf(dest, escritos)

        if (verificar) {
            // En multiparte viaja el `pcrc32` de ESTE bloque; sin partir, el
            // `crc32` del archivo entero (= el de este único bloque). Si vinieran
            // ambos, `pcrc32` manda.
            val esperado = atCola["pcrc32"]
                ?: if (!atCab.containsKey("begin")) atCola["crc32"] else null
            if (esperado != null) {
                val real = CRC32().apply { update(datos) }.value
                // A malformed hex value parses to null and counts as a mismatch.
                if (esperado.toLongOrNull(16) != real) {
                    throw ErrorUsenet("el artículo llega dañado (CRC)")
                }
            }
        }

        val tam = atCab["size"]?.toLongOrNull() ?: datos.size.toLong()
        /**
         * For `begin=250001 end=375000` this gives begin 250000 and end 375000, which is 125000
         * bytes. The inclusive 1-based end equals the exclusive 0-based end.
         */
        val begin = atCab["begin"]?.toLongOrNull()?.minus(1) ?: 0L   // 1-based → 0-based
        val end = atCab["end"]?.toLongOrNull() ?: (begin + datos.size)
        /**
         * If the declared range disagrees with the decoded length, the data wins.
         */
        val end2 = if (end - begin != datos.size.toLong()) begin + datos.size else end
        return Articulo(
            datos,
            Info(
                nombre = atCab["name"] ?: "",
                tamano = tam,
                parte = atCab["part"]?.toIntOrNull() ?: 1,
                total = atCab["total"]?.toIntOrNull() ?: 1,
                begin = begin,
                end = end2,
            ),
        )
    }

    /** Deshacer la codificación yEnc. Devuelve cuántos bytes dejó. */
    fun decodificarDatos(buf: ByteArray, desde: Int, hasta: Int, dest: ByteArray): Int {
        var r = desde
        var w = 0
        // El `..` que abre una línea de datos se come un punto (dot-stuffing).
        var primero = true
        while (r < hasta) {
            val c = buf[r].toInt()
            // Los saltos de línea no llevan dato: se saltan y abren línea nueva.
            if (c == 10 || c == 13) { r++; primero = true; continue }
            if (c == 61) {                                   // = : byte escapado
                // This is (byte - 106) mod 256. An `=` at the very end of the range writes
                // nothing.
                if (r + 1 < hasta) dest[w++] = ((buf[r + 1] - 42 - 64) and 0xff).toByte()
                r += 2
            } else {
                // Dot-stuffing NNTP: al abrir una línea, un `..` sobra uno. Un `.`
                // suelto no escapado sí es valor válido. Solo cuenta de entrada.
                if (primero && c == 46 && r + 1 < hasta && buf[r + 1].toInt() == 46) r++
                dest[w++] = ((c - 42) and 0xff).toByte()
                r++
            }
            primero = false
        }
        return w
    }

    // ── marcas y rebusque ──

    private val YBEGIN = "=ybegin ".toByteArray()
    private val YPART = "=ypart ".toByteArray()
    /**
     * The leading newline means only `=yend` at the start of a line matches, so the returned index
     * is that newline.
     */
    private val YEND = "\n=yend ".toByteArray()

    /**
     * Leer las parejas `clave=valor` de una línea. `name=` coge el resto de la
     * línea, con sus espacios y todo; las demás claves se separan por espacios.
     */
    private fun atributos(buf: ByteArray, desde: Int, hasta: Int): Map<String, String> {
        // Latin-1 maps each byte to one char, so the bytes round-trip losslessly.
        val d = String(buf, desde, hasta - desde, Charsets.ISO_8859_1).trimEnd('\r')
        val m = HashMap<String, String>()
        val iName = d.indexOf(" name=")
        val resto = if (iName >= 0) d.substring(0, iName) else d
        if (iName >= 0) {
            // La línea se leyó como latín-1; el nombre se reinterpreta como UTF-8.
            m["name"] = d.substring(iName + 6).trim().toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
        }
        for (tok in resto.split(' ')) {
            val eq = tok.indexOf('=')
            // Tokens without `=`, or with an empty key, are ignored. A repeated key keeps its last
            // value.
            if (eq > 0) m[tok.substring(0, eq)] = tok.substring(eq + 1)
        }
        return m
    }

    /** Dónde empieza `marca` en buf[desde..n). -1 si no está. */
    private fun buscar(buf: ByteArray, n: Int, marca: ByteArray, desde: Int): Int {
        // Stopping at n - marca.size keeps buf[i + k] below n.
        val hasta = n - marca.size
        var i = desde
        while (i <= hasta) {
            if (buf[i] == marca[0]) {
                var k = 1
                while (k < marca.size && buf[i + k] == marca[k]) k++
                if (k == marca.size) return i
            }
            i++
        }
        return -1
    }

    /** La última vez que aparece `marca` en buf[0..n). -1 si no está. */
    private fun buscarAtras(buf: ByteArray, n: Int, marca: ByteArray): Int {
        var i = n - marca.size
        while (i >= 0) {
            if (buf[i] == marca[0]) {
                var k = 1
                while (k < marca.size && buf[i + k] == marca[k]) k++
                if (k == marca.size) return i
            }
            i--
        }
        return -1
    }

    /** Dónde cae el salto de línea que cierra la línea que empieza en `desde`. */
    private fun finDeLinea(buf: ByteArray, n: Int, desde: Int): Int {
        var i = desde
        while (i < n && buf[i] != 10.toByte()) i++
        return i
    }
}
