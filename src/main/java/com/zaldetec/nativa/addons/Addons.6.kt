package com.zaldetec.nativa.addons

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import kotlin.collections.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Las add-ons de la app (lista + estado).
 */
object Addons {

    /** true si el sitio del add-on tuvo una caída hace menos de 30 s. */
    fun caido(url: String): Boolean {
        val t = caidos[sitio(url)] ?: 0L
        // A site with no recorded outage reads as time 0, so the difference is huge and the result
        // is false. The window is 30,000 ms.
        return System.currentTimeMillis() - t < 30_000
    }

    /**
     * Busca en un catálogo del add-on. Vacío si está desactivado o la respuesta no trae metas;
     * null si la petición falla o no responde 2xx.
     */
    suspend fun buscarEnCatalogo(url: String, type: String, catalogId: String, busqueda: String): List<JSONObject>? {
        if (desactivado(url)) return emptyList()
        val base = base(url)
        val path = cod(type) + "/" + cod(catalogId) + "/search=" +
            java.net.URLEncoder.encode(busqueda, "UTF-8").replace("+", "%20") + ".json"
        try {
            val (status, cuerpo) = pedirJson(redEnlaces, "$base/catalog/$path")
            // Null marks a failed request, kept apart from the empty list returned for a valid
            // answer without metas.
            if (status !in 200..299 || cuerpo == null) return null
            val arr = cuerpo.optJSONArray("metas") ?: return emptyList()
            val out = ArrayList<JSONObject>()
            // Entries that are not objects are skipped instead of failing the whole search.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
            return out
        } catch (e: Exception) {
            Log.w("PlayerStream", "Buscar en ${sitio(url)}/${catalogId}: ${e.javaClass.simpleName}")
            return null
        }
    }

    @Volatile private var firmaCargada: String? = null
    @Volatile private var cambiados = 0
    @Volatile private var dePerfil: String? = null
    @Volatile private var deSoloPrueba: String? = null
    val lista = SnapshotStateList<AddonPuesto>()
    private val estados = ConcurrentHashMap<String, EstadoAddon>()
    private val redEnlaces: OkHttpClient = OkHttpClient()
    private val alcanceFondo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Momento de la última caída, por sitio.
    private val caidos = ConcurrentHashMap<String, Long>()

    /** Cuenta los catálogos con tipo e id que no piden extras obligatorios (salvo genre y skip). */
    fun catalogos(m: JSONObject?): Int {
        if (m == null) return 0
        val ca = m.optJSONArray("catalogs") ?: return 0
        var n = 0
        for (i in 0 until ca.length()) {
            val c = ca.optJSONObject(i) ?: continue
            val extra = c.optJSONArray("extra")
            // When extra is absent the range is empty, so the !! below only runs with extra
            // present.
            val obligatorio = (0 until (extra?.length() ?: 0)).any { j ->
                val x = extra!!.optJSONObject(j)
                // A required genre or skip does not exclude the catalog; any other required extra
                // does.
                x != null && x.optBoolean("isRequired") && x.optString("name") !in setOf("genre", "skip")
            }
            if (!obligatorio && c.optString("type").isNotEmpty() && c.optString("id").isNotEmpty()) n++
        }
        return n
    }

    /**
     * Catálogos utilizables del add-on indicado, o de todos los activos si url es null.
     * Se saltan los add-ons dedicados, los del servidor y los catálogos con extras obligatorios.
     */
    fun catalogosDeAddons(url: String?): List<CatDeAddon> {
        val puestos = if (url != null) lista.filter { it.url == url } else activos()
        val out = ArrayList<CatDeAddon>()
        for (p in puestos) {
            var cats: List<CatDeAddon> = emptyList()
            val m = estados[p.url]?.manifiesto
            // Dedicated and server add-ons contribute no catalogs, even when their manifest lists
            // some.
            if (m != null && m.optJSONObject("dedicada") == null && !Servidor.es(p.url)) {
                val ca = m.optJSONArray("catalogs")
                if (ca != null) {
                    cats = (0 until ca.length()).mapNotNull { i ->
                        val c = ca.optJSONObject(i)
                        if (c == null || c.optString("type").isEmpty() || c.optString("id").isEmpty()) return@mapNotNull null
                        val extra = c.optJSONArray("extra")
                        val extras = if (extra != null) (0 until extra.length()).mapNotNull { extra.optJSONObject(it) } else emptyList()
                        if (extras.any { it.optBoolean("isRequired") && it.optString("name") !in setOf("genre", "skip") }) {
                            return@mapNotNull null
                        }
                        // Genres come from the options of the "genre" extra; none leaves the list
                        // empty.
                        val opciones = extras.firstOrNull { it.optString("name") == "genre" }?.optJSONArray("options")
                        val generos = if (opciones != null) (0 until opciones.length()).map { opciones.optString(it) } else emptyList()
                        val nombreAddon = m.optString("name").ifEmpty { nombre(p) }
                        val nombreCat = c.optString("name").ifEmpty { c.optString("id") }
                        CatDeAddon(p.url, nombreAddon, c.optString("id"), nombreCat, generos, c.optString("type"))
                    }
                }
            }
            out.addAll(cats)
        }
        return out
    }

    /** Recarga la lista (la del perfil o la común) y el estado guardado de cada add-on. */
    fun cargar() {
        // The common list is read before the displayed list is cleared and refilled.
        val comunAntes = comunGuardada()
        val mostrada = Ajustes.perfil
        val pre = estadoDelPerfil()
        val antes = firmaCargada
        lista.clear()
        if (mostrada != null && pre.propia) {
            lista.addAll(AddonsDePerfil.activa(pre, comunAntes)); dePerfil = mostrada
        } else { lista.addAll(comunAntes); dePerfil = null }
        val base = if (dePerfil != null) pre.lista ?: comunAntes else comunAntes
        firmaCargada = firma(dePerfil, base) + firmaBots()
        // The first load (no previous signature) never counts as a change.
        if (antes != null && antes != firmaCargada) cambiados++
        // El perfil aún no tiene lista propia guardada.
        if (dePerfil != null && pre.lista == null) guardarLista()
        estados.clear()
        val est = Datos.leer("addons_estado")
        for (k in est.keys()) est.optJSONObject(k)?.let { estados[k] = EstadoAddon.de(it) }
        aplicarPruebaComo()
        deSoloPrueba?.let { sp ->
            if (lista.none { it.url == sp }) { lista.add(AddonPuesto(sp, "Prueba")); alcanceFondo.launch { cargarPrueba(sp) } }
        }
        // Add-ons activos sin estado guardado.
        val sinEstado = lista.filter { !it.desactivado && estados[it.url] == null }.map { it.url }.distinct()
        if (sinEstado.isNotEmpty()) alcanceFondo.launch { cargarUrls(sinEstado) }
        convertirAccesos()
        val dedicada = lista.mapNotNull { a -> estados[a.url]?.let { Triple(a.url, it.manifiesto, it.version) } }
            .filter { it.second?.optString("id") == "org.appdedicada.enlaces" }
        if (dedicada.isNotEmpty()) alcanceFondo.launch { cargarManifiestos(dedicada) }
        revisarGestores()
        version++
    }

    /**
     * Weak keys let a cached entry go once its manifest object is no longer referenced.
     */
    private val capacidadesDe = Collections.synchronizedMap(WeakHashMap<JSONObject, Map<String, String?>>())
    private val SIN_CAPACIDADES: Map<String, String?> = mapOf("pelicula" to null, "serie" to null)

    /** Activos que sirven enlaces para la capacidad dada; los del servidor siempre. */
    fun conEnlaces(capacidad: String): List<AddonPuesto> = activos().filter { p ->
        Servidor.es(p.url) || capacidades(estados[p.url]?.manifiesto)[capacidad] != null
    }

    /**
     * Prefijo de id ("tmdb" o "tt") que acepta el recurso stream del manifiesto, por tipo
     * ("pelicula", "serie"); null si no lo sirve. Se cachea por manifiesto.
     */
    fun capacidades(m: JSONObject?): Map<String, String?> {
        if (m == null) return SIN_CAPACIDADES
        capacidadesDe[m]?.let { return it }
        val porTipo = mutableMapOf<String, String?>("pelicula" to null, "serie" to null)
        for ((tipos, prefijos) in recursos(m, "stream")) {
            for (t in tipos) {
                // Types other than movie and series are ignored.
                val k = when (t) { "movie" -> "pelicula"; "series" -> "serie"; else -> continue }
                // "tmdb" wins over "tt"; no prefixes means "tt"; anything else keeps the earlier
                // value. For prefixes ["tt", "tmdb:"] the result is "tmdb".
                porTipo[k] = when {
                    prefijos.any { it.startsWith("tmdb") } -> "tmdb"
                    prefijos.isEmpty() || prefijos.any { it.startsWith("tt") } -> "tt"
                    else -> porTipo[k]
                }
            }
        }
        capacidadesDe[m] = porTipo
        return porTipo
    }

    /** Ejecuta con la lista común cargada si hay una de perfil, y la vuelve a cargar después. */
    fun <T> conLaComun(function: () -> T): T {
        // Without a profile list the common one is already loaded, so nothing is reloaded.
        if (dePerfil == null) return function()
        lista.clear()
        lista.addAll(comunGuardada())
        dePerfil = null
        try {
            return function()
        } finally {
            // Runs even if function throws, restoring the profile list.
            cargar()
        }
    }
}
