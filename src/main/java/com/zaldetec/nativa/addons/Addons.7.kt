package com.zaldetec.nativa.addons

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.NombreAparato
import com.zaldetec.nativa.pantallas.conMiles
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Holds addon state for every list. `lista` is this device's own list, and `estados` is keyed by
 * addon URL.
 */
object Addons {
    @Volatile var dePerfil: String? = null
    @Volatile var deSoloPrueba: String? = null
    @Volatile var cambiados: Int = 0
    @Volatile private var viendoEn: Pair<String, String>? = null

    private val HOSTERS = listOf(
        "1fichier.com", "uptobox.", "rapidgator.", "nitroflare.",
        "turbobit.", "ddownload.", "mega.nz", "uploaded.",
        "katfile.", "filefactory.", "mediafire.",
    )
    @Volatile var pruebaComo: List<String>? = null
    @Volatile var avisar: ((String) -> Unit)? = null
    val lista = SnapshotStateList<AddonPuesto>()
    private val estados = ConcurrentHashMap<String, EstadoAddon>()
    val version: Int get() = versionState.intValue
    private val versionState: MutableIntState = mutableIntStateOf(0)
    fun conSubtitulos(idioma: String): List<AddonPuesto> = activos().filter { idioma in daSubtitulos(estados[it.url]?.manifiesto) }
    fun conTexto(url: String): Boolean = lista.any { it.url == url && it.conTexto }
    fun convertirAccesos() {
        var convertidos = 0
        val nueva = mutableListOf<AddonPuesto>()
        for (tarjeta in lista) {
            if (Servidor.es(tarjeta.url)) {
                val dir = Servidor.direccionDe(tarjeta.url)
                val ya = nueva.indexOfFirst { it.url == dir }
                if (ya >= 0) {
                    // Ya estaba la tarjeta del aparato como tal: fundimos
                    // los ajustes y se queda una sola.
                    val puesta = nueva[ya]
                    // The same server card appeared twice. The merged card keeps each flag that
                    // either copy had set.
                    nueva[ya] = puesta.copy(
                        sinFiltros = puesta.sinFiltros || tarjeta.sinFiltros,
                        sinOrden = puesta.sinOrden || tarjeta.sinOrden,
                        desactivado = puesta.desactivado || tarjeta.desactivado,
                        conTexto = puesta.conTexto || tarjeta.conTexto,
                        gestorAuto = puesta.gestorAuto || tarjeta.gestorAuto,
                    )
                    convertidos++
                } else {
                    // A card counts as converted only when its address actually changes.
                    if (dir != tarjeta.url) convertidos++
                    nueva += if (dir == tarjeta.url) tarjeta else tarjeta.copy(url = dir)
                }
                // Su estado viajaba con la dirección vieja: se mueve.
                if (dir != tarjeta.url) estados.remove(tarjeta.url)?.let { estados.putIfAbsent(dir, it) }
            } else {
                nueva += tarjeta
            }
        }
        // Nothing changed, so nothing is saved and no reload is triggered.
        if (convertidos == 0) return
        lista.clear()
        lista.addAll(nueva)
        guardarLista()
        guardarEstados()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Player Stream Server: $convertidos acceso(s) de la lista, con su dirección de addon (…/a/<acceso>/manifest.json)")
    }
    private val subtitulosDe: MutableMap<JSONObject, Set<String>> = ConcurrentHashMap()
    private val extrasDe = ConcurrentHashMap<String, List<JSONObject>>()
    /**
     * org.json's JSONObject keeps identity equality, so the cache hit only happens for the very
     * same object. A freshly fetched manifest is read again.
     */
    fun daSubtitulos(obj: JSONObject?): Set<String> {
        if (obj == null) return emptySet()
        // Se guarda por objeto, para no recorrerlo otra vez.
        return subtitulosDe.getOrPut(obj) { daSubtitulosLeyendo(obj) }
    }
    fun deStremio(url: String): List<AddonPuesto> = conEnlaces(url).filter { !Servidor.es(it.url) }
    suspend fun deTercerosAlDia() = deUnoEnUno { !nuestro(it.url) }
    fun deTodasLasListas(): List<String> =
        (lista.map { it.url } + otrasListas().flatten().map { it.url }).toSet().toList()
    fun dejarDeVer() {
        val visto = viendoEn ?: return
        // Cleared before the lookups, so repeated calls send at most one "fin=1" notice. If the
        // manifest has no "dedicada" object or an empty "viendo" path, the notice is simply
        // dropped.
        viendoEn = null
        val dedi = estados[visto.first]?.manifiesto?.optJSONObject("dedicada") ?: return
        val camino = dedi.optString("viendo").ifEmpty { return }
        avisarAlAddon("${base(visto.first)}/${camino.trimStart('/')}?fin=1")
    }
    fun dejarSolo(reales: Set<String>) {
        val fuera = lista.filter { normalizar(it.url) !in reales }
        if (fuera.isEmpty()) return
        lista.removeAll(fuera.toSet())
        // Los estados que aún usa alguna otra lista se quedan.
        val quedan = (otrosEstados() + listOfNotNull(estadoDelPerfil().takeIf { it.propia }))
            .flatMap { it.lista ?: emptyList() }.map { claveDe(it.url) }.toSet()
        // A state is removed only when no other list, including the profile's own list, still
        // refers to the same key.
        fuera.filter { claveDe(it.url) !in quedan }.forEach { estados.remove(it.url) }
        guardarLista()
        guardarEstados()
        Log.i("PlayerStream", "Addons: ${fuera.size} de este aparato fuera (manda la lista de la cuenta)")
    }
    fun desactivado(url: String): Boolean = lista.any { it.desactivado && mismo(it.url, url) }
    fun dispositivo(): String = URLEncoder.encode(NombreAparato.nombre(60), "UTF-8")
    fun esDedicado(url: String): Boolean = estados[url]?.manifiesto?.optJSONObject("dedicada") != null
    /**
     * This is a substring match on the lowercased URL. Entries ending in "." match any domain
     * ending, for example "uptobox.eu" and "uptobox.com".
     */
    fun esHoster(url: String): Boolean {
        val u = url.lowercase()
        return HOSTERS.any { it in u }
    }
    fun estado(url: String): EstadoAddon? = estados[url]
    fun extras(url: String, tipo: String, id: String, extra: String?, temporada: Int?, episodio: Int?): List<JSONObject> {
        // Server addresses never have extras.
        if (Servidor.es(url)) return emptyList()
        val clave = rutaStreams(url, tipo, id, extra, temporada, episodio)
        return extrasDe[clave] ?: emptyList()
    }
    /**
     * paradoHasta is in epoch milliseconds. Once it has passed, the addon is no longer braked.
     */
    fun frenado(url: String): Boolean = System.currentTimeMillis() < freno(url).paradoHasta

    fun hayDeTerceros(): Boolean = activos().any { !nuestro(it.url) }
    fun hayNuestros(): Boolean = activos().any { nuestro(it.url) }
    fun idAparato(): String = NombreAparato.id()

    fun lineaDeEstado(puesto: AddonPuesto): Pair<String, String> {
        // The order matters: disabled, then missing key, then not yet fetched, then error, then
        // the summary. An error hides the title count.
        if (puesto.desactivado) return "Desactivado" to "tenue"
        if (Servidor.es(puesto.url) && !Servidor.tieneClave(puesto.url.let(Servidor::accesoDe))) return Servidor.sinClave() to "error"
        val e = estados[puesto.url] ?: return "Trayendo su catálogo..." to "tenue"
        e.error?.let { return it to "error" }
        val m = e.manifiesto ?: return "Trayendo su catálogo..." to "tenue"
        val mirado = " · mirado ${hace(e.mirado)}"
        // A known title count takes priority over the capability summary.
        if (e.titulos > 0) return "${conMiles(e.titulos)} títulos$mirado" to "bien"
        // Del aparato se dan por sabidas películas y series de TMDB, sin
        // catálogos propios.
        val caps: Map<String, String?> = if (Servidor.es(puesto.url))
            mapOf("pelicula" to "tmdb", "serie" to "tmdb") else capacidades(m)
        val dan = listOfNotNull(
            "películas".takeIf { caps["pelicula"] != null },
            "series".takeIf { caps["serie"] != null },
        )
        val catalogos = if (Servidor.es(puesto.url)) 0 else catalogos(m)
        val da = buildList {
            if (dan.isNotEmpty()) add("enlaces de ${dan.joinToString(" y ")}")
            if (catalogos > 0) add(if (catalogos == 1) "1 catálogo" else "$catalogos catálogos")
            if (daSubtitulos(m).isNotEmpty()) add("subtítulos")
        }
        return if (da.isEmpty()) "De Stremio: no da enlaces" to "error"
        else ("De Stremio: ${da.joinToString(", ")}$mirado") to "bien"
    }
    fun localActivo(): Boolean = Ajustes.si("local_activo", true)
    fun localSinFiltros(): Boolean = deLocal("local", "local_sin_filtros")
    fun localSinOrden(): Boolean = deLocal("local", "local_sin_orden")
    suspend fun manifiesto(url: String): JSONObject? = manifiestoYMudanza(url).first

    /**
     * Flags are written only when true, so readers must treat a missing key as false.
     * LinkedHashMap keeps url and nombre first.
     */
    internal fun mapa(puesto: AddonPuesto): Map<String, Any> {
        val mapa = LinkedHashMap<String, Any>()
        mapa["url"] = puesto.url
        mapa["nombre"] = puesto.nombre
        puesto.codigo?.let { mapa["codigo"] = it }
        if (puesto.sinFiltros) mapa["sin_filtros"] = true
        if (puesto.sinOrden) mapa["sin_orden"] = true
        if (puesto.desactivado) mapa["desactivado"] = true
        if (puesto.conTexto) mapa["con_texto"] = true
        if (puesto.gestorAuto) mapa["gestor_auto"] = true
        return mapa
    }
}
