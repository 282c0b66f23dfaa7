package com.zaldetec.nativa.telegram

import android.database.sqlite.SQLiteDatabase
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Fuente 'Bots': enlaces de ficheros de Telegram sacados de las bases SQLite de catálogo de
 *  los bots del perfil. */
object Bots {

    private val nombres = ConcurrentHashMap<String, String>()
    /** Referencias cuyo bot tenía catálogo de detalles pero sin entrada para ellas. */
    private val sinMirarDe: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Códigos de idioma que no nombran un idioma real: se descartan de la lista de idiomas.
    private val SIN_IDIOMA: Set<String>

    /** Enlaces Telegram de una ficha concreta, cruzando los bots activos del perfil.
     *
     *  Por cada base local que contenga la ficha, agrupa sus ficheros en partes con
     *  ReglasPartes; cada grupo resultante es un enlace. Las etiquetas salen planas
     *  ("Principal" / "Enlace N" / "<etiqueta del grupo> · enlace N"). */
    fun enlaces(tipo: String, tmdbId: String, temporada: Int?, episodio: Int?): List<Enlace> {
        val salida = ArrayList<Enlace>()
        for (base in Addons.botsDelPerfil()) {
            for (g in grupos(base)) {
                try {
                    SQLiteDatabase.openDatabase(g.ruta.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                        .use { db ->
                            // Una fila = un fichero, con su orden.
                            val crudas = ArrayList<Fila>()
                            val idiomasTitulo: String
                            if (tipo == "pelicula") {
                                val peli = db.rawQuery(
                                    "SELECT id, lang_info FROM pelicula WHERE CAST(tmdb_id AS TEXT) = ?",
                                    arrayOf(tmdbId)
                                ).use { c -> if (c.moveToFirst()) Pair(idiomasDeTexto(c.getString(1)), c.getLong(0)) else Pair("", null) }
                                idiomasTitulo = peli.first
                                val id = peli.second ?: return@use
                                val colCol = columnas(db, "pelicula_archivo").let { cols -> listOf("info", "extra").firstOrNull { it in cols } }
                                db.rawQuery(
                                    "SELECT nombre_archivo, peso, resolucion, orden, ${colCol ?: "NULL"} FROM pelicula_archivo " +
                                        "WHERE pelicula_id = $id ORDER BY orden", null
                                ).use { c -> while (c.moveToNext()) crudas += Fila(
                                    "pelicula", c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "",
                                    c.getInt(3), infoDe(c.getString(4)), null, "", "$id"
                                ) }
                                // Cada fila de copia_archivo es un fichero de la copia c.indice
                                // (col 1), con su orden dentro de ella (col 5).
                                val colCopCol = columnas(db, "copia_archivo").let { cols -> listOf("info", "extra").firstOrNull { it in cols } }
                                val colIdiomas = if (columnas(db, "copia").contains("lang_info")) "c.lang_info" else "NULL"
                                db.rawQuery(
                                    "SELECT c.id, c.indice, a.nombre_archivo, a.peso, a.resolucion, a.orden, " +
                                        "${colCopCol ?: "NULL"}, $colIdiomas " +
                                        "FROM copia c JOIN copia_archivo a ON a.copia_id = c.id " +
                                        "WHERE c.pelicula_id = $id ORDER BY c.indice, a.orden", null
                                ).use { c -> while (c.moveToNext()) crudas += Fila(
                                    "copia", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "",
                                    c.getInt(5), infoDe(c.getString(6)), c.getInt(1), idiomasDeTexto(c.getString(7)), "${c.getLong(0)}"
                                ) }
                            } else {
                                if (temporada == null || episodio == null) return@use
                                idiomasTitulo = db.rawQuery(
                                    "SELECT lang_info FROM serie WHERE CAST(tmdb_id AS TEXT) = ?",
                                    arrayOf(tmdbId)
                                ).use { c -> if (c.moveToFirst()) idiomasDeTexto(c.getString(0)) else "" }
                                // Sin columna de info en capitulo, la consulta pide NULL en su lugar.
                                val colCap = columnas(db, "capitulo").let { cols -> listOf("info", "extra").firstOrNull { it in cols } }
                                val sqlCap = "SELECT c.nombre_archivo, c.peso, c.resolucion, c.orden, c.${colCap ?: "NULL"}, t.numero " +
                                    "FROM capitulo c " +
                                    "JOIN serie s ON s.id = c.serie_id " +
                                    "JOIN temporada t ON t.id = c.temporada_id " +
                                    "WHERE CAST(s.tmdb_id AS TEXT) = ? AND c.temporada = $temporada AND " +
                                    "c.episodio = $episodio ORDER BY c.orden"
                                db.rawQuery(sqlCap.replace("c.${"NULL"}", "NULL"), arrayOf(tmdbId)).use { c -> while (c.moveToNext()) crudas += Fila(
                                    "capitulo", c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "",
                                    c.getInt(3), infoDe(c.getString(4)), null, "", "${c.getInt(5)}$episodio", c.getInt(5)
                                ) }
                            }
                            // Filas agrupadas por clave; cada grupo se parte con ReglasPartes
                            val porCopia = LinkedHashMap<String, ArrayList<Fila>>()
                            for (f in crudas) porCopia.getOrPut(f.clave) { ArrayList() }.add(f)
                            val detalles = Datos.leer(detallesDe(base))
                            for ((_, miembros) in porCopia) {
                                val grupos = ReglasPartes.queSalen(miembros.map { it.fichero })
                                for (parte in grupos) {
                                    val bloque = parte.indices.map { miembros[it] }
                                    // El primero del bloque representa al grupo.
                                    val elegido = bloque.first()
                                    val nombre = parte.nombre
                                    // Peso total del bloque: suma de los GB de cada fichero.
                                    val gbGrupo = bloque.sumOf { Enlaces.pesoEnGb(it.peso) ?: 0.0 }
                                    val ref = JSONObject()
                                        .put("base", g.base).put("", elegido.que)
                                        .put("", tmdbId)
                                        .put("ordenes", JSONArray(bloque.map { it.orden }))
                                    // La referencia lleva la copia (películas) o la temporada (capítulos).
                                    if (elegido.que == "copia") ref.put("copia", elegido.copia)
                                    if (elegido.que == "capitulo") ref.put("temporada", elegido.temporada)
                                    val info = elegido.info ?: detalles.optJSONObject(claveRef(ref))
                                    // catálogo de detalles presente pero sin entrada para esta referencia
                                    val sinMirar = g.detalles && info == null
                                    // Idiomas: del info, si no de sus pistas, si no de la copia, si no del título.
                                    val languages = info?.optJSONArray("")
                                        ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
                                        ?.filterNot { it.lowercase(Locale.ROOT) in SIN_IDIOMA }
                                        ?.takeIf { it.isNotEmpty() }
                                        ?: info?.optJSONArray("")
                                            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONArray(it)?.optString(0)?.takeIf(String::isNotEmpty) } }
                                            ?.filterNot { it.lowercase(Locale.ROOT) in SIN_IDIOMA }
                                            ?.takeIf { it.isNotEmpty() }
                                        ?: elegido.idiomasCopia.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
                                        ?: idiomasTitulo.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                                    val res = elegido.resolucion.uppercase(Locale.ROOT)
                                        .takeIf { it.isNotEmpty() } ?: (if (g.tipo == "") "" else "")
                                        .takeIf { it.isNotEmpty() } ?: resDeInfo(info)
                                    val audios = info?.optJSONArray("")?.let { a ->
                                        (0 until a.length()).mapNotNull { a.optJSONArray(it) }
                                            .map { Enlaces.textoDePista(it.optString(0), it.optString(1), it.optString(2)) }
                                            .filter(String::isNotEmpty).joinToString(", ")
                                    } ?: ""
                                    val subs = info?.optJSONArray("")?.optString(1) ?: ""
                                    val elPeso = if (gbGrupo > 0.0) kotlin.String.format(
                                        Locale.ROOT, "", gbGrupo
                                    ) else elegido.peso
                                    val etiqueta = if (g.tipo == "principal")
                                        elegido.copia?.let { "Enlace ${it + 1}" } ?: "Principal"
                                    else elegido.copia?.let { "${g.etiqueta} · enlace ${it + 1}" } ?: g.etiqueta
                                    val clave = "${base.lowercase(Locale.ROOT)}:$ref"
                                    val e = Enlace(
                                        base.lowercase(Locale.ROOT), g.fuente, clave, null, false, null, emptyMap(),
                                        languages, res, elPeso, nombre, false, subs, audios, false, false, clave,
                                        (gbGrupo * 1e9).toLong()
                                    )
                                    if (sinMirar) sinMirarDe.add(clave)
                                    nombres[clave] = etiqueta
                                    salida.add(e)
                                }
                            }
                        }
                } catch (err: Exception) {
                    Log.w("PlayerStream", "Base ${g.base}${g.u}: ${err.message}")
                }
            }
        }
        return salida
    }

}
