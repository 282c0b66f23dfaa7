/*
 * Decodes a bencoded .torrent byte array into a DatosTorrent with the SHA-1 infohash, name,
 * trackers and files, or returns null if any step throws. leer drives a Lector, which walks the
 * bytes recursively with one shared cursor. While reading the top-level dictionary, the Lector
 * records the raw byte range of the first "info" value, so leer hashes exactly those bytes rather
 * than a re-encoding.
 */
package com.zaldetec.nativa.motor

import java.security.MessageDigest

object LeerTorrent {

    /** Decodifica un .torrent (bytes) y extrae nombre, infohash, trackers y archivos. */
    fun leer(bytes: ByteArray): DatosTorrent? = try {
        val lector = Lector(bytes)
        // Both casts throw if the root or its "info" entry is not a dictionary, and the catch then
        // returns null.
        val raiz = lector.valor() as Map<*, *>
        val info = raiz["info"] as Map<*, *>

        // Each byte becomes two lowercase hex digits, so the 20-byte digest gives 40 characters.
        val infohash = MessageDigest.getInstance("SHA-1")
            .digest(bytes.copyOfRange(lector.infoDesde, lector.infoHasta))
            .joinToString("") { "%02x".format(it) }

        // Values that are not byte strings turn into "", which the tracker filter drops.
        fun txt(o: Any?): String = ((o as? ByteArray)?.toString(Charsets.UTF_8)) ?: ""

        // "announce" goes first, then every tier in order; the set removes duplicates and keeps
        // the first occurrence.
        val trackers = buildList {
            raiz["announce"]?.let { add(txt(it)) }
            (raiz["announce-list"] as? List<*>)?.forEach { tier ->
                (tier as? List<*>)?.forEach { add(txt(it)) }
            }
        }.filter { it.isNotEmpty() }.toMutableSet().toList()

        val nombre = txt(info["name"])
        // Each path is joined under the name: name "a" with path ["b","c.txt"] gives "a/b/c.txt".
        // Entries without a path list are skipped, and a missing length becomes 0.
        val archivos = (info["files"] as? List<*>)?.mapNotNull { a ->
            (a as? Map<*, *>)?.let { f ->
                val partes = f["path"] as? List<*> ?: return@mapNotNull null
                val nombreArch = "$nombre/" + partes.joinToString("/") { txt(it) }
                nombreArch to ((f["length"] as? Long) ?: 0L)
            }
        } ?: listOf(nombre to ((info["length"] as? Long) ?: 0L))

        DatosTorrent(infohash, nombre, trackers, archivos)
    } catch (e: Exception) {
        null
    }

    /** Lector de bencoding con detección de la zona "info" (para el hash). */
    class Lector(val b: ByteArray) {
        /**
         * After each valor call, this cursor sits just past the value that call read.
         */
        var i = 0
        var infoDesde = -1
        var infoHasta = -1

        /**
         * The root is level 0; nesting deeper than HONDO makes check throw.
         */
        fun valor(nivel: Int = 0): Any? {
            check(nivel <= HONDO) { "demasiados niveles" }
            return when (b[i].toInt().toChar()) {
                'i' -> { // entero
                    // For "i42e", the text between 'i' and 'e' is "42", which gives 42L.
                    val fin = indice('e', i)
                    val n = String(b, i + 1, fin - i - 1, Charsets.UTF_8).toLong()
                    i = fin + 1; n
                }
                'l' -> { // lista
                    i++
                    val lista = mutableListOf<Any?>()
                    while (b[i].toInt().toChar() != 'e') lista.add(valor(nivel + 1))
                    i++; lista
                }
                'd' -> { // diccionario
                    i++
                    val m = mutableMapOf<String, Any?>()
                    while (b[i].toInt().toChar() != 'e') {
                        // A non-string key throws on the cast; a repeated key overwrites the
                        // earlier value.
                        val clave = (valor(nivel + 1) as ByteArray).toString(Charsets.UTF_8)
                        // The start is taken after the key is read, so the range covers only the
                        // raw bytes of the value; only the first top-level "info" key counts.
                        val desde = i
                        m[clave] = valor(nivel + 1)
                        if (nivel == 0 && clave == "info" && infoDesde < 0) { infoDesde = desde; infoHasta = i }
                    }
                    i++; m
                }
                in '0'..'9' -> { // cadena de bytes
                    // For "4:spam", largo is 4, the bytes are "spam" and i advances by 6.
                    val fin = indice(':', i)
                    val largo = String(b, i, fin - i, Charsets.UTF_8).toInt()
                    val bytes = b.copyOfRange(fin + 1, fin + 1 + largo)
                    i = fin + 1 + largo; bytes
                }
                else -> error("no es un .torrent")
            }
        }

        /**
         * If c never appears, the scan runs off the array and throws.
         */
        private fun indice(c: Char, desde: Int): Int {
            var j = desde
            while (b[j].toInt().toChar() != c) j++
            return j
        }
    }

    /** Profundidad máxima de anidamiento permitida. */
    private const val HONDO = 64
}
