package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.FalloAddon
import com.zaldetec.nativa.datos.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import org.json.JSONObject

object Tmdb {

    private const val IMAGENES = "https://image.tmdb.org/t/p/"

    // Vigencia de las fichas guardadas (segundos).
    private const val LIBRE_EN_EMISION = 12L * 3600
    private const val EN_EMISION_DURA = 12L * 3600
    private const val TVDB_DURA = 72L * 3600
    private const val ADDON_SIN_FICHA = 3600L
    private const val ADDON_CAIDO_MS = 30_000L   // tiempo que un addon que no contesta se deja sin preguntar
    const val DESTACADA_VOTOS = 20 // mínimo de votos para considerar una ficha

    private val GENEROS_FUERA: Set<Int> = setOf(10767, 10763, 10764)

    internal val red = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    internal val fichas = Fichas()

    private var archivo: File? = null
    @Volatile private var cargado = false
    @Volatile private var cambios = 0L
    @Volatile private var sucio = false
    @Volatile private var ultimoTotal = 0
    @Volatile private var sinRecortarHasta = 0L
    @Volatile private var tamanoArchivo = 0L
    private const val USOS = "tmdb_usos.tsv"

    private val generos = HashMap<String, Map<Int, String>>()

    @Volatile private var deInicio: () -> Set<String> = { emptySet() }
    @Volatile private var protegidasDeOtros: () -> Set<String> = { emptySet() }
    private val addonCaido = ConcurrentHashMap<String, Long>()

    private val CLASES = listOf("Trailer", "Teaser", "Clip", "Featurette", "Opening Credits")
    private val idiomasDeTrailer = ConcurrentHashMap<String, Pair<String, String>>()
    private val nombresEnIngles = ConcurrentHashMap<String, String>()
    // Títulos de episodio que solo dicen su número ("Episodio 5", "Folge 3"...).
    private val NOMBRE_GENERICO = Regex("(?i)(episodio|episode|\u00e9pisode|epis\u00f3dio|folge|cap[i\u00ed]tulo)\\s*\\d+")
    private val deTvdb = ConcurrentHashMap<String, Mutex>()

    /**
     * With no mark the value is 0, so an addon is never down until it fails once.
     */
    private fun caido(clave: String) = (addonCaido[clave] ?: 0L) > System.currentTimeMillis()
    private fun apuntarCaido(clave: String) {
        // An addon that fails at time t is skipped until t + 30 s, and the next failure moves the
        // mark forward again.
        addonCaido[clave] = System.currentTimeMillis() + ADDON_CAIDO_MS
    }

    // Añade los resultados de búsqueda aún no vistos de películas, series y personas,
    // con lo que se parece su título al texto buscado.
    private fun buscarJuntar(
        vistos: HashSet<String>,
        hallados: ArrayList<Pair<JSONObject, Double>>,
        texto: String,
        respuestas: List<JSONObject?>
    ) {
        for (respuesta in respuestas) {
            val resultados = respuesta?.optJSONArray("results") ?: continue
            for (i in 0 until resultados.length()) {
                val resultado = resultados.getJSONObject(i)
                val tipo = resultado.optString("media_type")
                if (listOf("movie", "tv", "person").contains(tipo) &&
                    vistos.add(tipo + "/" + resultado.optLong("id"))) {
                    val titulo = resultado.optString("title").ifEmpty { resultado.optString("name") }
                    val original = resultado.optString("original_title").ifEmpty { resultado.optString("original_name") }
                    hallados.add(Pair(resultado, Busqueda.parecido(texto, titulo, original)))
                }
            }
        }
    }

    private fun contarDelAddon(ficha: JSONObject, temporadas: List<Int>, capitulos: Int): JSONObject {
        // With no seasons the ficha is left as it was. The episode count is written only when
        // positive, so a zero never overwrites it.
        if (temporadas.isNotEmpty()) {
            ficha.put("number_of_seasons", temporadas.size)
            if (capitulos > 0) ficha.put("number_of_episodes", capitulos)
        }
        return ficha
    }

    // La ficha guardada de un addon, si es de ese proveedor y sigue vigente.
    private fun deAddonAlDiaVigente(clave: String, prov: String, id: String): JSONObject? {
        val ficha = fichas.get(clave)
        if (ficha != null && ficha.optString("_prov") == prov) {
            // A stored addon ficha is thrown away if the fill setting has changed since it was
            // saved. An old ficha without "_rel" counts as saved with fill on. When "id" is null
            // it lasts 1 h, while airing 12 h, and otherwise 72 h.
            if (ficha.optBoolean("_rel", true) == Proveedores.relleno(tipoDatos("tv/$id")) &&
                System.currentTimeMillis() / 1000 - ficha.optLong("_cuando") <
                (if (ficha.isNull("id")) ADDON_SIN_FICHA else if (enEmision(id)) EN_EMISION_DURA else TVDB_DURA)) {
                return ficha
            }
        }
        return null
    }

    private fun deSoloAnime(clave: String, claveTmdb: String) =
        DeAddon.soloAnime(Proveedores.prefijosDe(
            clave, if (claveTmdb.startsWith("movie/")) "movie" else "series"))

    /** La ficha con los metadatos de su addon encima; null si no tiene addon,
     * si está caído o si no contesta. */
    private suspend fun deSuAddon(claveTmdb: String, ficha: JSONObject): JSONObject? {
        val idAddon = addonDe(claveTmdb, ficha) ?: return null
        val t = tipoDatos(claveTmdb, ficha)
        val name = Addons.estado(idAddon)?.manifiesto?.optString("name")
            ?.takeIf { it.isNotEmpty() } ?: Addons.sitio(idAddon)
        // The down check comes before any request, so a down addon costs no network time.
        if (caido(idAddon)) return null
        val meta = try {
            metaDeAddon(idAddon, claveTmdb, ficha)
        } catch (e: FalloAddon) {
            // Caído: va lo nuestro, y no se le vuelve a preguntar enseguida.
            Log.w("PlayerStream", "Metadatos: $name no contesta ($claveTmdb: ${e.message}); va lo nuestro y se vuelve a intentar en ${ADDON_CAIDO_MS / 1000} s")
            apuntarCaido(idAddon)
            return null
        }
        val resultado: JSONObject
        if (meta == null) {
            Log.i("PlayerStream", "Metadatos: $claveTmdb no está en $name (va lo nuestro)")
            // A copy made through toString, so the "_prov" written on return never touches the
            // ficha that was passed in.
            resultado = JSONObject(ficha.toString())
        } else {
            resultado = DeAddon.sobreLaFicha(ficha, meta, claveTmdb.startsWith("movie/"),
                Proveedores.relleno(t), name, idiomaCorto)
            // En series, el número de temporadas y de episodios sale de lo que trae el addon.
            if (claveTmdb.startsWith("tv/")) {
                if (!deSoloAnime(idAddon, claveTmdb)) {
                    val mapa = DeAddon.temporadas(meta)
                    // Season 0 is left out. For example, seasons {0: 3, 1: 10, 2: 8} give 2
                    // seasons and 18 episodes.
                    val reales = mapa.keys.filter { it > 0 }
                    val total = reales.sumOf { mapa[it]?.length() ?: 0 }
                    contarDelAddon(resultado, reales, total)
                } else {
                    // Anime: el recuento guardado de sus entradas, si es de este addon.
                    val ent = fichas.get("deaddon:" + claveTmdb.substringAfter('/'))
                    val temporadas = ent?.optJSONArray("temporadas")
                    // The stored anime count is reused only when it came from this same addon and
                    // has an id.
                    if (ent != null && temporadas != null &&
                        ent.optString("_prov") == Proveedores.idCorto(idAddon) &&
                        !ent.isNull("id")) {
                        val tempLista = ArrayList<Int>()
                        for (i in 0 until temporadas.length()) tempLista.add(temporadas.getInt(i))
                        contarDelAddon(resultado, tempLista, ent.optInt("capitulos"))
                    }
                }
            }
        }
        // This "_prov" is what deAddonAlDiaVigente compares against the provider on the next read.
        return resultado.put("_prov", Proveedores.idCorto(idAddon))
    }

    // En emisión ⇔ su ficha no indica "Ended".
    private fun enEmision(clave: String) = fichas.get("tv/$clave")?.optString("status") != "Ended"

    private fun deTvdbAlDiaVigente(clave: String, id: String): JSONObject? {
        val ficha = fichas.get(clave) ?: return null
        // With >=, a ficha exactly at its age limit already counts as stale.
        if (System.currentTimeMillis() / 1000 - ficha.optLong("_cuando") >=
            (if (enEmision(id)) EN_EMISION_DURA else TVDB_DURA)) return null
        return ficha
    }
}
