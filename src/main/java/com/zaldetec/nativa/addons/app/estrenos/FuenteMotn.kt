package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Fuente de estrenos de Movie of the Night (Streaming Availability): lo que llega a cada
 * plataforma del país, con la clave del usuario.
 */
object FuenteMotn : FuenteEstrenos {
    override val id = "motn"
    override val nombre = "Movie of the Night"

    private const val HOST = "streaming-availability.p.rapidapi.com"
    private const val API = "https://$HOST"
    private const val CLAVE = "motn_clave"

    private val red = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /** La clave guardada, o null. */
    fun clave(): String? = Comunes.clave(CLAVE)

    fun ponerClave(clave: String?) = Comunes.poner(CLAVE, clave?.trim()?.ifEmpty { null })

    override fun disponible(): Boolean = clave() != null

    /** GET de la API con la clave: código y cuerpo; null sin clave. */
    private suspend fun pedir(ruta: String, q: List<Pair<String, String>>): Pair<Int, String>? = withContext(Dispatchers.IO) {
        val clave = clave() ?: return@withContext null
        val url = "$API$ruta".toHttpUrl().newBuilder().apply { q.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        red.newCall(Request.Builder().url(url).header("X-RapidAPI-Key", clave).header("X-RapidAPI-Host", HOST).build())
            .execute().use { r -> r.code to (r.body?.string() ?: "") }
    }

    /** Si la clave vale: true, false, o null si no se ha podido saber. */
    suspend fun claveVale(): Boolean? = try {
        when (pedir("/countries/us", emptyList())?.first) {
            null -> false
            in 200..299 -> true
            401, 403 -> false
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun clase(tipo: String): String? = when (tipo) {
        "subscription", "addon" -> "suscripcion"
        "rent" -> "alquiler"
        "buy" -> "compra"
        "free" -> "gratis"
        else -> null
    }

    /** Lo nuevo en las plataformas del país entre [desde] y [hasta], de los cambios de la API. */
    override suspend fun traer(pais: String, desde: LocalDate, hasta: LocalDate, cines: Boolean): List<Estreno>? {
        val zona = ZoneId.systemDefault()
        val clave = "motn|$pais|$desde|$hasta"
        val cambios = CacheEstrenos.get(clave, 12L * 3600 * 1000)?.let { JSONArray(it) } ?: run {
            val todos = JSONArray()
            var cursor: String? = null
            for (pagina in 0 until 10) {
                val q = mutableListOf(
                    "country" to pais.lowercase(), "change_type" to "new", "item_type" to "show",
                    "from" to desde.atStartOfDay(zona).toEpochSecond().toString(),
                    "to" to hasta.plusDays(1).atStartOfDay(zona).toEpochSecond().toString(),
                )
                cursor?.let { q += "cursor" to it }
                val (codigo, cuerpo) = pedir("/changes", q) ?: return null
                if (codigo !in 200..299) {
                    Log.w("PlayerStream", "ESTRENOS motn: HTTP $codigo")
                    return null
                }
                val o = JSONObject(cuerpo)
                val shows = o.optJSONObject("shows") ?: JSONObject()
                val lista = o.optJSONArray("changes") ?: JSONArray()
                for (i in 0 until lista.length()) {
                    val c = lista.optJSONObject(i) ?: continue
                    shows.optJSONObject(c.optString("showId"))?.let { c.put("show", it) }
                    todos.put(c)
                }
                cursor = o.optString("nextCursor").takeIf { o.optBoolean("hasMore") && it.isNotEmpty() } ?: break
            }
            CacheEstrenos.put(clave, todos.toString())
            todos
        }
        val out = ArrayList<Estreno>()
        for (i in 0 until cambios.length()) {
            val c = cambios.optJSONObject(i) ?: continue
            val s = c.optJSONObject("show") ?: continue
            val fecha = Instant.ofEpochSecond(c.optLong("timestamp")).atZone(zona).toLocalDate()
            if (fecha.isBefore(desde) || fecha.isAfter(hasta)) continue
            val servicio = c.optJSONObject("service") ?: continue
            val plat = Plataformas.clave(servicio.optString("name").ifEmpty { servicio.optString("id") })
            val tipo = if (s.optString("showType") == "series") "serie" else "pelicula"
            out += Estreno(
                tipo = tipo,
                tmdb = s.optString("tmdbId").substringAfter('/').takeIf { it.isNotEmpty() && it.all(Char::isDigit) },
                imdb = s.optString("imdbId").takeIf { it.startsWith("tt") },
                titulo = s.optString("title"),
                cartel = null,
                fondo = null,
                fecha = fecha,
                clases = setOfNotNull(clase(c.optString("streamingOptionType"))),
                plataformas = mapOf(plat to Plataformas.nombre(plat, servicio.optString("name"))),
                nota = s.optDouble("rating", 0.0) / 10.0,
                sinopsis = s.optString("overview"),
                anio = (s.optInt("releaseYear").takeIf { it > 0 } ?: s.optInt("firstAirYear").takeIf { it > 0 })?.toString().orEmpty(),
                fuentes = setOf(id),
            )
        }
        return out
    }
}
