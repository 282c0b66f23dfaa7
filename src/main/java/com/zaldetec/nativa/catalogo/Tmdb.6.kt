package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.RecorteFichas
import com.zaldetec.nativa.ui.Rendimiento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

object Tmdb {

    private var archivo: File? = null
    @Volatile private var cargado = false
    @Volatile private var sucio = false
    @Volatile private var sinRecortarHasta = 0L

    private val fichas = Fichas()

    @Volatile var protegidasDeOtros: (() -> Any?)? = null

    private val addonCaido = ConcurrentHashMap<String, Long>()  // addons que no respondieron; olvidarCaidos() los vuelve a probar

    val idiomasDeTrailer = ConcurrentHashMap<String, Pair<*, *>>()

    private val nombresEnIngles = ConcurrentHashMap<String, String>()  // clave "id/temporada/episodio" → nombre en inglés ("" si no sirve)

    private val NOMBRE_GENERICO = Regex("(?i)(episode|episodio|cap[ií]tulo)\\s*\\d+")

    @Volatile var ultimoTotal: Int = 0

    /** Escribe al instante si hubo cambios. */
    @Synchronized
    fun guardar() {
        // Nothing is written until the file has been loaded.
        if (!cargado) return
        val f = archivo ?: return
        if (!sucio) {
            if (fichas.usosCambiados) guardarUsos(f)   // sin contenido nuevo: solo los usos, si cambiaron
            return
        }
        // The flag is cleared before writing, so a change made while writing marks the cache dirty
        // again.
        sucio = false
        // After a trim removes entries the file is written a second time, so the saved file
        // matches the trimmed cache. Usage data is saved last in both cases.
        try { escribirArchivo(f); if (recortar() > 0) { sucio = false; escribirArchivo(f) }; guardarUsos(f) } catch (_: Exception) {}
    }

    /** URL completa de una imagen de TMDb; en modo ligero baja el tamaño salvo que se pida [sinReducir]. */
    fun imagen(ruta: String?, tamano: String, sinReducir: Boolean): String? {
        if (ruta == null) return null
        var t = tamano
        if (!sinReducir && Rendimiento.ligero) {
            t = when (t) {
                "w1280" -> "w780"
                "w500" -> "w185"
                "w342" -> "w185"
                else -> t
            }
        }
        // Full URLs are returned unchanged. For example, "/a.jpg" at w500 in light mode becomes
        // ".../t/p/w185/a.jpg".
        if (ruta.startsWith("http")) return ruta
        return "https://image.tmdb.org/t/p/$t$ruta"
    }

    fun limpiarAlDia(): Int {
        val qs = recortar(true)
        // También guarda si solo cambiaron los usos de algunas fichas.
        if (qs > 0 || fichas.usosCambiados) guardar()
        return qs
    }

    /** Llena la caché con fichas de prueba viejas y marca usos antiguos. */
    fun llenarDePrueba(cantidad: Int) {
        val ahora = System.currentTimeMillis() / 1000
        val relleno = "x".repeat(6000)
        val propias = HashSet<String>()
        for (n in 0 until cantidad) {
            val id = 900000000 + n
            val clave = "movie/$id"
            propias.add(clave)
            val ficha = JSONObject().put("id", id).put("title", "Prueba $n")
                .put("genres", JSONArray()).put("overview", relleno).put("_cuando", ahora - 34560000L)
            fichas.set(clave, ficha)
            // Use ages cycle every 300 entries. n=0 gives 400 days, n=299 gives 101 days, and
            // n=300 gives 400 days again.
            fichas.usos[clave] = ahora - (400 - n % 300) * 86400L
        }
        for (clave in fichas.keys) {
            val raiz = RecorteFichas.raiz(clave)?.takeIf { it !in propias } ?: continue
            // 43200000 s is 500 days. Every other root entry is marked as last used 500 days ago.
            fichas.usos[raiz] = ahora - 43200000L
        }
        fichas.usosCambiados = true
        sucio = true
        sinRecortarHasta = 0L
    }

    internal fun olvidarCaidos() = addonCaido.clear()  // los addons caídos vuelven a probarse

    fun guardado(clave: String): JSONObject? = fichas.get(clave)

    /** Logo: el que trae la ficha del proveedor, el guardado de TMDb (hasta 60 días) o uno pedido a TMDb. */
    suspend fun logo(id: String): Logo? {
        // Las fichas de un proveedor pueden traer el logo ya puesto en "_logo".
        val prov = provDe(id)
        if (prov.isNotEmpty()) {
            val guard = guardado(id)
            // A provider logo is used only if the saved entry came from the same provider. Its
            // aspect is fixed at 3.0.
            if (guard != null && guard.optString("_prov") == prov) {
                guard.optString("_logo").takeIf { it.isNotEmpty() }?.let { return Logo(it, 3.0, false) }
            }
        }
        if (esLibre) return null  // sin consultar TMDb
        val clave = "logo:$id"
        val previo = fichas.get(clave)
        // 5184000 s is 60 days. Inside that window the saved answer is used, including a saved
        // miss.
        if (previo != null && System.currentTimeMillis() / 1000 - previo.optLong("cuando") < 5184000L) {
            // An entry without "ruta" records that TMDb had no suitable logo, so the request isn't
            // repeated for 60 days.
            if (previo.optString("ruta").isEmpty()) return null
            return Logo(previo.getString("ruta"), previo.optDouble("aspecto", 3.0), previo.optBoolean("oscuro"))
        }
        val idioma = idiomaCorto
        val obj = pedir("$id/images", arrayOf("include_image_language" to "$idioma,en,null"), null) ?: return null
        // Ranking is the chosen language, then English, then logos with no language. When the
        // chosen language is English there are only two ranks.
        val orden = if (idioma != "en") mapOf(idioma to 0, "en" to 1, "" to 2) else mapOf("en" to 0, "" to 1)
        val logos = obj.optJSONArray("logos")
        val lista = if (logos != null) (0 until logos.length()).map { logos.getJSONObject(it) } else emptyList()
        val best = lista
            .filter { it.optString("file_path").endsWith(".png")
                && (it.optString("iso_639_1").takeIf { s -> s != "null" } ?: "") in orden }
            .sortedWith(compareBy<JSONObject>(
                { orden[it.optString("iso_639_1").takeIf { s -> s != "null" } ?: ""] },
                { -it.optDouble("vote_average") },
                { -it.optInt("vote_count") }
            ))
            .firstOrNull()
        val fich = JSONObject().put("cuando", System.currentTimeMillis() / 1000)
        if (best != null) { fich.put("ruta", best.getString("file_path")).put("aspecto", best.optDouble("aspect_ratio", 3.0)).put("oscuro", false) }
        // A miss is stored too, as an entry with only "cuando".
        poner(clave, fich)
        return best?.let { Logo(it.getString("file_path"), it.optDouble("aspect_ratio", 3.0), false) }
    }

    /** Lo ya guardado, sin ir a la red. */
    fun logoYa(id: String): Logo? {
        // Las fichas de un proveedor pueden traer el logo ya puesto en "_logo".
        val prov = provDe(id)
        if (prov.isNotEmpty()) {
            val guard = guardado(id)
            if (guard != null && guard.optString("_prov") == prov) {
                guard.optString("_logo").takeIf { it.isNotEmpty() }?.let { return Logo(it, 3.0, false) }
            }
        }
        if (esLibre) return null
        val previo = fichas.get("logo:$id") ?: return null
        if (previo.optString("ruta").isEmpty()) return null
        return Logo(previo.getString("ruta"), previo.optDouble("aspecto", 3.0), previo.optBoolean("oscuro"))
    }

    // Nombre del capítulo en el idioma elegido; si falta o es genérico, prueba el nombre en inglés de TMDb.
    suspend fun nombreDeCapitulo(id: String, temporada: Int, episodio: Int): String? {
        val t = temporada(id, temporada)
        val real = t?.optJSONArray("episodes")?.let { eps ->
            (0 until eps.length()).map { eps.getJSONObject(it) }
                .firstOrNull { it.optInt("episode_number") == episodio }
                ?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }
        }
        if (real != null && !nombreGenerico(real)) return real
        // Seasons numbered 998 and up never fall back to the English lookup.
        if (temporada >= 998) return null
        val clave = "$id/$temporada/$episodio"
        // A cached "" means the English name was missing or generic, so it returns null without
        // another request.
        nombresEnIngles[clave]?.let { return it.takeIf(String::isNotEmpty) }
        val obj = try {
            pedir("tv/$id/season/$temporada/episode/$episodio", emptyArray(), "en-US")
        } catch (_: Throwable) { null } ?: return null
        val ingres = obj.optString("name").trim().takeIf { it.isNotEmpty() && !nombreGenerico(it) }
        nombresEnIngles[clave] = ingres.orEmpty()
        return ingres
    }

    /**
     * The whole trimmed name must match, ignoring case. "Episode 5" and "Capítulo 12" count as
     * generic, but "Episode 5: Pilot" does not.
     */
    fun nombreGenerico(nombre: String): Boolean = NOMBRE_GENERICO.matches(nombre.trim())

    /** Temporada y episodio según IMDb, si el addon de la serie los dejó anotados en la temporada guardada. */
    fun numeracionImdb(id: String, temporada: Int, episodio: Int): Pair<Int, Int>? {
        val addon = addonDe("tv/$id") ?: return null
        val ficha = fichas.get("deaddon:$id") ?: return null
        // IMDb numbering is read only if the saved entry belongs to the series' current addon and
        // has an id.
        if (ficha.optString("_prov") == Proveedores.idCorto(addon) && !ficha.isNull("id")) {
            val temp = fichas.get("tv/$id/season/$temporada") ?: return null
            val eps = temp.optJSONArray("episodes") ?: return null
            val ep = (0 until eps.length()).mapNotNull { eps.optJSONObject(it) }
                .firstOrNull { it.optInt("episode_number") == episodio } ?: return null
            if (ep.has("_imdb_t") && ep.has("_imdb_e")) return Pair(ep.optInt("_imdb_t"), ep.optInt("_imdb_e"))
            return null
        }
        return null
    }

    suspend fun pedir(ruta: String, params: Array<Pair<String, String>>, idioma: String?): JSONObject? =
        withContext(Dispatchers.IO) {
            // Keys and values are URL-encoded, so "es,en,null" is sent as "es%2Cen%2Cnull".
            // language is added last, only when given.
            val consulta = (params.toList() + listOfNotNull(idioma?.let { "language" to it }))
                .joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
            val conexion = URL("https://api.themoviedb.org/3/$ruta?$consulta").openConnection() as HttpURLConnection
            try {
                // Any non-2xx status gives null. Connection errors still propagate to the caller.
                if (conexion.responseCode !in 200..299) null
                else JSONObject(conexion.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conexion.disconnect()
            }
        }
}
