package com.zaldetec.nativa.catalogo

import android.content.Context
import com.zaldetec.nativa.addons.local.LocalFichas
import com.zaldetec.nativa.datos.Log
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de The Movie Database con su caché de fichas.
 */
object Tmdb {

    internal val fichas = Fichas()

    @Volatile private var cargado = false

    @Volatile private var tamanoArchivo = 0L

    private var archivo: File? = null

    private fun tipoDeClave(key: String) = if (key.startsWith("movie/")) "pelicula" else "serie"

    // Una ficha guardada sirve si es del mismo modo (con clave o libre) y, si se pide fresca, no es vieja
    private fun valeGuardado(ficha: JSONObject, fresca: Boolean = false): Boolean {
        // With a key, any entry written in free mode (it has _libre_v) is rejected, whether fresh
        // or not.
        if (!esLibre) {
            return !ficha.has("_libre_v") && (!fresca || reciente(ficha))
        }
        if (ficha.optString("_libre_v") == firmaLibre() && !ficha.optBoolean("_incompleta")) {
            // _cuando is in seconds, so 43200 is 12 hours.
            return !fresca || System.currentTimeMillis() / 1000 - ficha.optLong("_cuando") < 43200L
        }
        return false
    }

    fun addonDe(clave: String, ficha: JSONObject?): String? {
        if (!clave.startsWith("movie/") && !clave.startsWith("tv/") || esDeTvdb(clave)) return null
        return Proveedores.addonDe(tipoDatos(clave, ficha))
    }

    fun apuntar(clave: String, ficha: JSONObject) = poner(clave, ficha)

    /**
     * For example, "Alien" with "1979" gives "Alien (1979)".
     */
    fun conAno(nombre: String, ano: String): String = if (ano.isEmpty() || nombre.isEmpty()) nombre else "$nombre ($ano)"

    suspend fun creditos(clave: String): JSONObject? {
        val ck = "$clave/creditos"
        fichas.get(ck)?.let { if (valeGuardado(it)) return it }
        val tv = clave.startsWith("tv/")
        val append = if (tv) "aggregate_credits" else "credits"
        val d = pedir(clave, "append_to_response" to append)
            ?: return if (esLibre) fichas.get(ck) else null
        val bloque = d.optJSONObject(if (tv) "aggregate_credits" else "credits") ?: JSONObject()
        // TV credits also carry created_by from the main record, or an empty array if it is
        // absent.
        if (tv) bloque.put("created_by", d.optJSONArray("created_by") ?: JSONArray())
        poner(ck, firmarLibre(bloque))
        return bloque
    }

    fun alDiaDeSeries() {
        val de = seriesDe()
        // A missing marker counts as "tmdb", so a first run on TMDB wipes nothing.
        if ((fichas.get("_series_de")?.optString("de") ?: "tmdb") == de) return
        // Se tiran las temporadas y episodios del origen anterior
        fichas.keys.filter {
            (Regex("""tv/-?\d+/season/.*""").matches(it) || it.startsWith("tvdb:") || it.startsWith("deaddon:"))
        }.forEach { fichas.remove(it) }
        poner("_series_de", JSONObject().put("de", de))
        Log.i("PlayerStream", "Temporadas y capítulos de las series: de ${de.uppercase()}")
    }

    suspend fun buscar(consulta: String): List<JSONObject> {
        if (consulta.trim().length < 2) return emptyList()
        val matches = ArrayList<Pair<JSONObject, Number>>()
        val vistos = HashSet<String>()
        // Suma los resultados de cada página sin repetir, con su parecido a la consulta
        fun juntar(rondaPaginas: List<JSONObject?>) {
            for (page in rondaPaginas) {
                val resultados = page?.optJSONArray("results") ?: continue
                for (i in 0 until resultados.length()) {
                    val candidato = resultados.optJSONObject(i) ?: continue
                    val mt = candidato.optString("media_type")
                    if (mt != "movie" && mt != "tv") continue
                    val clave = "$mt/${candidato.optLong("id")}"
                    if (vistos.add(clave)) matches += candidato to Busqueda.coincidencia(consulta, candidato.optString("title").ifEmpty { candidato.optString("name") })
                }
            }
        }
        // Lanza todas las consultas (texto, página) a la vez
        suspend fun pedirTodas(consultas: List<Pair<String, Int>>): List<JSONObject?> = coroutineScope {
            consultas.map { (texto, pagina) ->
                async { pedir("search/multi", "query" to texto, "page" to "$pagina") }
            }.awaitAll()
        }
        if (esLibre) {
            juntar(pedirTodas(listOf(consulta.trim() to 1)))
            // Free mode makes one request for page 1 and keeps TMDB's order without ranking.
            return matches.map { it.first }
        }
        // TVDB search runs alongside the TMDB requests. Its results go after the sorted list and
        // are never ranked by score.
        val enTvdb = CoroutineScope(coroutineContext).async {
            Libre.buscarEnTvdb(consulta)
        }
        // La primera variante en dos páginas y las demás en una
        val variaciones = Busqueda.variantes(consulta)
        // This needs at least one variant. With three variants it makes four requests: two pages
        // of the first and one page each of the others.
        val rondas = pedirTodas(listOf(variaciones[0] to 1, variaciones[0] to 2) + variaciones.drop(1).map { it to 1 })
        juntar(rondas)
        if (rondas.any { it == null }) {
            Log.w("PlayerStream", "Buscar: TMDB no contesta a ${rondas.count { it == null }} de ${rondas.size} peticiones")
        }
        // Con menos de tres coincidencias seguras se prueba con errores de tecleo,
        // quedándose solo con lo que se parezca bastante
        val seguras = matches.count { it.second.toDouble() >= 0.75 }
        if (seguras < 3) {
            val mark = matches.size
            juntar(pedirTodas(Busqueda.conErrores(consulta).map { it to 1 }))
            val partidas = matches.drop(mark).filter { it.second.toDouble() >= 0.6 }
            // Dropped typo results stay in vistos, so a TVDB result with the same type and id is
            // still skipped below.
            while (matches.size > mark) matches.removeAt(matches.size - 1)
            matches += partidas
        }
        // The sort is stable, so equal scores keep the order they arrived in.
        val items = ArrayList(matches.sortedBy { -it.second.toDouble() }.map { it.first })
        for (t in enTvdb.await()) {
            val f = Libre.resultadoDeTvdb(t, idioma, true)
            if (vistos.add("${f.optString("media_type")}/${f.optLong("id")}")) items += f
        }
        return items
    }

    fun cargar(context: Context) {
        val file = File(context.cacheDir, "tmdb.json")
        archivo = file
        try {
            fichas.leerUsos(File(context.cacheDir, "tmdb_usos.tsv"))
        } catch (e: Exception) {
        }
        try {
            fichas.ponerCrudas(LocalFichas.crudas())
        } catch (e: Exception) {
        }
        if (!file.exists()) {
            cargado = true
            return
        }
        try {
            // Only JSON objects are kept. If indexing throws, nothing from the file is loaded and
            // tamanoArchivo stays 0.
            fichas.ponerCrudas(Fichas.indexar(file.readText()).filterValues { it.startsWith("{") })
            tamanoArchivo = file.length()
        } catch (e: Exception) {
            Log.w("PlayerStream", "TMDB caché rota: " + e.javaClass.simpleName)
        }
        // Set even after a failed read, so the load is not retried.
        cargado = true
    }

    fun cargarInicio(context: Context) {
        val file = File(context.cacheDir, "tmdb_inicio.json")
        if (file.exists()) {
            try {
                fichas.ponerCrudas(Fichas.indexar(file.readText()).filterValues { it.startsWith("{") })
            } catch (e: Exception) {
            }
        }
    }

    /**
     * This reads only the cache and never fetches. Freshness is not required.
     */
    fun creditosYa(clave: String): JSONObject? = fichas.get("$clave/creditos")
        ?.takeIf { valeGuardado(it) }
}
