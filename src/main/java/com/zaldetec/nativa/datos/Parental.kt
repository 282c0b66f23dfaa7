package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

object Parental {

    // Géneros infantiles: con tope 7 y sin clasificación, la obra necesita al menos uno.
    private val INFANTILES = setOf(10751, 10762)   // Familia, Infantil
    // Géneros que excluyen una obra sin clasificación cuando el tope es de hasta 12.
    private val DUROS  = setOf(27, 53, 80, 10752, 10768)   // Terror, Suspense, Crimen, Bélica, Política
    // Lista blanca para 7: animación/familia/comedia/aventura/fantasía... sin terror/violencia.
    private val APTOS_7 = setOf(16, 10751, 10762, 35, 12, 14, 10402, 99, 10759, 10765)

    // Clasificación, marca de adulto y géneros ya conocidos de una obra.
    class Sabido(val cert: String?, val adulto: Boolean, val generos: List<Int>)

    const val A_LA_VEZ = 6                          // peticiones simultáneas como máximo
    @Volatile var masALaVez = 0               // máximo de peticiones simultáneas observado
        private set

    // Lo sabido se guarda por clave, sin depender de que la ficha siga en caché.
    // Se borra con olvidar().
    internal val sabidas = ConcurrentHashMap<String, Sabido>()
    private val pedidas = ConcurrentHashMap<String, Deferred<Unit>>()   // una petición por clave
    internal val aLaVez = Semaphore(A_LA_VEZ)
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    internal val avisoPendiente = AtomicBoolean(false)
    internal val enMarcha = AtomicInteger(0)
    var version by mutableIntStateOf(0)        // se incrementa tras llegar respuestas nuevas
        private set
    // Sustituibles (p. ej. en pruebas): cómo se lee una ficha ya en caché y cómo se trae.
    internal var fichaDe: (String) -> JSONObject? = { clave -> Tmdb.ficha(clave) }
    internal var traer: suspend (String) -> JSONObject? = { clave ->
        val actual = Tmdb.ficha(clave)
        Tmdb.traer(
            clave,
            actual != null &&
                actual.has("_libre") &&
                !actual.optBoolean("_sin_tvdb") &&
                !actual.has("cert") &&
                Tmdb.esLibre
        )
    }

    // Agrupa los avisos: como mucho un incremento de versión cada 150 ms.
    internal fun avisar() {
        // Only the first call in a window schedules a launch; later calls within the 150 ms share
        // that one increment.
        if (avisoPendiente.compareAndSet(false, true)) {
            ambito.launch {
                delay(150)
                // The flag is cleared before incrementing, so a notice that arrives meanwhile
                // schedules a new round instead of being lost.
                avisoPendiente.set(false)
                version++
            }
        }
    }

    private fun falta(o: Obra): Boolean =
        !sabidas.containsKey(o.clave) && !conClasificacion(fichaDe(o.clave))

    // Ids de género de una ficha de TMDB.
    internal fun generosDe(j: JSONObject?): List<Int> {
        // Returns an empty list for a null ficha or a missing "genres" array. Ids of 0 or less,
        // including the optInt default, are dropped.
        val arr = j?.optJSONArray("genres") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optInt("id")?.takeIf { v -> v > 0 } }
    }

    // Pide en segundo plano la ficha de una clave como "movie/123" o "tv/456"; una sola petición por clave.
    private fun pedir(clave: String): Deferred<Unit> {
        // Concurrent callers share one Deferred. Entries are kept after a successful completion, so
        // each key is fetched at most once until olvidar().
        return pedidas.computeIfAbsent(clave) {
            ambito.async {
                var fallo = false
                // Only keys of the form "type/digits" are fetched. substringAfter returns the
                // whole key when there is no '/', hence the contains check.
                val ficha = if (clave.substringAfter('/', clave).all(Char::isDigit) && clave.contains('/')) {
                    aLaVez.withPermit {
                        enMarcha.incrementAndGet().let { v -> if (v > masALaVez) masALaVez = v }
                        // A failure leaves the key without a Sabido and frees it to be requested
                        // again, and awaitAll does not throw.
                        try { traer(clave) } catch (e: Exception) { fallo = true; null } finally { enMarcha.decrementAndGet() }
                    }
                } else null
                if (fallo) { pedidas.remove(clave); return@async }
                // This is stored before avisar(), so the re-evaluation it triggers already finds
                // the data.
                sabidas[clave] = Sabido(
                    certDe(ficha, esPelicula = clave.startsWith("movie/")),
                    ficha?.optBoolean("adult") == true,
                    generosDe(ficha)
                )
                avisar()
            }
        }
    }

    suspend fun asegurar(obras: Collection<Obra>, reglas: Reglas? = reglas()) {
        // Without an age limit permitida() never requests anything, so there is nothing to fetch.
        reglas?.edad ?: return
        obras.filter(::falta).map { pedir(it.clave) }.awaitAll()
    }

    // Clasificación US de una ficha: el campo "cert" si lo trae; si no, la de
    // release_dates (películas) o content_ratings (series).
    fun certDe(ficha: JSONObject?, esPelicula: Boolean): String? {
        ficha ?: return null
        // An explicit "cert" field takes precedence over release_dates and content_ratings.
        ficha.optString("cert").trim().takeIf { it.isNotEmpty() }?.let { return it }
        if (esPelicula) {
            val lanz = ficha.optJSONObject("release_dates")?.optJSONArray("results") ?: return null
            for (i in 0 until lanz.length()) {
                val bloque = lanz.optJSONObject(i) ?: continue
                // Only the US block counts; its first non-empty certification wins.
                if (bloque.optString("iso_3166_1") != "US") continue
                val certs = bloque.optJSONArray("release_dates") ?: continue
                (0 until certs.length())
                    .map { certs.optJSONObject(it)?.optString("certification")?.trim().orEmpty() }
                    .firstOrNull { it.isNotEmpty() }?.let { return it }
            }
            return null
        }
        val ratings = ficha.optJSONObject("content_ratings")?.optJSONArray("results") ?: return null
        for (i in 0 until ratings.length()) {
            val bloque = ratings.optJSONObject(i) ?: continue
            if (bloque.optString("iso_3166_1") != "US") continue
            bloque.optString("rating").trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    // ¿La ficha ya trae algún dato de clasificación?
    fun conClasificacion(ficha: JSONObject?): Boolean =
        ficha != null && (
            ficha.has("cert") ||
                ficha.has("release_dates") ||
                ficha.has("content_ratings")
            )

    // Edad mínima US que impone un cert concreto. null = cert que esta API no sabe convertir.
    fun edadDe(cert: String?): Int? = DE_EEUU[cert?.trim()?.uppercase().orEmpty()]

    fun esDeEeuu(cert: String?): Boolean = edadDe(cert) != null

    // Cuántas claves se han pedido.
    val cuantasPedidas: Int get() = pedidas.size

    /**
     * Clearing pedidas lets every key be requested again.
     */
    internal fun olvidar() { sabidas.clear(); pedidas.clear(); masALaVez = 0 }

    // Equivalencias US → edad mínima.
    private val DE_EEUU = mapOf(
        "G" to 0, "TV-Y" to 0, "TV-G" to 0,
        "TV-Y7" to 7, "TV-Y7-FV" to 7,
        "PG" to 10, "TV-PG" to 10,
        "PG-13" to 13, "TV-14" to 14,
        "R" to 17, "TV-MA" to 17,
        "NC-17" to 18,
    )

    // Parámetros de discover que limitan por certificación US según la edad del perfil.
    fun paraDiscover(): Map<String, String> = reglas()?.edad?.let { max ->
        mapOf("certification_country" to "US",
            "certification.lte" to when { max >= 16 -> "PG-13"; max >= 10 -> "PG"; else -> "G" })
    } ?: emptyMap()

    // Con tope de 7 o menos, parámetros de una lista familiar por géneros; si no, null.
    fun listaFamiliar(ruta: String, reglas: Reglas?, verFiltros: Boolean = false): Map<String, String>? {
        if (verFiltros) return null
        // Returns null when there is no limit or the limit is above 7.
        if (reglas?.edad == null || reglas.edad > 7) return null
        return mapOf(
            "sort_by" to "popularity.desc",
            "with_genres" to if (ruta == "pelicula") "10751" else "10751|10762",
            "include_adult" to "false"
        )
    }

    // Usa la clasificación de la ficha en caché o lo ya sabido de la obra; si no hay
    // nada, la pide en segundo plano y la oculta mientras tanto.
    fun permitida(obra: Obra, reglas: Reglas?): Boolean =
        if (reglas == null) true else if (reglas.edad != null) {
            // Lectura para volver a evaluar cuando lleguen respuestas nuevas.
            version
            val ficha = fichaDe(obra.clave)
            if (conClasificacion(ficha)) {
                permitido(
                    reglas,
                    obra.generoIds.ifEmpty { generosDe(ficha) },
                    ficha?.optBoolean("adult") == true,
                    certDe(ficha, obra.tipo == "pelicula")
                )
            } else {
                // Nothing known yet: one background request starts and the work stays hidden; the
                // read of version above re-evaluates this once the answer arrives.
                val sabido = sabidas[obra.clave] ?: run { pedir(obra.clave); return false }
                permitido(
                    reglas,
                    obra.generoIds.ifEmpty { sabido.generos },
                    sabido.adulto, sabido.cert
                )
            }
        } else {
            // Without an age limit only the cached ficha is used. If it is missing, adulto is
            // false and cert is null, so the work is allowed.
            val ficha = fichaDe(obra.clave)
            permitido(
                reglas,
                obra.generoIds.ifEmpty { generosDe(ficha) },
                ficha?.optBoolean("adult") == true,
                certDe(ficha, obra.tipo == "pelicula")
            )
        }

    fun permitido(reglas: Reglas?, generoIds: Collection<Int>, adulto: Boolean, cert: String?): Boolean {
        reglas ?: return true
        // The adult flag hides a work even when the profile has no age limit.
        if (adulto) return false
        val minUs = edadDe(cert)
        // Only NC-17 maps to 18 or more; R and TV-MA map to 17 and are not hidden by this rule.
        if (reglas.ocultarAdultos && minUs != null && minUs >= 18) return false
        val edad = reglas.edad ?: return true
        // A known US cert decides on its own and genres are ignored. For example, PG (10) passes
        // with a limit of 12 but not with 7.
        minUs?.let { return it <= edad }
        val generos = generoIds.toSet()
        return when {
            // With no known cert, a limit of 7 needs at least one infantile genre and every genre
            // in APTOS_7. An empty genre list is always hidden.
            edad <= 7 -> generos.any { it in INFANTILES } && APTOS_7.containsAll(generos)
            edad <= 12 -> generos.none { it in DUROS }
            else -> 27 !in generos
        }
    }

    // Reglas del perfil activo. null = sin restricciones.
    class Reglas(val edad: Int?, val ocultarAdultos: Boolean)

    fun reglas(): Reglas? {
        // Perfil infantil: su edad si es 7, 12 o 16; si no, 7.
        val edad = Perfiles.actual
            ?.takeIf { it.infantil }
            ?.let { p -> p.edad.takeIf { it in setOf(7, 12, 16) } ?: 7 }
        /**
         * An infantile profile always hides adult content, whatever the setting says.
         */
        val ocultar = Ajustes.si("ocultar_adultos") || edad != null
        /**
         * Null only when the profile is not infantile and the setting is off.
         */
        return if (edad == null && !ocultar) null else Reglas(edad, ocultar)
    }

    // Con las reglas del perfil activo.
    fun permitida(obra: Obra): Boolean = permitida(obra, reglas())
}
