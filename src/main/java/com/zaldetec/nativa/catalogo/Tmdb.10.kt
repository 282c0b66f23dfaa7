package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.RecorteFichas
import java.io.File
import java.io.Writer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.json.JSONTokener

object Tmdb {

    val fichas = Fichas()

    /**
     * Caché de las fichas TMDB. Las fichas llegan como texto crudo y solo se parsean
     * cuando alguien las lee.
     */
    class Fichas {
        /** Fichas ya parseadas. */
        private val leidas = ConcurrentHashMap<String, JSONObject>()

        /** Texto de las fichas aún sin parsear. */
        private val crudas = ConcurrentHashMap<String, String>()

        /** Último uso de cada ficha, en segundos desde epoch, por raíz de clave. */
        val usos = ConcurrentHashMap<String, Long>()

        // usar may run on any thread while the writer reads and clears this flag.
        @Volatile
        var usosCambiados = false

        /** Longitud del texto serializado de cada ficha. */
        private val tamanos = ConcurrentHashMap<String, Int>()

        /** Fondo, título y año de cada ficha, guardados aparte para no tener que parsearla otra vez. */
        private val fondosSabidos = ConcurrentHashMap<String, Triple<String, String, String>>()

        fun leerUsos(file: File) {
            if (!file.exists()) return
            file.forEachLine { linea ->
                val (clave, cuando) = RecorteFichas.deLinea(linea) ?: return@forEachLine
                // Repeated keys keep the latest time.
                usos.merge(clave, cuando) { a, b -> maxOf(a, b) }
            }
        }

        /** Marca cambio solo si la clave es nueva o su último uso tiene al menos un minuto. */
        private fun usar(clave: String) {
            val raiz = RecorteFichas.raiz(clave) ?: return
            val ahora = System.currentTimeMillis() / 1000
            val antes = usos.put(raiz, ahora)
            // Uses at 1000 s and 1030 s update the time without flagging a change; a use at 1060 s
            // flags it.
            if (antes == null || ahora - antes >= 60) usosCambiados = true
        }

        /** El año de la ficha, sacado de la caché de fondos. */
        fun anoDe(clave: String): String = sabidoDe(clave)?.third.orEmpty()

        /** Marca de tiempo de la ficha: "_cuando" o "cuando" si es positiva, o la que lleve el texto crudo. */
        fun cuandoDe(clave: String): Long? {
            leidas[clave]?.let { ficha ->
                val cuando = ficha.optLong("_cuando").takeIf { it > 0 }
                    ?: ficha.optLong("cuando").takeIf { it > 0 }
                if (cuando != null) return cuando
            }
            return crudas[clave]?.let { RecorteFichas.cuandoEnTexto(it) }
        }

        /** Fondo, título y año de una ficha; si es cruda se parsea sin guardarla en leidas. */
        private fun sabidoDe(clave: String): Triple<String, String, String>? {
            fondosSabidos[clave]?.let { return it }
            val ficha = leidas[clave] ?: crudas[clave]?.let {
                runCatching { JSONObject(it) }.getOrNull()
            } ?: return null
            val fecha = ficha.optString("release_date").ifEmpty { ficha.optString("first_air_date") }
            // "2019-05-01" gives "2019"; a missing or malformed date gives "".
            val ano = fecha.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
                ?: ""
            val fondo = ficha.optString("backdrop_path")
            // The result is cached even without a backdrop, so fondoDe can return null again
            // without parsing.
            return Triple(fondo, ficha.optString("title").ifEmpty { ficha.optString("name") }, ano)
                .also { fondosSabidos[clave] = it }
        }

        /** El fondo y el título con año; null si la ficha no tiene fondo. */
        fun fondoDe(clave: String): Pair<String, String>? {
            val (fondo, titulo, ano) = sabidoDe(clave) ?: return null
            val etiqueta = titulo.conAno(ano)
            return (fondo to etiqueta).takeIf { fondo.isNotEmpty() }
        }

        /** Parsea la cruda la primera vez que se pide y la pasa a leidas. */
        private fun leer(clave: String): JSONObject? {
            leidas[clave]?.let { return it }
            // The ficha may have moved to leidas after the first read, so leidas is checked again.
            val cruda = crudas[clave] ?: return leidas[clave]
            val ficha = runCatching { JSONObject(cruda) }.getOrNull()
            if (ficha == null) {
                // Texto inválido: se descarta
                crudas.remove(clave, cruda)
                return null
            }
            SinopsisLimpia.enJson(ficha, titulosDeSerie(clave))
            // If another thread already stored a parsed ficha, that one is returned and this parse
            // is dropped.
            val ganadora = leidas.putIfAbsent(clave, ficha) ?: ficha
            // The two-argument remove leaves a newer text from ponerCrudas in place.
            crudas.remove(clave, cruda) // solo si nadie la ha cambiado entretanto
            return ganadora
        }

        /** Títulos de la serie a la que pertenece una clave de temporada. */
        fun titulosDeSerie(clave: String): List<String> {
            // "tv/1399/season/2" gives "1399", so the series ficha is read from "tv/1399".
            val serie = SERIE_DE.find(clave)?.groupValues?.get(1) ?: return emptyList()
            return SinopsisLimpia.titulos(leer("tv/$serie"))
        }

        fun ponerCrudas(fichas: Map<String, String>) {
            // Keys that are already parsed keep their parsed ficha, so each key lives in only one
            // of the two maps.
            for ((clave, ficha) in fichas) if (!leidas.containsKey(clave)) crudas[clave] = ficha
        }

        /** Parsea la ficha sin guardarla en leidas. */
        fun deUnaVez(clave: String): JSONObject? {
            val ficha = leidas[clave] ?: crudas[clave]?.let { runCatching { JSONObject(it) }.getOrNull() }
            return ficha?.also { usar(clave) }
        }

        fun get(clave: String): JSONObject? = leer(clave)?.also { usar(clave) }

        fun getKeys(): Set<String> = leidas.keys + crudas.keys

        /** Lee antes todas las crudas para que salgan entre las entradas. */
        fun getEntries(): Set<Map.Entry<String, JSONObject>> = crudas.keys.toList().forEach(::leer).let { leidas.entries }

        fun set(clave: String, ficha: JSONObject) {
            // Titles are applied before storing, and the cached size and backdrop are dropped so
            // they are recomputed.
            SinopsisLimpia.enJson(ficha, titulosDeSerie(clave))
            crudas.remove(clave)
            leidas[clave] = ficha
            tamanos.remove(clave)
            fondosSabidos.remove(clave)
            usar(clave)
        }

        /** Longitud del texto de la ficha; 0 si no está. */
        fun tamano(clave: String): Int = crudas[clave]?.length
            ?: tamanos[clave]
            ?: leidas[clave]?.toString()?.length?.also { tamanos[clave] = it }
            ?: 0

        fun remove(clave: String) {
            crudas.remove(clave)
            leidas.remove(clave)
            tamanos.remove(clave)
            fondosSabidos.remove(clave)
        }

        /** El texto de la ficha: la leída serializada o, si no, la cruda. */
        fun texto(clave: String): String? = leidas[clave]?.toString() ?: crudas[clave]

        fun escribir(destino: Writer) {
            var primera = true
            destino.append("{")
            for ((clave, ficha) in leidas) {
                if (!primera) destino.append(",")
                destino.append(JSONObject.quote(clave)).append(":")
                // Se guarda la talla del serializado para que tamano no tenga que volver a generarlo.
                ficha.toString().also { medida ->
                    tamanos[clave] = medida.length
                    destino.append(medida)
                }
                primera = false
            }
            for ((clave, ficha) in crudas) {
                // Each key is written once, so the output stays a valid object.
                if (leidas.containsKey(clave)) continue
                if (!primera) destino.append(",")
                destino.append(JSONObject.quote(clave)).append(":").append(ficha)
                primera = false
            }
            destino.append("}")
        }

        /** Una línea por ficha con su último uso. */
        fun escribirUsos(destino: Writer) {
            // The flag is cleared before writing, so a use recorded during the write flags it
            // again.
            usosCambiados = false
            for ((clave, cuando) in usos) {
                destino.appendLine(RecorteFichas.aLinea(clave, cuando))
            }
        }

        companion object {
            private val SERIE_DE = Regex("^tv/(-?\\d+)/season/")

            /**
             * Separa el texto de un objeto JSON en sus claves y el texto crudo de cada valor,
             * sin parsear los valores. Si una clave no se puede leer, devuelve lo indexado hasta ahí.
             */
            fun indexar(texto: String): Map<String, String> {
                val map = HashMap<String, String>()
                var i = texto.indexOf('{') + 1
                val length = texto.length
                // Without a '{', indexOf gives -1, so i starts at 0 and the loop never runs: "abc"
                // gives an empty map.
                while (i in 1 until length) {
                    while (i < length && (texto[i].isWhitespace() || texto[i] == ',')) i++
                    if (i >= length || texto[i] != '"') break
                    var fin = i + 1
                    while (fin < length && texto[fin] != '"') {
                        // A backslash skips the next character, so an escaped quote such as "a\"b"
                        // does not end the key.
                        if (texto[fin] == '\\') fin++
                        fin++
                    }
                    val clave = try {
                        // ++fin takes in the closing quote so the tokenizer gets a whole JSON
                        // string and unescapes it.
                        JSONTokener(texto.substring(i, ++fin)).nextValue() as String
                    } catch (e: Exception) {
                        return map
                    }
                    while (fin < length && texto[fin] != ':') fin++
                    do fin++ while (fin < length && texto[fin].isWhitespace())
                    // El valor acaba en la primera coma o cierre fuera de cadenas y anidamientos
                    var enCadena = false
                    var hondura = 0
                    i = fin
                    while (i < length) {
                        val c = texto[i]
                        if (enCadena) {
                            if (c == '"') enCadena = false else if (c == '\\') i++
                        } else when (c) {
                            '"' -> enCadena = true
                            ',' -> if (hondura == 0) break
                            '[', '{' -> hondura++
                            ']', '}' -> if (hondura != 0) hondura-- else break
                        }
                        i++
                    }
                    // The value keeps its raw text, so {"a": [1,2] ,"b":3} gives "[1,2]" and "3".
                    map[clave] = texto.substring(fin, i).trim()
                }
                return map
            }
        }
    }
}
