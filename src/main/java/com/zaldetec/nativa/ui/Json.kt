/*
 * Converts between JSON text and plain Kotlin values. leer moves one cursor through the text in
 * Lector and builds nested LinkedHashMap, ArrayList, String, Double, Boolean and null values, and
 * escribir turns such a tree back into compact text. valor and texto share the index i, so each
 * call leaves i just past what it consumed.
 */
package com.zaldetec.nativa.ui

/** Mini-lector/escritor JSON sin dependencias (obj/arr/str/num/bool/null en árbol de Map/List). */
object Json {
    fun leer(s: String): Any? = Lector(s).valor()

    fun escribir(o: Any?): String = buildString { escribir(o, this) }

    class Lector(val t: String) {
        var i = 0
        /**
         * Skips every character at or below the space code, so control characters count as
         * whitespace too.
         */
        fun espacios() { while (i < t.length && t[i] <= ' ') i++ }
        fun valor(): Any? {
            espacios()
            return when (t[i]) {
                '{' -> { i++; val m = LinkedHashMap<String, Any?>(); espacios()
                    if (t[i] == '}') { i++; m } else {
                        // After the key, the single i++ steps over the colon, and t[i++] consumes
                        // the separator: a comma loops and a closing brace ends.
                        do { espacios(); val k = texto(); espacios(); i++; m[k] = valor(); espacios() } while (t[i++] != '}'); m } }
                '[' -> { i++; val l = ArrayList<Any?>(); espacios()
                    if (t[i] == ']') { i++; l } else { do { l.add(valor()); espacios() } while (t[i++] != ']'); l } }
                '"' -> texto()
                't' -> { i += 4; true }
                'f' -> { i += 5; false }
                'n' -> { i += 4; null }
                else -> { val a = i; while (i < t.length && (t[i].isDigit() || "+-.eE".contains(t[i]))) i++
                    t.substring(a, i).toDouble() }
            }
        }
        fun texto(): String {
            i++
            val a = i
            // With no backslash before the closing quote, the text comes back as one substring and
            // no builder is used.
            while (t[i] != '"' && t[i] != '\\') i++
            if (t[i] == '"') { i++; return t.substring(a, i - 1) }
            val sb = StringBuilder().append(t, a, i)
            while (true) {
                val c = t[i++]
                if (c == '"') break
                if (c != '\\') { sb.append(c); continue }
                when (val e = t[i++]) {
                    '"', '\\', '/' -> sb.append(e)
                    'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                    'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                    'u' -> { sb.append(t.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> sb.append(e)
                }
            }
            return sb.toString()
        }
    }

    private fun escribir(o: Any?, sb: StringBuilder) {
        @Suppress("UNCHECKED_CAST")
        when (o) {
            null -> sb.append("null")
            is String -> { sb.append('"'); for (c in o) when (c) {
                '"' -> sb.append("\\\""); '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c) }; sb.append('"') }
            is Boolean -> sb.append(o)
            is Number -> sb.append(MotorPaco.jsNum(o.toDouble()))
            is Map<*, *> -> { sb.append('{'); var p = true
                // Keys of any type are written through toString as JSON strings, so key 1 becomes
                // "1".
                for ((k, v) in o) { if (!p) sb.append(','); escribir(k.toString(), sb); sb.append(':'); escribir(v, sb); p = false }
                sb.append('}') }
            is List<*> -> { sb.append('['); o.forEachIndexed { n, v -> if (n > 0) sb.append(','); escribir(v, sb) }; sb.append(']') }
            else -> escribir(o.toString(), sb)
        }
    }
}
