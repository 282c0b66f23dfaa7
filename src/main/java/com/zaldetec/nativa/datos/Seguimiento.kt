/*
 * Keeps each profile's watch progress, saved titles and playback position in step with the Simkl
 * and Trakt accounts linked to it. The Seguimiento singleton owns the shared state: tokens and app
 * keys read through Comunes, a per-profile sync state read and written through Datos, and
 * in-memory schedules, counters and status messages. vuelta decides which connected service is due
 * and calls sincronizar. sincronizar takes the candado mutex and runs sincronizarYa, which first
 * pulls remote watched and paused items into local progress and then pushes local watched items
 * back. Player callbacks (alVer, alPausa, alCerrar) send scrobbles in a background scope, and
 * mandarMarcas pushes manual marks. Servicio holds the history and scrobble calls common to both
 * services, while Simkl and Trakt implement sign-in, activity, watched items, watchlist and lists.
 */
package com.zaldetec.nativa.datos

import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.Salvapantallas
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Seguimiento {

    private const val CADA_TRAKT = 10000L
    /**
     * 600000 ms is ten minutes: caducado only counts a new token failure once this long has passed
     * since the last counted one.
     */
    private const val ENTRE_FALLOS = 600000L
    private const val ESPERAS = "seguimiento_esperas"
    /**
     * caducado disconnects when the counted failures reach this value, three.
     */
    private const val FALLOS_PARA_DESCONECTAR = 3
    private const val FORMA_VISTOS = 2
    private const val FRENO = 300000L
    private const val PAGINA = 250
    private const val POR_ENVIO = 200
    /**
     * 5184000 seconds is 60 days (60 × 86400).
     */
    private const val QUITADOS_DURAN = 5184000L
    /**
     * Out-of-band redirect URI; Trakt.renovar sends the same value when refreshing a token.
     */
    const val REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob"
    private const val SIMKL_MIN = 900000L
    private const val TOPE_DE_GOLPE = 20
    private const val TRAS_SCROBBLE = 600L
    private const val USANDOLA = 300000L

    @Volatile
    var avisar: ((String) -> Unit)? = null
    /**
     * Key of the last closed video and the wall-clock ms of the close; alVer ignores a reopen of
     * the same key within 10 s of it.
     */
    private var cerrada: Pair<String, Long>? = null
    @Volatile
    var deQuien: String? = null
        private set
    /**
     * alMarcar sets this under the pendMarcar lock and launches marcarPendientes only when it was
     * false, so repeated marks share one running job.
     */
    internal var marcando = false
    @Volatile
    var reproduciendo = false
    /**
     * Elapsed-realtime ms of the latest alMarcar call; elapsedRealtime is monotonic, so wall-clock
     * changes do not move it.
     */
    @Volatile
    internal var ultimaMarca = 0L
    /**
     * Key, position and duration (seconds) of the item playing now; set by alVer and alPausa,
     * taken and cleared by alCerrar.
     */
    @Volatile
    private var viendo: Triple<String, Double, Double>? = null
    /**
     * Wall-clock ms at which each service last started a sync; vuelta spaces Simkl syncs by 15
     * minutes with it and clears it when the profile changes.
     */
    private val ultimaSinc = ConcurrentHashMap<String, Long>()
    /**
     * Per service, the wall-clock ms until which vuelta skips that service.
     */
    internal val frenado = ConcurrentHashMap<String, Long>()
    /**
     * vuelta returns without syncing while this is false or while reproduciendo is true.
     */
    @Volatile
    var delante = true

    val NOMBRES = mapOf("simkl" to "Simkl", "trakt" to "Trakt")
    val CREAR_APP = mapOf(
        "simkl" to "https://simkl.com/settings/developer/",
        "trakt" to "https://trakt.tv/oauth/applications/new",
    )
    internal val JSON_T = "application/json".toMediaType()
    internal val red = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
    /**
     * SupervisorJob keeps one failing scrobble or save job from cancelling the others launched
     * here; the work runs on the IO dispatcher.
     */
    private val alcance = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + Seguro,
    )
    /**
     * Held by sincronizar and mandarMarcas, which both read the whole state with leerEstado,
     * change it and write it back; without the lock one write would drop the other's changes.
     */
    internal val candado = Mutex()
    internal val enOrden = Mutex()
    /**
     * CONFLATED keeps at most one pending wake-up, so many despertar calls collapse into one;
     * vuelta consumes it with tryReceive.
     */
    private val despierta = Channel<Unit>(Channel.CONFLATED)
    /**
     * Keyed "service|key" to epoch seconds; sincronizarYa does not push a watched key whose entry
     * here is 600 s old or younger.
     */
    internal val finScrobble = ConcurrentHashMap<String, Long>()

    /**
     * Per-service status text observed by the UI through Compose snapshots; an empty string means
     * nothing to show.
     */
    val dice = SnapshotStateMap<String, String>()
    /**
     * Key to (watched flag, profile id), guarded by synchronized in alMarcar; a second mark for
     * the same key replaces the value but keeps its original place in the order.
     */
    internal val pendMarcar = LinkedHashMap<String, Pair<Boolean, String>>()
    /**
     * Next due wall-clock ms per service; vuelta reads it only for Trakt and clears it on wake-up
     * or profile change.
     */
    private val proxima = ConcurrentHashMap<String, Long>()
    /**
     * Consecutive failed syncs per service, fed into ReglasListasSeg.esperaTrasFallo; a success
     * removes the entry.
     */
    private val fallosSeguidos = ConcurrentHashMap<String, Int>()
    /**
     * Services owed a sync regardless of the screensaver rule in vuelta; starts with both and is
     * refilled on wake-up or profile change.
     */
    private val pendiente: MutableSet<String> =
        ConcurrentHashMap.newKeySet<String>().also { it.addAll(NOMBRES.keys) }
    /**
     * Services that got a disappeared-items warning during the current sincronizarYa; cleared at
     * its start so the warning in dice is not blanked at the end of that pass.
     */
    private val avisados = HashSet<String>()
    /**
     * "profile|service" to what ReglasTraer.loQueTiene made of a complete read; removed when the
     * read was cut or failed, and handed to ReglasTraer.limpiarQuitados.
     */
    private val leidoEntero = ConcurrentHashMap<String, Map<String, Long>>()

    // Une a cada lista guardada las claves nuevas, sin repetir
    private fun apuntarPendientes(estado: JSONObject, poner: List<String>, quitar: List<String>) {
        // A missing array counts as empty, and toMutableSet keeps first-seen order: ["a","b"] plus
        // ["b","c"] gives ["a","b","c"].
        fun con(nombre: String, nuevas: List<String>): JSONArray {
            val antes = (0 until (estado.optJSONArray(nombre)?.length() ?: 0)).map { estado.getJSONArray(nombre).optString(it) }
            return JSONArray((antes + nuevas).toMutableSet().toList())
        }
        estado.put("pendientes", con("pendientes", poner))
        estado.put("pendientes_quitar", con("pendientes_quitar", quitar))
    }

    /**
     * Runs when a service rejects the token; only repeated failures spread over time lead to a
     * disconnect.
     */
    internal fun caducado(servicio: Servicio) {
        val guardados = tokens()
        // If the stored token already differs from the one this Servicio was built with, it was
        // replaced elsewhere (for example by a renewal), so this failure is not counted.
        if (guardados.optJSONObject(servicio.k)?.optString("token").let { it != null && it != servicio.tok?.optString("token") }) return
        val datos = Datos.leer("seguimiento_esperas")
        val alPerfil = "${perfil()}|${servicio.k}"
        // Hash of the failing token: a counter saved for an older token no longer matches, so
        // counting starts again at 1 for a new one.
        val huella = (servicio.tok?.optString("token") ?: "").hashCode().toString()
        val spot = datos.optJSONObject(alPerfil)?.takeIf { it.optString("h") == huella }
        val ahora = System.currentTimeMillis()
        // First failure gives 1; another within ten minutes keeps the same n; one after ten
        // minutes adds 1. So reaching 3 takes failures spread over at least twenty minutes.
        val intentos = if (spot == null) 1
        else if (ahora - spot.optLong("ultimo") >= ENTRE_FALLOS) spot.optInt("n") + 1
        else spot.optInt("n")
        if (intentos < FALLOS_PARA_DESCONECTAR) {
            // Writes only when the count is new or changed, so quick retries do not rewrite
            // storage each time.
            if (spot == null || intentos != spot.optInt("n")) {
                datos.put(alPerfil, JSONObject().put("h", huella).put("n", intentos).put("ultimo", ahora))
                Datos.guardarYa("seguimiento_esperas", datos)
            }
            Log.i("PlayerStream", "${servicio.nombre}: no se ha podido renovar ($intentos de $FALLOS_PARA_DESCONECTAR); se espera a la de otro aparato, sin desconectar")
            return
        }
        // At the threshold the counter is dropped, the token removed, the status text set and the
        // avisar callback invoked if present.
        datos.remove(alPerfil)
        Datos.guardarYa("seguimiento_esperas", datos)
        Log.i("PlayerStream", "${servicio.nombre}: la conexión ya no vale; desconectado")
        guardarToken(servicio.k, null)
        dice[servicio.k] = "La conexión ha caducado. Vuelve a conectar."
        avisar?.invoke("${servicio.nombre}: la conexión ha caducado. Vuelve a conectarlo en Ajustes → Cuenta → Conexiones.")
    }

    /**
     * clave("tv", 1399, 1, 3) gives "tv/1399:1x3"; clave("movie", 603) gives "movie/603". Series
     * ids may be negative, giving "tv/-81189:…".
     */
    private fun clave(tipo: String, n: Long, temporada: Int? = null, episodio: Int? = null): String =
        if (tipo == "movie") "movie/$n" else "tv/$n:${temporada}x$episodio"

    internal fun conectados(): List<Servicio> {
        // With private history on, no service counts as connected, so nothing syncs, scrobbles or
        // saves.
        if (Ajustes.si("historial_privado")) return emptyList()
        // Builds a fresh Servicio per call, so each one carries the tokens stored at that moment.
        return NOMBRES.keys.filter { conectado(it) != null }.map { servicio(it) }
    }

    // Duración en segundos según TMDB; 0 si no se sabe
    private suspend fun duracion(o: O): Double = try {
        // Films use runtime; series use the first episode_run_time entry. A runtime of 42 gives
        // 2520.0 seconds, and any exception gives 0.0.
        val minutos = if (o.tipo == "movie") {
            Tmdb.traer("movie/${o.n}")?.optInt("runtime") ?: 0
        } else {
            Tmdb.traer("tv/${o.n}")?.optJSONArray("episode_run_time")?.optInt(0) ?: 0
        }
        minutos * 60.0
    } catch (e: Exception) {
        0.0
    }

    /**
     * Accepts numbers and numeric strings: 3 and "3" give 3, but 3.0 turns into "3.0" and gives
     * null.
     */
    private fun entero(valor: Any?): Int? = valor?.toString()?.toIntOrNull()

    /**
     * Writes the state of the current profile, or of "aparato" when none is active, and returns
     * what Datos.guardarYa reports.
     */
    internal fun escribirEstado(estado: JSONObject): Boolean =
        Datos.guardarYa("seguimiento_" + perfil(), estado)

    /** Manda al servicio lo guardado aquí que allí no está, y quita allí lo que aquí se quitó. */
    internal suspend fun guardadosDeAqui(servicio: Servicio, datos: JSONObject, datosAqui: JSONObject) {
        // "guardados" is the last snapshot of the service's watchlist (key to epoch seconds); with
        // no snapshot yet nothing is pushed or removed.
        val guardados = datos.optJSONObject("guardados") ?: return
        // clavesGuardadas runs on the main thread.
        val aqui = withContext(Dispatchers.Main) { clavesGuardadas() }

        // Saved here but absent from the snapshot of the service.
        val nuevos = aqui.filter { !guardados.has(it) }
        val quitados = datosAqui.optJSONObject("guardados_quitados") ?: JSONObject()
        // In the snapshot but no longer saved here, and recorded in the local guardados_quitados,
        // so it was removed here on purpose.
        val quitar = guardados.keys().asSequence()
            .filter { it !in aqui && quitados.has(it) }.toList()

        try {
            if (nuevos.isNotEmpty()) {
                // The snapshot gains the keys only after guardar returns, so a failed send leaves
                // them out and they are sent again on the next pass.
                servicio.guardar(nuevos)
                val ahora = System.currentTimeMillis() / 1000
                nuevos.forEach { guardados.put(it, ahora) }
                Log.i("PlayerStream", "${servicio.nombre}: ${nuevos.size} guardados de aquí mandados")
            }
            if (quitar.isEmpty()) return
            // Simkl.quitarGuardados returns false, so for Simkl the keys stay in the snapshot and
            // stay candidates for removal.
            if (servicio.quitarGuardados(quitar)) {
                quitar.forEach { guardados.remove(it) }
                Log.i("PlayerStream", "${servicio.nombre}: ${quitar.size} guardados quitados allí")
            }
        } catch (e: Caducado) {
            // Rethrown so sincronizarYa can count the token failure through caducado.
            throw e
        } catch (e: Exception) {
            // Se vuelve a intentar en otra sincronización
            Log.i("PlayerStream", "${servicio.nombre}: no se ha podido mandar lo guardado (${e.message}); luego")
        }
    }

        /**
         * Pulls the service watchlist into the local saved list, removes here what vanished there,
         * pushes local saves back and then publishes the service lists; semanal forces a full
         * review.
         */
        private suspend fun guardadosYListas(servicio: Servicio, datos: JSONObject, previo: JSONObject, semanal: Boolean = false) {
            try {
                // Map of key to (listed-at epoch seconds, item) as the service reports it.
                val guardados = servicio.guardados()
                val previos = datos.optJSONObject("guardados")
                val aqui = withContext(Dispatchers.Main) { guardadosPorClaveActual() }
                val quitados = previo.optJSONObject("guardados_quitados") ?: JSONObject()
                val traer = LinkedHashMap<String, JSONObject>()
                val quitar = ArrayList<String>()
                // Se trae lo que no está aquí, es nuevo respecto a la última foto (o se repasa
                // todo) y no se quitó aquí después de guardarlo en el servicio.
                for ((clave, valor) in guardados) {
                    val nuevo = semanal || previos == null || !previos.has(clave)
                    // Brought only if it was listed after any local removal: listed at 1000 and
                    // removed here at 1200 stays away; listed again at 1300 comes back.
                    if (!aqui.containsKey(clave) && nuevo && quitados.optLong(clave) < valor.first) {
                        val item = JSONObject()
                            .put("tipo", valor.second.tipo)
                            .put("tmdb", valor.second.tmdb)
                            .put("titulo", valor.second.titulo)
                            .put("cartel", "")
                        // When the service gave no usable timestamp, the save is dated now.
                        traer[clave] = item.put("cuando", valor.first.takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000))
                    }
                }
                if (previos != null) {
                    val vistosAqui = withContext(Dispatchers.Main) { vistosAqui() }
                    // Was in the last snapshot with a positive mark, has left the service, is
                    // still saved here and has not been watched here.
                    val desaparecidos = previos.keys().asSequence()
                        .filter { clave ->
                            !guardados.containsKey(clave) && aqui.containsKey(clave) &&
                                clave !in vistosAqui && previos.optLong(clave) > 0
                        }
                        .toList()
                    // Si desaparecen más de 20 de golpe no se quita nada aquí y se avisa.
                    if (desaparecidos.size > 20) {
                        Log.w("PlayerStream", "${servicio.nombre}: ${desaparecidos.size} guardados han desaparecido de golpe; no se toca nada")
                        dice[servicio.k] = "En ${servicio.nombre} han desaparecido ${desaparecidos.size} guardados de golpe: aquí no se ha quitado nada."
                        avisados.add(servicio.k)
                    } else {
                        quitar.addAll(desaparecidos)
                    }
                }
                if (traer.isNotEmpty() || quitar.isNotEmpty()) {
                    // juntarYQuitarListas runs on the main thread and only when there is something
                    // to add or remove.
                    withContext(Dispatchers.Main) { juntarYQuitarListas(traer, quitar) }
                }
                if (semanal && traer.isNotEmpty()) {
                    // On a full review, the brought keys are handed to Traidos.apuntar for the
                    // active profile, if any.
                    Perfiles.actual?.id?.let { id -> Traidos.apuntar("guardados", id, traer.keys) }
                }
                if (traer.isNotEmpty() || quitar.isNotEmpty()) {
                    Log.i("PlayerStream", "${servicio.nombre}: ${traer.size} guardados traídos y ${quitar.size} quitados aquí")
                }
                // Nueva foto de lo guardado en el servicio, con la marca de cada clave.
                val marcas = JSONObject()
                for ((clave, valor) in guardados) marcas.put(clave, valor.first)
                // The snapshot is replaced before guardadosDeAqui so that call compares local
                // saves against the service's current contents.
                datos.put("guardados", marcas)
                // The whole local state is passed as datosAqui because guardados_quitados lives at
                // its top level.
                guardadosDeAqui(servicio, datos, previo)

                val listas = listOf(ListasSeg.Lista("${servicio.k}:guardados", servicio.nombreGuardados,
                    guardados.values.map { it.second }, "")) + servicio.otrasListas()
                // guardarListas runs on IO and its result goes to alPonerListasSeguimiento on the
                // main thread.
                val puestas = withContext(Dispatchers.IO) { guardarListas(servicio, listas) }
                withContext(Dispatchers.Main) { alPonerListasSeguimiento(servicio, listas, puestas, semanal) }
                // Cleared only after the watchlist and every list were handled without an
                // exception.
                datos.remove("listas_pendientes")   // pendiente saldada
            } catch (e: Caducado) {
                throw e
            } catch (e: Exception) {
                // Cancellation is rethrown so it is not logged or stored as a failed attempt.
                if (e is CancellationException) throw e
                Log.i("PlayerStream", "${servicio.nombre}: no se han podido traer lo guardado ni las listas (${e.message}): otra vez en un minuto")
                // sincronizarYa passes this timestamp to ReglasListasSeg.tocaReintentar to decide
                // when to try the lists again.
                datos.put("listas_pendientes", System.currentTimeMillis())
            }
        }

    /**
     * True when the key is neither in nuevos nor in slugsSeguidas and has a Guardado dated at most
     * 120 s after its progress value: progress 1000 with cuando 1100 passes, with 1121 it fails;
     * no Guardado gives false.
     */
    private fun esReciente(
        nuevos: Map<String, *>, slugsSeguidas: Set<String>, guardados: Map<String, Guardado>,
        progreso: JSONObject, e: String
    ): Boolean = !nuevos.containsKey(e) && e !in slugsSeguidas
            && (guardados[e]?.run { cuando <= progreso.optLong(e) + 120 } ?: false)

    /**
     * Arma el historial: peliculas con sus ids y series agrupadas por temporada y episodio,
     * cada una con su hora de visto si la hay.
     */
    private fun historial(claves: List<Pair<String, Long?>>): JSONObject {
        // Entries whose key obra cannot parse are skipped; an empty input gives an empty object,
        // which anadir and quitar skip without sending.
        val pelis = JSONArray()
        // LinkedHashMap keeps series in first-seen order; episodes inside a season keep input
        // order.
        val series = linkedMapOf<Long, MutableMap<Int, JSONArray>>()
        for ((clave, cuando) in claves) {
            val obra = obra(clave) ?: continue
            if (obra.tipo == "movie") {
                val item = JSONObject().put("ids", ids(obra.n))
                // watched_at is added only for a known, positive time; quitar passes null for
                // every key, so removals carry no times.
                if (cuando != null && cuando > 0) item.put("watched_at", iso(cuando))
                pelis.put(item)
                continue
            }
            // Las temporadas se ordenan por numero
            val temporadas = series.getOrPut(obra.n) { sortedMapOf() }
            val episodios = temporadas.getOrPut(obra.s!!) { JSONArray() }
            val episodio = JSONObject().put("number", obra.e)
            if (cuando != null && cuando > 0) episodio.put("watched_at", iso(cuando))
            episodios.put(episodio)
        }
        val historial = JSONObject()
        if (pelis.length() > 0) historial.put("movies", pelis)
        if (series.isNotEmpty()) {
            val shows = series.map { (n, temporadas) ->
                JSONObject().put("ids", ids(n)).put("seasons", JSONArray(temporadas.map { (t, episodios) ->
                    JSONObject().put("number", t).put("episodes", episodios)
                }))
            }
            historial.put("shows", JSONArray(shows))
        }
        return historial
    }

    /** Los ids cruzados: positivo es tmdb, el resto tvdb con el signo cambiado. */
    private fun ids(n: Long): JSONObject =
        if (n > 0) JSONObject().put("tmdb", n) else JSONObject().put("tvdb", -n)

    /**
     * Second precision in UTC with a trailing Z.
     */
    private fun iso(segundos: Long): String =
        DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(segundos))

    /**
     * The state is stored per profile under "seguimiento_<profile>", with "aparato" when no
     * profile is active.
     */
    internal fun leerEstado(): JSONObject = Datos.leer("seguimiento_" + perfil())


    // Manda a cada servicio conectado lo marcado como visto o sin ver. Lo que no se puede
    // mandar queda apuntado como pendiente para la próxima vez.
    suspend fun mandarMarcas(miembro: String, marcas: List<Pair<String, Boolean>>) {
        // Each mark is (key, watched); true goes to vistos and false to sinVer.
        val vistos = marcas.filter { it.second }.map { it.first }
        val sinVer = marcas.filter { !it.second }.map { it.first }
        val ahora = System.currentTimeMillis() / 1000
        candado.withLock {
            // Marcas de otro perfil: se guardan en su estado como pendientes, sin mandar nada.
            if (miembro != perfil()) {
                val otro = Datos.leer("seguimiento_$miembro")
                val quitados = otro.optJSONObject("quitados") ?: JSONObject().also { otro.put("quitados", it) }
                // Watching again cancels an earlier removal; marking unwatched records when it was
                // removed.
                vistos.forEach { quitados.remove(it) }
                sinVer.forEach { quitados.put(it, ahora) }
                // Only services that already have an entry in that profile's state get the pending
                // keys.
                for (k in NOMBRES.keys) {
                    val cajon = otro.optJSONObject(k)
                    if (cajon != null) {
                        apuntarPendientes(cajon, vistos, sinVer)
                    }
                }
                Datos.guardarYa("seguimiento_$miembro", otro)
                Log.i("PlayerStream",
                    "Seguimiento: ${vistos.size} vistos y ${sinVer.size} sin ver de otro perfil, apuntados para su próxima vuelta")
                return
            }
            val conectados = conectados()
            // With nothing connected it returns before reading the state, so quitados is not
            // updated for these marks either.
            if (conectados.isEmpty()) return
            val estado = leerEstado()
            val quitados = estado.optJSONObject("quitados") ?: JSONObject().also { estado.put("quitados", it) }
            vistos.forEach { quitados.remove(it) }
            sinVer.forEach { quitados.put(it, ahora) }
            // Cada visto va con el momento en que se vio, si se sabe.
            val conFecha = vistos.map { Pair(it, Progreso.de(it)?.cuando) }
            for (servicio in conectados) {
                val cajon = estado.optJSONObject(servicio.k) ?: JSONObject().also { estado.put(servicio.k, it) }
                try {
                    // Additions go before removals; if quitar fails after anadir worked, both
                    // lists are queued and the additions are sent again later.
                    if (conFecha.isNotEmpty()) servicio.anadir(conFecha)
                    if (sinVer.isNotEmpty()) servicio.quitar(sinVer)
                    // The service entry's own "vistos" copy; anything sent without a known time is
                    // stored as now.
                    val enCola = cajon.optJSONObject("vistos") ?: JSONObject().also { cajon.put("vistos", it) }
                    for ((id, cuando) in conFecha) {
                        enCola.put(id, cuando ?: ahora)
                    }
                    sinVer.forEach { enCola.remove(it) }
                    Log.i("PlayerStream", "${servicio.nombre}: ${vistos.size} vistos y ${sinVer.size} sin ver mandados")
                } catch (c: Caducado) {
                    // A token failure is counted and the marks are queued like any other failure.
                    caducado(servicio)
                    apuntarPendientes(cajon, vistos, sinVer)
                } catch (e: Exception) {
                    // Lo que no se ha podido mandar queda pendiente en el estado de ese servicio.
                    Log.i("PlayerStream",
                        "${servicio.nombre}: no se ha podido mandar lo marcado (${e.message}); luego")
                    apuntarPendientes(cajon, vistos, sinVer)
                }
            }
            // One write after all services, under the same lock as sincronizarYa.
            escribirEstado(estado)
        }
    }



    /**
     * Any value that is not a JSON object, or a missing one, yields an empty object.
     */
    private fun mapa(s: String): JSONObject =
        Comunes.get(s)?.let { aJson(it) as? JSONObject } ?: JSONObject()

    fun obra(s: String): O? {
        try {
            // "movie/603" gives O("movie", 603, null, null); a zero or negative id yields null,
            // and a non-numeric id throws and also yields null.
            if (s.startsWith("movie/") && !s.contains(':')) {
                val o = O("movie", s.substring(6).toLong(), null, null)
                if (o.n > 0L) return o
            } else if (s.startsWith("") && s.contains(':')) {
                val partes = s.substring(3).split(*charArrayOf(), limit = 2)
                val serie = partes[0]
                val numeros = partes[1].split(*charArrayOf(), limit = 2).map { it.toInt() }
                val temporada = numeros[0]
                val episodio = numeros[1]
                if (temporada >= 0 && temporada < 900 && episodio > 0) {
                    return O("", serie.toLong(), temporada, episodio)
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /** Lee las pausas (array plano o mapa por grupos) a un mapa clave → (progreso, tiempo de pausa). */
    private fun pausasDe(j: Any?): HashMap<String, Pair<Double, Long>> =
        hashMapOf<String, Pair<Double, Long>>().apply {
            // Array plano con `type`, u objeto agrupado en `movies`/`shows`/`anime`.
            val entradas = mutableListOf<Pair<String, JSONObject>>()
            // The playback list comes either as a flat array whose entries carry their own type or
            // as an object grouped by movies, shows and anime; both become (type, entry) pairs.
            when (j) {
                is JSONArray -> for (i in 0 until j.length()) j.optJSONObject(i)?.let { entradas.add(it.optString("type") to it) }
                is JSONObject -> listOf("movies", "shows", "anime").forEach { grupo ->
                    j.optJSONArray(grupo)?.let { arr ->
                        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { entradas.add(grupo to it) }
                    }
                }
            }
            for ((tipo, p) in entradas) {
                // Entries without a numeric progress are skipped.
                val pct = p.opt("progress")?.toString()?.toDoubleOrNull() ?: continue
                // Falls back to watched_at when paused_at is missing or empty.
                val pausedAt = ts(
                    p.optString("paused_at").ifEmpty { p.optString("watched_at") }
                )
                // Film ids may sit under "movie" or on the entry itself.
                val k = if (tipo == "movie" || tipo == "movies") {
                    tmdbDe((p.optJSONObject("movie") ?: p).optJSONObject("ids") ?: p.optJSONObject("ids"))
                        ?.let { clave("movie", it) }
                } else {
                    // Series ids come from show, anime or the entry, and season and episode from a
                    // nested episode object or flat fields.
                    val show = p.optJSONObject("show") ?: p.optJSONObject("anime") ?: p
                    val ep = p.optJSONObject("episode")
                    val ids = show.optJSONObject("ids") ?: p.optJSONObject("ids")
                    val serie = serieDe(ids)
                    val s = entero(ep?.opt("season") ?: p.opt("season"))
                    val e = entero(if (ep != null) ep.opt("number") else p.opt("episode"))
                    if (serie != null && s != null && e != null) clave("", serie, s, e) else null
                }
                // Drops keys obra cannot parse and entries without a usable timestamp.
                if (k == null || obra(k) == null || pausedAt <= 0) continue
                // Si dos pausas caen en la misma clave, gana la más reciente.
                val prev = this[k]
                if (prev == null || prev.second < pausedAt) this[k] = pct to pausedAt
            }
        }

    private fun perfil(): String = Perfiles.actual?.id ?: "aparato"

    /** Reto PKCE S256: SHA-256 del verificador en Base64 URL, sin saltos ni relleno. */
    private fun retoPkce(v: String): String {
        // The verifier's bytes are taken in the platform default charset; the verifier is plain
        // Base64 URL text.
        val h = MessageDigest.getInstance("SHA-256").digest(v.toByteArray())
        return Base64.encodeToString(h, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /** Envía en segundo plano el avance a todos los servicios conectados. */
    private fun scrobble(k: String, sStr: String, pct: Double) {
        // Checks run on the caller's thread; the four-argument scrobble then runs in alcance with
        // the services connected at this moment.
        if (obra(sStr) == null) return
        val servicios = conectados()
        if (servicios.isEmpty()) return
        alcance.launch { scrobble(servicios, k, sStr, pct) }
    }

    /** Id de serie: el de TMDB si existe; si no, el id alternativo en negativo. */
    private fun serieDe(ids: JSONObject?): Long? =
        tmdbDe(ids) ?: ids?.opt("")?.toString()?.toLongOrNull(10)?.takeIf { it > 0L }?.let { -it }

    /**
     * Agrupa los episodios vistos del historial por serie y temporada, guardando para cada
     * episodio la fecha de visionado más reciente.
     */
    private fun seriesDelHistorial(lista: List<JSONObject>): List<JSONObject> {
        // Groups by the show's Trakt id; non-episode entries and those without show, ids, season
        // or number are skipped.
        val porSerie = LinkedHashMap<String, Pair<JSONObject, TreeMap<Int, TreeMap<Int, String>>>>()
        for (entrada in lista) {
            if (entrada.optString("type") != "episode") continue
            val show = entrada.optJSONObject("show") ?: continue
            val episodio = entrada.optJSONObject("episode") ?: continue
            val ids = show.optJSONObject("ids")
            val id = ids?.opt("trakt")?.toString() ?: ids?.opt("")?.toString() ?: continue
            val temporada = entero(episodio.opt("season")) ?: continue
            val numero = entero(episodio.opt("number")) ?: continue
            // The first show object seen for an id is kept for the output.
            val temporadas = porSerie.getOrPut(id) { show to TreeMap() }.second
            // TreeMaps sort seasons and episodes in ascending order.
            val episodios = temporadas.getOrPut(temporada) { TreeMap() }
            val visto = entrada.optString("watched_at")
            // Keeps the greater ISO string per episode; with one timestamp format, string order
            // matches time order, and "" stands for none yet.
            if ((episodios[numero] ?: "") < visto) episodios[numero] = visto
        }
        return porSerie.values.map { (show, temporadas) ->
            JSONObject().put("show", show).put("seasons", JSONArray(temporadas.map { (temporada, episodios) ->
                JSONObject().put("number", temporada).put("episodes", JSONArray(episodios.map { (numero, visto) ->
                    JSONObject().put("number", numero).put("watched_at", visto)
                }))
            }))
        }
    }

    private fun servicio(nombre: String, sinTokens: Boolean = false): Servicio {
        val ids = claves(nombre)
        // conectar passes sinTokens so a fresh sign-in does not start with an old token.
        val tokens = if (!sinTokens) tokens().optJSONObject(nombre) else null
        val perfil = perfil()
        return if (nombre == "") Simkl(ids, tokens, perfil) else Trakt(ids, tokens, perfil)
    }


    /** Trae lo de cada servicio y le manda lo de aquí. Devuelve los servicios sin conexión. */
    private suspend fun sincronizarYa(servicios: List<Servicio>, forzar: Boolean): HashSet<String> {
        // Returns the services whose read failed for reasons other than a rejected token.
        val sinConexion = HashSet<String>()
        val estado = leerEstado()
        // Sin "vistos" guardados, el servicio aún no ha respondido nunca entero.
        val primeraVez = servicios.associate { servicio ->
            servicio.k to (estado.optJSONObject(servicio.k)?.has("vistos") != true)
        }
        val nuevosPorServicio = HashMap<String, List<String>>()
        val desmarcados = HashSet<String>()
        avisados.clear()
        val caducados = HashSet<String>()
        var cambiado = false

        for (servicio in servicios) {
            val datos = estado.optJSONObject(servicio.k) ?: JSONObject().also { estado.put(servicio.k, it) }
            try {
                // Lets the service renew its token before any request.
                servicio.antes()
                val actividad = servicio.actividad()
                // Nada nuevo allí desde la última vez: basta con lo guardado.
                if (!forzar && actividad == datos.optString("actividad") && datos.has("vistos") &&
                    datos.optInt("forma") == 2
                ) {
                    if (ReglasListasSeg.tocaReintentar(datos.optLong("listas_pendientes"), System.currentTimeMillis())) {
                        guardadosYListas(servicio, datos, estado)
                    } else {
                        guardadosDeAqui(servicio, datos, estado)
                    }
                    continue
                }
                // vistos and pausas set cortada when they return partial data, so it is cleared
                // first.
                servicio.cortada = false
                val vistos = servicio.vistos()
                val pausas = servicio.pausas()
                val clave = perfil() + "|" + servicio.k
                // A partial read is not recorded in leidoEntero, so limpiarQuitados gets null for
                // that service.
                if (servicio.cortada) {
                    leidoEntero.remove(clave)
                } else {
                    leidoEntero[clave] = ReglasTraer.loQueTiene(vistos, pausas)
                }
                // Keys in the last stored copy of the service's watched items that the fresh read
                // no longer has.
                var desaparecidos: List<String> =
                    datos.optJSONObject("vistos")?.let { viejos ->
                        viejos.keys().asSequence().filter { !vistos.containsKey(it) }.toList()
                    } ?: emptyList()
                // Si desaparecen demasiados de golpe, no se desmarca nada.
                if (desaparecidos.size > 20) {
                    Log.w(
                        "PlayerStream",
                        "${servicio.nombre}: ${desaparecidos.size} vistos han desaparecido de golpe; no se toca nada",
                    )
                    dice[servicio.k] =
                        "En ${servicio.nombre} han desaparecido ${desaparecidos.size} vistos de golpe: aquí no se ha quitado nada."
                    avisados.add(servicio.k)
                    desaparecidos = emptyList()
                }
                // A forced sync or the first full read makes traer and guardadosYListas go over
                // everything.
                val todo = forzar || primeraVez[servicio.k] == true
                val quitados = estado.optJSONObject("quitados") ?: JSONObject()
                // Remote watched and paused items go into local progress; nuevos are keys newly
                // marked here and hayCambios says whether local progress changed.
                val (nuevos, hayCambios) = traer(vistos, pausas, quitados, servicio.k, desaparecidos, todo)
                // The stored copy becomes the fresh read, with the activity value that the
                // shortcut compares next time.
                datos.put("vistos", JSONObject(vistos)).put("actividad", actividad).put("forma", 2)
                nuevosPorServicio[servicio.k] = nuevos
                cambiado = cambiado || hayCambios
                desmarcados.addAll(desaparecidos)
                Log.i(
                    "PlayerStream",
                    "${servicio.nombre}: ${vistos.size} vistos y ${pausas.size} a medias allí; " +
                        "${nuevos.size} vistos nuevos aquí; ${desaparecidos.size} desmarcados",
                )
                guardadosYListas(servicio, datos, estado, todo)
            } catch (e: Caducado) {
                leidoEntero.remove(perfil() + "|" + servicio.k)
                caducado(servicio)
                caducados.add(servicio.k)
            } catch (e: Exception) {
                // Any other error drops leidoEntero, sets the status text and reports the service
                // in the returned set; vuelta counts that as a failed sync.
                leidoEntero.remove(perfil() + "|" + servicio.k)
                Log.i("PlayerStream", "${servicio.nombre}: no se ha podido traer (${e.message})")
                dice[servicio.k] = "Sin conexión con el servicio. Se intentará más tarde."
                sinConexion.add(servicio.k)
            }
        }

        // Second pass: push local watched items to each service that was read, using the stored
        // copy of what it has.
        val avances = Progreso.todo().toMap()
        val ahora = System.currentTimeMillis() / 1000
        for (servicio in servicios) {
            if (servicio.k in caducados) continue
            val datos = estado.optJSONObject(servicio.k) ?: continue
            val vistos = datos.optJSONObject("vistos") ?: continue
            // Epoch seconds of the last successful push to this service.
            val hecho = datos.optLong("hecho")
            val pendientes = HashSet<String>()
            val pendientesGuardados = datos.optJSONArray("pendientes")
            if (pendientesGuardados != null) {
                for (i in 0 until pendientesGuardados.length()) {
                    pendientes.add(pendientesGuardados.optString(i))
                }
            }
            // Lo que otros servicios trajeron nuevo en esta vuelta también va a este.
            for ((clave, nuevos) in nuevosPorServicio) {
                // Keys another service brought in this pass are offered to this one too.
                if (clave != servicio.k) pendientes.addAll(nuevos)
            }
            for ((clave, avance) in avances) {
                // On the first read every local watched key is offered; later only those watched
                // after hecho − 120: with hecho 10000, cuando 9900 is offered and 9850 is not.
                if (avance.visto && (primeraVez[servicio.k] == true || avance.cuando > hecho - 120)) {
                    pendientes.add(clave)
                }
            }
            // Lo visto aquí que allí falta, salvo lo que un scrobble mandó hace menos de diez minutos.
            val aMandar = pendientes.sorted().filter { clave ->
                obra(clave) != null && avances[clave].let { avance ->
                    avance != null && avance.visto && !vistos.has(clave) &&
                        ahora - (finScrobble[servicio.k + "|" + clave] ?: 0L) > 600L
                }
            }.map { clave -> clave to avances[clave]?.cuando }
            // Removals queued by mandarMarcas, limited to keys obra can parse.
            val aQuitar = datos.optJSONArray("pendientes_quitar")?.let { array ->
                (0 until array.length()).map { array.optString(it) }.filter { obra(it) != null }
            } ?: emptyList()
            try {
                if (aMandar.isNotEmpty()) {
                    // The stored copy gains the keys only after the upload succeeded; unknown
                    // times are stored as now.
                    servicio.anadir(aMandar)
                    for ((clave, cuando) in aMandar) {
                        vistos.put(clave, cuando ?: ahora)
                    }
                    Log.i("PlayerStream", "${servicio.nombre}: ${aMandar.size} vistos de aquí mandados")
                }
                if (aQuitar.isNotEmpty()) {
                    servicio.quitar(aQuitar)
                    for (clave in aQuitar) {
                        vistos.remove(clave)
                    }
                }
                // On success both queues are emptied and hecho moves to now; the status text is
                // cleared unless a warning was set in this pass.
                datos.put("pendientes", JSONArray()).put("pendientes_quitar", JSONArray()).put("hecho", ahora)
                if (servicio.k !in avisados) dice[servicio.k] = ""
            } catch (e: Caducado) {
                // On a rejected token the stored queues are left as they were.
                caducado(servicio)
            } catch (e: Exception) {
                // Lo que no se pudo mandar queda pendiente para la próxima vuelta.
                datos.put("pendientes", JSONArray((pendientes + aMandar.map { it.first }).distinct()))
                Log.i("PlayerStream", "${servicio.nombre}: no se ha podido mandar lo visto (${e.message}); luego")
            }
        }

        val quitados = estado.optJSONObject("quitados") ?: JSONObject()
        val perfilActual = perfil()
        // Los quitados se olvidan a los 60 días.
        ReglasTraer.limpiarQuitados(
            quitados,
            ahora,
            5184000L,
            conectados().associate { it.k to leidoEntero[perfilActual + "|" + it.k] },
        )
        // Written under candado, held by the caller sincronizar.
        escribirEstado(estado)
        if (cambiado) {
            Log.i("PlayerStream", "Seguimiento: el progreso, al día con lo de allí")
        }
        // Each key that disappeared from a service is marked unwatched here through alMarcar,
        // after the state has been written.
        for (clave in desmarcados) {
            alMarcar(clave, false)
        }
        return sinConexion
    }


    /**
     * True when the key is absent from visto and local progress has it watched no later than 120 s
     * after its value in epi; a missing epi value counts as 0.
     */
    private fun sincronizarYaVisto(visto: Map<String, *>, epi: JSONObject, clave: String): Boolean =
        clave !in visto && Progreso.de(clave)?.let { it.visto && it.cuando <= epi.optLong(clave) + 120 } == true

    /** Título legible de una obra; en series añade temporada y episodio. */
    internal fun titulo(o: O): String {
        // Films read "title" and series "name"; a series gets a suffix such as " · 2x05", unless
        // the title is empty, in which case the result is "".
        val tit = Tmdb.ficha("${if (o.tipo == "movie") "movie" else "tv"}/${o.n}")
            ?.let { it.optString("title").ifEmpty { it.optString("name") } }.orEmpty()
        return if (o.tipo == "movie" || tit.isEmpty()) tit else tit + " · ${o.s}x${"%02d".format(o.e)}"
    }

    /** TMDB id de un objeto "ids" (el campo "tmdb" llega como número o como texto). */
    private fun tmdbDe(ids: JSONObject?): Long? = ids?.opt("tmdb")?.toString()?.toLongOrNull()

    /**
     * "seguimiento_tokens" maps profile id to service name to token object; an unknown profile
     * gives an empty object.
     */
    private fun tokens(prefil: String = perfil()): JSONObject = mapa("seguimiento_tokens").optJSONObject(prefil) ?: JSONObject()

    /** Progreso remoto → local: marca vistos y pausas nuevos y aplica el cambio en el hilo principal. */
    private suspend fun traer(
        visto: Map<String, Long>,
        hay: Map<String, Pair<Double, Long>>,
        epi: JSONObject,
        prefil: String,
        ajenos: Collection<String> = emptyList(),
        cuentaYa: Boolean = false,
    ): Pair<List<String>, Boolean> {
        // Without an active profile nothing is changed and no keys are reported.
        val perfil = Perfiles.actual?.id ?: return Pair(emptyList<String>(), false)
        val crudo = Progreso.crudo()
        val titSet = HashMap<String, String>()
        val durSet = HashMap<String, Double>()
        // A watched key absent locally that ReglasTraer.ponerVisto accepts gets its title fetched
        // now, off the main thread.
        for ((k, exp) in visto) if (crudo[k] == null && ReglasTraer.ponerVisto(null, exp, epi.optLong(k)))
            obra(k)?.let { titSet[k] = titulo(it) }
        for ((k, pp) in hay) {
            val datos = crudo[k]
            // Pauses ReglasTraer.ponerPausa rejects are skipped; new entries get a title, and a
            // duration is fetched when the stored one is missing or not positive.
            if (!ReglasTraer.ponerPausa(datos, pp.first.toDouble(), pp.second.toLong(), visto[k] ?: 0L, epi.optLong(k))) continue
            val o = obra(k) ?: continue
            if (datos == null && k !in titSet) titSet[k] = titulo(o)
            if (((datos?.optDouble("dur", 0.0)) ?: 0.0) <= 0.0) durSet[k] = duracion(o)
        }
        val vistos = ArrayList<String>()
        val pausas = ArrayList<String>()
        // All local changes happen in one cambio call on the main thread, with the titles and
        // durations gathered beforehand; vistos and pausas start empty and are passed to it.
        val cambiado = withContext(Dispatchers.Main) {
            cambio(perfil, ajenos, visto, epi, vistos, hay, durSet, pausas, titSet)
        }
        // Datos.vaciar for the profile's progress runs only when cambio reports a change.
        if (cambiado) Datos.vaciar("progreso_$perfil")
        // On a full read, what cambio left in vistos and pausas goes to Traidos.apuntar.
        if (cuentaYa) Traidos.apuntar("progreso", perfil, vistos + pausas)
        // Returns vistos as the newly watched keys and the change flag.
        return Pair(vistos, cambiado)
    }

    /** ISO 8601 → segundos epoch; 0 si está vacío o no se puede leer. */
    private fun ts(s: String?): Long {
        // A trailing Z becomes +00:00 for OffsetDateTime; if that fails Instant.parse is tried,
        // and then 0.
        if (s.isNullOrEmpty()) return 0
        return try { OffsetDateTime.parse(s.replace("Z", "+00:00")).toEpochSecond() }
        catch (e: Exception) { try { Instant.parse(s).epochSecond } catch (e: Exception) { 0L } }
    }

    /** Verificador PKCE: 48 bytes aleatorios en Base64 URL-safe, sin relleno ni saltos de línea. */
    private fun verificadorPkce(): String {
        // 48 random bytes give 64 Base64 characters without padding, within the 43 to 128 that
        // PKCE allows for a verifier.
        val bs = ByteArray(48)
        SecureRandom().nextBytes(bs)
        return Base64.encodeToString(bs, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** Vistos de una cuenta: clave → instante visto (1 si no se conoce). */
    private fun vistosDe(peliculas: JSONArray?, series: JSONArray?): HashMap<String, Long> {
        // 1 marks an item seen at an unknown time, so it still counts as watched with a positive
        // value.
        val vistos = HashMap<String, Long>()
        for (i in 0 until (peliculas?.length() ?: 0)) {
            val item = peliculas!!.optJSONObject(i) ?: continue
            val ids = (item.optJSONObject("movie") ?: item).optJSONObject("ids") ?: item.optJSONObject("ids")
            val tmdb = tmdbDe(ids) ?: continue
            // Films need a TMDB id; the time is last_watched_at, else 1.
            vistos[clave("movie", tmdb)] = ts(item.optString("last_watched_at")).takeIf { it > 0L } ?: 1L
        }
        for (i in 0 until (series?.length() ?: 0)) {
            val item = series!!.optJSONObject(i) ?: continue
            val serie = item.optJSONObject("show") ?: item.optJSONObject("anime") ?: item
            val ids = serie.optJSONObject("ids") ?: item.optJSONObject("ids")
            // Series take the TMDB id, else the alternate id negated through serieDe.
            val tv = serieDe(ids) ?: continue
            val temporadas = item.optJSONArray("seasons") ?: serie.optJSONArray("seasons") ?: continue
            for (j in 0 until temporadas.length()) {
                val temporada = temporadas.optJSONObject(j) ?: continue
                val numT = entero(temporada.opt("number")) ?: continue
                val episodios = temporada.optJSONArray("episodes") ?: continue
                for (k in 0 until episodios.length()) {
                    val episodio = episodios.optJSONObject(k) ?: continue
                    val numE = entero(episodio.opt("number")) ?: continue
                    // Seasons 0 to 899 and episodes from 1 are kept; a per-episode time wins, then
                    // the episode's last_watched_at, then the show's last_watched_at, then 1.
                    if (numT >= 0 && numT < 900 && numE > 0) {
                        val clave = clave("tv", tv, numT, numE)
                        val cuando = episodio.optString("watched_at").ifEmpty { episodio.optString("last_watched_at") }
                        vistos[clave] = ts(cuando).takeIf { it > 0L }
                            ?: ts(item.optString("last_watched_at")).takeIf { it > 0L } ?: 1L
                    }
                }
            }
        }
        return vistos
    }

    fun alCerrar(d: Double) {
        // Launched on every close, even when nothing was playing.
        alcance.launch { subirProgreso() }
        val actual = viendo ?: return
        val (clave, pos, dur) = actual
        // Cleared first so a later close for the same video sends nothing more.
        viendo = null
        cerrada = Pair(clave, System.currentTimeMillis())
        if (dur <= 0.0) return
        // d is the watched threshold as a fraction: 1800 of 2000 s gives 0.9, so with d 0.85 a
        // stop goes out at max(90, 95) = 95.
        val frac = pos / dur
        val pct = (frac * 100).coerceIn(0.0, 100.0)
        // Below the threshold and not yet watched here, a pause is sent at the real percentage, or
        // nothing when under 1 %; an item already watched here gets a stop even below the
        // threshold.
        if (!(frac >= d) && Progreso.de(clave)?.visto != true) {
            if (!(pct < 1.0)) scrobble("pause", clave, pct)
            return
        }
        scrobble("stop", clave, maxOf(pct, 95.0))
    }

    /** Al cerrar un vídeo, lo visto aquí sube en la vuelta que se pide al poco. */
    private suspend fun subirProgreso() = esperarYDespertar()

    fun alGuardar(s: String, z: Boolean) {
        // Only launches alGuardarEstado when some service is connected.
        if (conectados().isEmpty()) return
        alcance.launch { alGuardarEstado(z, s) }
    }

    fun alMarcar(s: String, z: Boolean) {
        // Keys obra cannot parse are ignored.
        if (obra(s) == null) return
        // Recording the mark and testing marcando happen under one lock, so exactly one caller per
        // batch launches marcarPendientes.
        val lanzar = synchronized(pendMarcar) {
            pendMarcar[s] = Pair(z, perfil())
            ultimaMarca = SystemClock.elapsedRealtime()
            if (marcando) false else { marcando = true; true }
        }
        if (lanzar) alcance.launch { marcarPendientes() }
    }

    fun alPausa(s: String, z: Boolean, d: Double, d1: Double) {
        // Without a known duration no percentage can be worked out, so nothing is sent.
        if (d1 <= 0.0) return
        // Only the item alVer registered counts: pausing sends "pause", resuming "start"; 600 of
        // 2400 s gives 25.0.
        if (viendo?.first == s) {
            viendo = Triple(s, d, d1)
            scrobble(if (z) "pause" else "start", s, (d / d1 * 100).coerceIn(0.0, 100.0))
        }
    }

    fun alVer(s: String, d: Double, d1: Double) {
        // A reopen of the same key within 10 s of closing it is ignored, so no new start follows a
        // stop.
        cerrada?.let { (clave, cuando) ->
            if (clave == s && System.currentTimeMillis() - cuando < 10000L) return
        }
        val antes = viendo
        viendo = Triple(s, d, d1)
        // A start goes out only when the key changes and the duration is known; later calls for
        // the same key just update the position.
        if (antes?.first != s && d1 > 0.0) {
            scrobble("start", s, (d / d1 * 100).coerceIn(0.0, 100.0))
        }
    }

    fun borradoEnLaCuenta(map: Map<String, Map<String, Long>>) {
        // An empty map launches nothing.
        if (map.isEmpty()) return
        alcance.launch { borrarEnLaCuenta(map) }
    }

    /** Claves propias del servicio si tienen id; si no, las de la app. */
    fun claves(s: String): Map<String, String> =
        propias(s).takeIf { !it["id"].isNullOrEmpty() } ?: deLaApp(s)

    /** Usuario conectado al servicio, o null si falta el token o el id de cliente. */
    fun conectado(s: String): String? {
        // An empty user name still counts as connected; only a missing token or client id yields
        // null.
        val datos = tokens().optJSONObject(s) ?: return null
        if (datos.optString("token").isNotEmpty() && !claves(s)["id"].isNullOrEmpty()) {
            return datos.optString("usuario")
        }
        return null
    }



    /** Guarda id y/o secreto de la app (por servicio). null = no tocar; en blanco = quitar. */
    fun guardarClaves(id: String, clienteId: String?, secreto: String?) {
        // Values are trimmed; a service left with no fields is removed, and an empty map is stored
        // as null.
        val t = mapa("seguimiento")
        val e = t.optJSONObject(id) ?: JSONObject()
        clienteId?.let { if (it.isBlank()) e.remove("id") else e.put("id", it.trim()) }
        secreto?.let { if (it.isBlank()) e.remove("secreto") else e.put("secreto", it.trim()) }
        if (e.length() > 0) t.put(id, e) else t.remove(id)
        Comunes.poner("seguimiento", if (t.length() > 0) t.aKotlin() else null)
    }

    /** Las claves de la app que ha puesto ESTE usuario para el servicio (id, secreto). */
    fun propias(id: String): Map<String, String> {
        // Every field of that service's entry, read as a string.
        val e = mapa("seguimiento").optJSONObject(id) ?: return emptyMap()
        return e.keys().asSequence().associateWith { e.optString(it) }
    }

    /** Claves de la app que vienen compiladas (ClavesNativas). Vacío si no están; en Trakt el secreto es opcional. */
    fun deLaApp(id: String): Map<String, String> = when (id) {
        "trakt" -> ClavesNativas.dame("trakt_id")?.let { mapOf("id" to it) }?.let {
            // The Trakt secret is added only when an id exists; a secret alone gives an empty map.
            it + (ClavesNativas.dame("trakt_secreto")?.let { s -> mapOf("secreto" to s) } ?: emptyMap())
        } ?: emptyMap()
        "simkl" -> ClavesNativas.dame("simkl")?.let { mapOf("id" to it) } ?: emptyMap()
        else -> emptyMap()
    }


    /** Guarda (o quita, si tok es null) el token de un servicio dentro del perfil indicado. */
    fun guardarToken(id: String, tok: JSONObject?, perfilId: String = perfil()) {
        // Removing a profile's last token removes the profile, and an empty map is stored as null.
        val t = mapa("seguimiento_tokens")
        val p = t.optJSONObject(perfilId) ?: JSONObject()
        if (tok != null) p.put(id, tok) else p.remove(id)
        if (p.length() > 0) t.put(perfilId, p) else t.remove(perfilId)
        Comunes.poner("seguimiento_tokens", if (t.length() > 0) t.aKotlin() else null)
    }

    /** Conecta con el flujo device-code. Llama a mover con el código para mostrarlo al usuario. cancelado() corta los reintentos. */
    suspend fun conectar(id: String, mover: (JSONObject) -> Unit, cancelado: () -> Boolean): String? {
        // The profile is captured before polling, so the token lands in the profile that started
        // the sign-in even if the active one changes meanwhile.
        val s = servicio(id, true); val perfil = perfil()
        val codigo = s.pedirCodigo()
        withContext(Dispatchers.Main) { mover(codigo) }
        // The code lives dura seconds (600 when absent) and is polled every cada seconds, never
        // under 2: dura 900 with cada 5 allows about 180 polls.
        val hasta = System.currentTimeMillis() + codigo.optInt("dura", 600) * 1000L
        var tok: JSONObject? = null; var espera = max(2, codigo.optInt("cada", 5)) * 1000L
        while (tok == null) {
            if (System.currentTimeMillis() >= hasta) throw FalloSeg("El código ha caducado. Vuelve a pulsar «Conectar».")
            delay(espera)
            if (cancelado()) return null
            // A FalloSeg mentioning "no contesta" (network trouble) keeps the polling going; any
            // other FalloSeg ends it, and cancelado is checked after each wait.
            try { tok = s.mirarCodigo(codigo) } catch (e: FalloSeg) { if (!(e.message ?: "").contains("no contesta")) throw e }
        }
        s.tok = tok
        // If the user lookup fails the account is saved with an empty user name.
        val u = try { s.usuario() } catch (_: Exception) { "" }
        tok.put("usuario", u)
        guardarToken(id, tok, perfil)
        Log.i("PlayerStream", "${s.nombre}: conectado (${tok.optString("usuario").ifEmpty { "sin nombre" }})")
        dice[id] = ""
        // Wakes the sync loop so the new account syncs soon.
        despertar()
        return tok.optString("usuario")
    }

    suspend fun desconectar(id: String) {
        val s = servicio(id)
        // A failed revoke does not stop the local disconnect.
        try { s.revocar() } catch (_: Exception) {}
        guardarToken(id, null)
        // The service's entry is removed from the current profile's state, so the next connection
        // starts as a first read.
        val p = leerEstado(); p.remove(id); escribirEstado(p)
        dice[id] = ""
        Log.i("PlayerStream", "${s.nombre}: desconectado")
    }

    /** Avisa al bucle de seguimiento y pide al vigilante una pasada. */
    fun despertar() {
        // trySend on a conflated channel never suspends; a pending signal simply stays one signal.
        despierta.trySend(Unit)
        Vigilante.pedir("seguimiento")
    }

    /** ¿Hay al menos un servicio conectado? */
    fun hayAlguno(): Boolean = NOMBRES.keys.any { conectado(it) != null }

    /** Quita los tokens guardados de un perfil. */
    fun olvidarPerfil(perfilNombre: String) {
        val t = mapa("seguimiento_tokens")
        // Nothing is written when the profile has no tokens.
        if (!t.has(perfilNombre)) return
        t.remove(perfilNombre)
        Comunes.poner("seguimiento_tokens", if (t.length() > 0) t.aKotlin() else null)
    }


    /** Sincroniza los servicios conectados (todos, o solo los de `set`) y devuelve los que fallaron. */
    suspend fun sincronizar(z: Boolean = false, set: Set<String>?)
            : Set<String> {
        // z forces a full reread; set limits the services, null means all connected.
        val es = conectados().filter { set == null || set.contains(it.k) }
        if (es.isEmpty()) return emptySet()
        // Recorded before waiting for the lock, so vuelta does not start the same service again
        // while this call waits.
        for (s in es) ultimaSinc[s.k] = System.currentTimeMillis()
        return candado.withLock {
            sincronizarYa(es, z)
        }
    }

    /** Si el servicio tiene token nativo propio (en ClavesNativas). */
    fun tieneDeLaApp(s: String): Boolean = when (s) {
        "trakt" -> ClavesNativas.hay("trakt_id")
        "simkl" -> ClavesNativas.hay("simkl")
        else -> false
    }

    /** Una vuelta del seguimiento: sincroniza los servicios conectados a los que les toque.
     *  Devuelve `false` si alguna sincronizacion lanzo una excepcion. */
    suspend fun vuelta(): Boolean {
        // Becomes false only when sincronizar throws; a service reported as failed still leaves it
        // true.
        var mas = true
        // Despertar forzado: reprogramar todos los servicios.
        if (!despierta.tryReceive().isFailure) {
            proxima.clear()
            pendiente.addAll(NOMBRES.keys)
        }
        // Cambio de perfil entre vueltas: reprogramar todo y olvidar las ultimas sincronizaciones.
        if (deQuien == null) {
            deQuien = perfil()
        } else if (deQuien != perfil()) {
            proxima.clear()
            pendiente.addAll(NOMBRES.keys)
            ultimaSinc.clear()
            deQuien = perfil()
        }
        // Returns true without syncing while the app is in the background or a video is playing.
        if (!delante || reproduciendo) return mas
        val ahora = System.currentTimeMillis()
        for (servicio in NOMBRES.keys) {
            if (conectado(servicio) == null) continue
            val frenadoHasta = frenado[servicio] ?: 0L
            if (ahora < frenadoHasta) continue
            if (servicio == "trakt") {
                val prox = proxima[servicio] ?: 0L
                // Trakt runs when its due time is reached, with one second of slack.
                if (ahora < prox - 1000L) continue
            } else {
                val ult = ultimaSinc[servicio] ?: 0L
                // Simkl needs 15 minutes since its last sync started.
                if (ahora - ult < 900_000L) continue
                // Sin pendiente, solo si Salvapantallas.ultima es de hace menos de 5 min.
                if (servicio !in pendiente && ahora - Salvapantallas.ultima >= 300_000L) continue
            }
            val fallo = try {
                // A failure is either the service being reported back or an exception from
                // sincronizar.
                sincronizar(set = setOf(servicio)).contains(servicio)
            } catch (e: Exception) { Log.w("PlayerStream", "Seguimiento: ${e.message}"); mas = false; true }
            val fallos = if (fallo) (fallosSeguidos[servicio] ?: 0) + 1 else 0
            if (fallos > 0) fallosSeguidos[servicio] = fallos else fallosSeguidos.remove(servicio)
            // The next due time comes from ReglasListasSeg.esperaTrasFallo with a 10-second base
            // and the failure count; pendiente is cleared whether or not the sync worked.
            proxima[servicio] = System.currentTimeMillis() + ReglasListasSeg.esperaTrasFallo(10_000L, fallos)
            pendiente.remove(servicio)
        }
        return mas
    }

    /**
     * tipo is "movie" for films; n is the id, negative for series known only by the alternate id;
     * s and e are null for films.
     */
    data class O(val tipo: String, val n: Long, val s: Int?, val e: Int?)


    /** Seguimiento.Servicio. */
    abstract class Servicio(val k: String, val ids: Map<String, String?>,
                            var tok: JSONObject?, val perfil: String) {
        /**
         * Set by pausas, paginas and Simkl.vistos when a read came back partial or failed;
         * sincronizarYa clears it before reading and checks it afterwards.
         */
        @Volatile
        var cortada = false

        /** Nombre legible del servicio. */
        val nombre: String get() = NOMBRES.getValue(k)

        /** Petición al servicio en segundo plano. Devuelve (código, respuesta). */
        suspend fun pedir(metodo: String, ruta: String,
                cuerpo: JSONObject? = null, extra: String? = "",
                autorizar: Boolean = true,
                reintentar: Boolean = false): Pair<Int, Any?> =
            withContext(Dispatchers.IO) {
                // A null extra becomes "", so peticion always gets a string.
                peticion(metodo, ruta, cuerpo, extra ?: "", autorizar, reintentar)
            }

        abstract suspend fun guardados(): Map<String, Pair<Long, ListasSeg.Item>>
        abstract suspend fun vistos(): HashMap<String, Long>
        abstract suspend fun mirarCodigo(codigo: JSONObject): JSONObject?

        /** Las otras listas del servicio. */
        abstract suspend fun otrasListas(): List<ListasSeg.Lista>

        /** Puesta al día lista->servicio: añade sin retirar. */
        suspend fun anadir(lista: List<Pair<String, Long?>>) {
            // Batches of 200: 450 keys make 200, 200 and 50; a non-2xx batch throws after earlier
            // batches were already accepted.
            for (k in lista.chunked(200)) {
                val body = historial(k)
                if (body.length() == 0) continue
                val (c, _) = pedir("POST", "/sync/history",
                                          cuerpo = body)
                if (c !in 200..299) throw FalloSeg("HTTP $c")
            }
        }

        /** Retira del historial del servicio. */
        suspend fun quitar(lista: List<String>) {
            // Same batching as anadir, with no watched times.
            for (k in lista.chunked(200)) {
                val body = historial(k.map { it to null })
                if (body.length() == 0) continue
                val (c, _) = pedir("POST", "/sync/history/remove",
                                          cuerpo = body)
                if (c !in 200..299) throw FalloSeg("HTTP $c")
            }
        }

        /** Las reproducciones a medias del servicio; si la petición falla,
         *  marca la conexión como cortada y devuelve un mapa vacío. */
        suspend fun pausas(): HashMap<String, Pair<Double, Long>> {
            // Never throws for a bad status: the read is flagged as cortada and no pauses are
            // reported.
            val (c, data) = pedir("GET", "/sync/playback")
            if (c != 200) cortada = true
            return if (c == 200) pausasDe(data) else HashMap()
        }

        /** Refrescar el token. Por defecto no renueva. */
        open suspend fun renovar(): Boolean = false

        /** URL raíz de la API del servicio. */
        abstract val base: String

        /** Por defecto no hace nada. */
        open suspend fun antes() {}

        /** Deshace la autorización en el servicio. Por defecto no hace
         *  nada. */
        open suspend fun revocar() {}

        /** Nombre de la lista de guardados en el servicio. */
        abstract val nombreGuardados: String

        /** Actividad del usuario en el servicio. */
        abstract suspend fun actividad(): String?

        /** Quita esta selección de la lista de guardados del servicio. */
        abstract suspend fun quitarGuardados(keys: List<String>): Boolean

        /** Pone esta selección en la lista de guardados del servicio. */
        abstract suspend fun guardar(keys: List<String>)

        /** Las cabeceras que pide cada servicio. */
        abstract fun cabeceras(h: Request.Builder, autorizado: Boolean)

        /** Devuelve el usuario con el que se conectó. */
        abstract suspend fun usuario(): String

        /** Pide al servicio el código de autorización. */
        abstract suspend fun pedirCodigo(): JSONObject

        /** Envía un scrobble; true si el servicio lo acepta. */
        suspend fun scrobble(accion: String,
                                     obraId: String, progreso: Double): Boolean {
            // Keys obra cannot parse return false without a request.
            val o = obra(obraId) ?: return false
            val body = JSONObject().put("progress", progreso)
            if (o.tipo == "movie")
                body.put("movie", JSONObject().put("ids", ids(o.n)))
            else
                body.put("show", JSONObject().put("ids", ids(o.n)))
                    .put("episode", JSONObject()
                        .put("season", o.s)
                        .put("number", o.e))
            val (c, _) = pedir("POST", "/scrobble/$accion",
                                      cuerpo = body)
            // 409 counts as accepted along with 200 and 201.
            return c in setOf(200, 201, 409)
        }

        /**
         * Empty by default; Simkl returns its client and app parameters.
         */
        open fun params(): String = ""
    }

    // --- Simkl ----------------------------------------------------------

    /** Seguimiento.Simkl (Servicio). */
    class Simkl(ids: Map<String, String?>, tok: JSONObject?,
                perfil: String) : Servicio("simkl", ids, tok, perfil) {
        override val base = "https://api.simkl.com"
        override val nombreGuardados = "Simkl · Por ver"

        /**
         * caduca is now plus expires_in seconds, 604800 (seven days) when absent.
         */
        private fun conTokens(jr: JSONObject) = JSONObject()
            .put("token", jr.optString("access_token"))
            .put("renovar", jr.optString("refresh_token"))
            .put("caduca", System.currentTimeMillis() / 1000 +
                jr.optLong("expires_in", 604800))

        override suspend fun actividad(): String? {
            val (st, j) = pedir("GET", "/sync/activities")
            if (st != 200) throw FalloSeg("HTTP $st")
            return (j as? JSONObject)?.opt("all")?.toString() ?: ""
        }

        override suspend fun antes() {
            // Renews when under an hour is left; a token without caduca is never renewed here.
            val t = tok?.optLong("caduca", 0) ?: 0
            if (t > 0 && t - System.currentTimeMillis() / 1000 < 3600) renovar()
        }

        override fun cabeceras(b: Request.Builder, bearer: Boolean) {
            // The API key header goes on every request; the bearer token only when authorisation
            // is asked for and a token exists.
            b.header("User-Agent", "PlayerStream/nativa")
            b.header("simkl-api-key", ids["id"] ?: "")
            val tk = tok?.optString("token")?.takeIf { it.isNotEmpty() }
            if (tk != null && bearer) b.header("Authorization", "Bearer $tk")
        }

        // Recorre las secciones de Simkl para un estado y las indexa por clave "movie/<id>" o "tv/<id>".
        private suspend fun deEstado(status: String, soloP: Boolean): MutableMap<String, Pair<Long, ListasSeg.Item>> {
            // Films are read only when soloP is true; shows and anime are always read, both keyed
            // "tv/<id>", and a later section overwrites a duplicate key.
            val out = LinkedHashMap<String, Pair<Long, ListasSeg.Item>>()
            val secc = buildList {
                if (soloP) add("movies" to "movie")
                add("shows" to "show"); add("anime" to "show")
            }
            for ((sec, arr) in secc) {
                val (st, j) = pedir("GET", "/sync/all-items/" + sec + "/" + status)
                // A failing anime section is skipped; any other failing section throws.
                if (st != 200) { if (sec == "anime") continue; throw FalloSeg("HTTP $st") }
                val root = j as? JSONObject ?: continue
                val arr2 = root.optJSONArray(sec) ?: continue
                for (k in 0 until arr2.length()) {
                    val o = arr2.optJSONObject(k) ?: continue
                    val fila = o.optJSONObject(arr) ?: o.optJSONObject("movie") ?: o.optJSONObject("show") ?: continue
                    val tmdb = if (arr == "movie") tmdbDe(fila.optJSONObject("ids")) else serieDe(fila.optJSONObject("ids"))
                    if (tmdb != null) {
                        val tp = if (arr == "movie") "pelicula" else "serie"
                        val clave = (if (tp == "pelicula") "movie" else "tv") + "/" + tmdb
                        // The time is when it was added to the watchlist, else when it was last
                        // watched.
                        val ts = o.optString("added_to_watchlist_at").ifEmpty { o.optString("last_watched_at") }
                        out[clave] = Seguimiento.ts(ts) to ListasSeg.Item(tp, tmdb.toString(), fila.optString("title"), fila.optString("year"))
                    }
                }
            }
            return out
        }

        // Envía un formulario POST a Simkl y devuelve el código HTTP con el JSON de respuesta, si lo hay.
        private suspend fun formulario(ruta: String, campos: Map<String, String>): Pair<Int, JSONObject?> =
            withContext(Dispatchers.IO) {
                // Sent without the token; the body is form-encoded.
                val cuerpo = FormBody.Builder().apply { for ((k, v) in campos) add(k, v) }.build()
                val req = Request.Builder()
                    .url(base + ruta)
                    .post(cuerpo)
                    .header("User-Agent", "PlayerStream/nativa")
                    .header("Accept", "application/json")
                    .build()
                val resp = try {
                    red.newCall(req).execute()
                } catch (e: IOException) {
                    // Wording matters: conectar keeps polling on a FalloSeg containing "no
                    // contesta".
                    throw FalloSeg("Simkl no contesta (${e.javaClass.simpleName}).")
                }
                resp.use { r ->
                    val json = try { JSONObject(r.body?.string() ?: "") } catch (e: Exception) { null }
                    r.code to json
                }
            }

        override suspend fun guardados(): Map<String, Pair<Long, ListasSeg.Item>> = deEstado("plantowatch", true)

        // add-to-list lista de golpe: una sola llamada por las dos secciones.
        override suspend fun guardar(claves: List<String>) {
            // Keys are split on the first '/': movie keys go to movies and every other key to
            // shows; non-positive ids are kept only for tv keys.
            val movies = JSONArray(); val shows = JSONArray()
            for (k in claves) {
                val id = k.substringAfter('/', k).toLongOrNull() ?: continue
                if (id <= 0 && !k.startsWith("tv/")) continue
                val o = JSONObject().put("to", "plantowatch").put("ids", Seguimiento.ids(id))
                (if (k.startsWith("movie/")) movies else shows).put(o)
            }
            val b = JSONObject()
            if (movies.length() > 0) b.put("movies", movies)
            if (shows.length() > 0) b.put("shows", shows)
            // No valid keys means no request.
            if (b.length() <= 0) return
            val (st, _) = pedir("POST", "/sync/add-to-list", b)
            if (st !in 200..299) throw FalloSeg("HTTP $st")
        }


        override fun params() = "client_id=" + (ids["id"].orEmpty()) + "&app-name=playerstream&app-version=nativa"

        /** Pide el código que el usuario escribe en Simkl: primero con el código de
         *  dispositivo OAuth y, si no sale, con el PIN de antes. */
        override suspend fun pedirCodigo(): JSONObject {
            // Primero el flujo nuevo (OAuth device code); si Simkl no lo da, el PIN.
            val nueva = formulario("/oauth2/device",
                mapOf("client_id" to ids["id"].orEmpty(), "scope" to "media:read media:write"))
            // The device-code flow is tried first; its reply is marked v2 so mirarCodigo polls the
            // token endpoint.
            val j = nueva.second
            if (nueva.first == 200 && j != null && j.optString("user_code").isNotEmpty()) {
                val url = j.optString("verification_uri").ifEmpty { j.optString("verification_url") }
                    .ifEmpty { "https://simkl.com/pin" }
                return JSONObject().put("v2", true)
                    .put("codigo", j.optString("user_code")).put("url", url)
                    .put("dura", j.optInt("expires_in", 900)).put("cada", j.optInt("interval", 5))
                    .put("device", j.optString("device_code"))
                    .put("directa", j.optString("verification_uri_complete").ifEmpty { url + "?user_code=" + j.optString("user_code") })
            }
            Log.i("PlayerStream", "Simkl: sin AUTH V2 (HTTP ${nueva.first} ${j?.optString("error").orEmpty()}): el PIN de antes")
            val r = pedir("GET", "/oauth/pin")
            val code = r.first
            val p = r.second as? JSONObject
            // The PIN fallback failing ends sign-in; 400, 401, 403, 404 and 412 are read as a
            // rejected client id.
            if (code != 200 || p == null || p.optString("user_code").isEmpty()) {
                val msg = if (code in setOf(400, 401, 403, 404, 412)) "Simkl no acepta ese Client ID."
                          else "Simkl no contesta (HTTP $code)."
                throw FalloSeg(msg)
            }
            val url = p.optString("verification_uri").ifEmpty { p.optString("verification_url") }.ifEmpty {
                "https://simkl.com/pin"
            }
            // In the PIN flow the user code itself is what mirarCodigo polls with.
            return JSONObject().put("codigo", p.optString("user_code")).put("url", url)
                .put("dura", p.optInt("expires_in", 900)).put("cada", p.optInt("interval", 5))
                .put("device", p.optString("user_code"))
                .put("directa", p.optString("verification_uri_complete").ifEmpty { url + "?user_code=" + p.optString("user_code") })
        }

        override suspend fun mirarCodigo(c: JSONObject): JSONObject? {
            if (c.optBoolean("v2")) {
                val r = formulario("/oauth2/token", mapOf(
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code" to c.optString("device"), "client_id" to ids["id"].orEmpty()))
                val j = r.second
                if (r.first == 200 && j != null && j.optString("access_token").isNotEmpty()) return conTokens(j)
                // An empty error, authorization_pending or slow_down means keep waiting; any other
                // error or status ends the attempt.
                when (j?.optString("error").orEmpty()) {
                    "", "authorization_pending", "slow_down" -> return null
                    "access_denied" -> throw FalloSeg("Se ha rechazado la conexión en Simkl.")
                    "expired_token" -> throw FalloSeg("El código ha caducado. Vuelve a pulsar «Conectar».")
                }
                throw FalloSeg("Simkl no contesta (HTTP ${r.first}).")
            }
            val code = c.optString("device")
            val r = pedir("GET", "/oauth/pin/$code")
            // A reply that is not a JSON object counts as still waiting.
            val p = r.second as? JSONObject ?: return null
            if (r.first == 200 && p.optString("result") == "OK"
                && p.optString("access_token").isNotEmpty()) return JSONObject().put("token", p.optString("access_token"))
            return null
        }

        override suspend fun usuario(): String {
            val j = pedir("POST", "/users/settings").second as? JSONObject
            return j?.optJSONObject("user")?.optString("name").orEmpty()
        }

        /**
         * Always false, so guardadosDeAqui keeps the keys in its snapshot.
         */
        override suspend fun quitarGuardados(cambios: List<String>) = false

        override suspend fun renovar(): Boolean {
            val t = tok ?: return false
            val rt = t.optString("renovar")
            if (rt.isEmpty()) return false
            val r = formulario("/oauth2/token", mapOf(
                "grant_type" to "refresh_token", "refresh_token" to rt, "client_id" to ids["id"].orEmpty()))
            val j = r.second
            if (r.first != 200 || j == null || j.optString("access_token").isEmpty()) {
                Log.i("PlayerStream", "Simkl: no se ha podido renovar la conexión (HTTP ${r.first})")
                return false
            }
            val nuevo = conTokens(j)
            nuevo.put("usuario", tok?.optString("usuario").orEmpty())
            // If the reply has no new renewal token, the old one is kept.
            if (nuevo.optString("renovar").isEmpty()) nuevo.put("renovar", rt)
            tok = nuevo
            // Saved under the profile this service was built for, not whatever profile is active
            // now.
            guardarToken(k, nuevo, perfil)
            Log.i("PlayerStream", "Simkl: conexión renovada")
            return true
        }

        override suspend fun otrasListas(): List<ListasSeg.Lista> {
            // soloP false: only shows and anime are read for the watching list.
            val estados = deEstado("watching", false)
            return listOf(ListasSeg.Lista("simkl:watching", "Simkl · Viendo", estados.values.map { it.second }, ""))
        }
        override suspend fun vistos(): HashMap<String, Long> {
            val (code, body) = pedir("GET", "/sync/all-items/movies/completed")
            // The completed films must load; shows failing throws, while anime failing only marks
            // the read as cortada.
            if (code != 200) throw FalloSeg("HTTP $code")

            val shows = JSONArray()
            val series = listOf(
                Pair("shows", "full"),
                Pair("anime", "full_anime_seasons"),
            )
            for ((grupo, ext) in series) {
                val (code2, body2) = pedir(
                    "GET", "/sync/all-items/$grupo", null,
                    "extended=$ext&episode_watched_at=yes&include_all_episodes=yes"
                )
                if (code2 == 200) {
                    val lista = (body2 as? JSONObject)?.optJSONArray(grupo)
                    if (lista != null) {
                        for (i in 0 until lista.length()) shows.put(lista.get(i))
                    }
                } else if (grupo == "shows") {
                    throw FalloSeg("HTTP $code2")
                } else cortada = true
            }

            val movies = (body as? JSONObject)?.optJSONArray("movies")
            return vistosDe(movies, shows)
        }
    }


    // ─── Simkl ────────────────────────────────────────────────────────────


    // ─── Simkl: códigos de dispositivo ──────────────────────────────────────



    /** Trakt: actividad, watchlist y cabeceras de la API v2. */
    class Trakt(
        ids: Map<String, String>,
        tok: JSONObject?,
        nombre: String
    ) : Servicio("trakt", ids, tok, nombre) {

        // debug.playerstream.trakt, when set, is the base used instead (this machine in tests and trials).
        override val base = runCatching { Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "debug.playerstream.trakt") as String }.getOrNull().orEmpty().ifEmpty { "https://api.trakt.tv" }
        /**
         * Read from a system property by reflection; any failure or an empty value leaves the
         * public API base.
         */
        override val nombreGuardados = "Watchlist de Trakt"

        override fun cabeceras(b: Request.Builder, obj: Boolean) {
            // Authorisation is added only when asked for and a token exists.
            b.header("Content-Type", "application/json")
            b.header("trakt-api-version", "2")
            b.header("trakt-api-key", ids["id"].orEmpty())
            b.header("User-Agent", "PlayerStream/nativa")
            val tok = tok?.optString("token")?.takeIf { it.isNotEmpty() }
            if (obj && tok != null) b.header("Authorization", "Bearer $tok")
        }

        override suspend fun actividad(): String {
            val (code, body) = pedir("GET", "/sync/last_activities")
            if (code != 200) throw FalloSeg("HTTP $code")
            return (body as? JSONObject)?.opt("all")?.toString().orEmpty()
        }

        /** Renueva el token cuando le queda menos de 1 h. */
        override suspend fun antes() {
            // A token without caduca (0) is never renewed here.
            val caduca = tok?.optLong("caduca") ?: 0L
            if (caduca > 0 && caduca - System.currentTimeMillis() / 1000 < 3600) renovar()
        }

        /** Watchlist → (clave normalizada ruta, Item). */
        private fun itemDe(obj: JSONObject): Pair<String, ListasSeg.Item>? {
            // Only "movie" and "show" entries are kept; a show without a TMDB or alternate id is
            // dropped.
            val tipo = obj.optString("type")
            if (tipo != "movie" && tipo != "show") return null
            val cont = obj.optJSONObject(tipo) ?: return null
            val tmdb = if (tipo == "movie") tmdbDe(cont.optJSONObject("ids"))
                       else serieDe(cont.optJSONObject("ids")) ?: return null
            tmdb ?: return null
            val k = if (tipo == "movie") "pelicula" else "serie"
            val ruta = "${if (k == "pelicula") "movie" else "tv"}/$tmdb"
            return ruta to ListasSeg.Item(k, tmdb.toString(), cont.optString("title"), cont.optString("year"))
        }

        /**
         * GET paginado de 250 en 250, hasta 40 páginas: para en una página
         * incompleta o repetida; si no llega al final marca la lista como cortada.
         */
        private suspend fun paginas(ruta: String, deLista: Boolean = false): ArrayList<JSONObject> {
            // 600 items stop at page 3 (100 < 250); exactly 500 stop at page 3 because it is
            // empty; a body that is not an array ends the loop without terminado.
            val out = ArrayList<JSONObject>()
            var terminado = false
            pag@ for (pag in 1..40) {
                val (code, body) = pedir("GET", ruta, null, "page=$pag&limit=250")
                if (code != 200) throw FalloSeg("HTTP $code")
                val lista = body as? JSONArray ?: break
                if (pag > 1 && lista.length() > 0 && out.isNotEmpty()) {
                    if (lista.optJSONObject(0)?.toString() == out[0].toString()) {
                        terminado = true; break@pag // página repetida = fin de contenido
                    }
                }
                for (i in 0 until lista.length()) lista.optJSONObject(i)?.let { out.add(it) }
                if (lista.length() < 250) { terminado = true; break@pag } // página corta = última
            }
            // Hitting the 40-page limit (10,000 items) without a short or repeated page leaves the
            // result partial; a list of the user's ([deLista]) does not mark the connection as cut.
            if (!terminado && !deLista) cortada = true
            return out
        }

        /**
         * Films first, then shows, with listed_at as the time.
         */
        override suspend fun guardados(): LinkedHashMap<String, Pair<Long, ListasSeg.Item>> {
            val out = LinkedHashMap<String, Pair<Long, ListasSeg.Item>>()
            for (seg in listOf("movies", "shows")) {
                for (obj in paginas("/sync/watchlist/$seg/added/desc")) {
                    val (ruta, item) = itemDe(obj) ?: continue
                    out[ruta] = ts(obj.optString("listed_at")) to item
                }
            }
            return out
        }

        /** Añade client_secret si hay un secreto configurado. */
        private fun conSecreto(obj: JSONObject): JSONObject {
            // client_secret is sent only when a non-empty secret is configured.
            ids["secreto"]?.takeIf { it.isNotEmpty() }?.let { obj.put("client_secret", it) }
            return obj
        }

        /** Respuesta OAuth → token, renovación y caducidad en segundos epoch. */
        private fun conTokens(obj: JSONObject): JSONObject {
            val out = JSONObject().put("token", obj.optString("access_token"))
                .put("renovar", obj.optString("refresh_token"))
            // caduca = created_at (now when absent) + expires_in (86400 when absent): created_at
            // 1000 gives 87400.
            val creado = obj.optLong("created_at").takeIf { it > 0L } ?: (System.currentTimeMillis() / 1000)
            return out.put("caduca", obj.optLong("expires_in", 86400L) + creado)
        }

        /**
         * Same rules as Simkl.guardar: ids after the first '/', non-positive ones kept only for tv
         * keys, movie keys to movies, the rest to shows.
         */
        private fun cuerpo(keys: List<String>): JSONObject {
            val movies = JSONArray(); val shows = JSONArray()
            for (ruta in keys) {
                val id = ruta.substringAfter('/').toLongOrNull(10)
                if (id == null || (id <= 0 && !ruta.startsWith("tv/"))) continue
                val ids = JSONObject().put("ids", Seguimiento.ids(id))
                if (ruta.startsWith("movie/")) movies.put(ids) else shows.put(ids)
            }
            return JSONObject().also { if (movies.length() > 0) it.put("movies", movies)
                                       if (shows.length() > 0) it.put("shows", shows) }
        }

        // Se manda en lotes de 200; un lote que no da 2xx corta con error.
        override suspend fun guardar(lista: List<String>) {
            // Batches already accepted stay on the service when a later batch fails.
            for (lote in lista.chunked(200)) {
                val codigo = pedir("POST", "/sync/watchlist", cuerpo(lote)).first
                if (codigo !in 200..299)
                    throw FalloSeg("HTTP $codigo")
            }
        }

        // Cambia el código del dispositivo por los tokens.
        override suspend fun mirarCodigo(datos: JSONObject): JSONObject? {
            // Needs the device code and the verifier that pedirCodigo returned; sent without the
            // bearer token.
            val cuerpo = JSONObject().put("code", datos.optString("device"))
                .put("client_id", ids["id"] ?: "")
                .put("code_verifier", datos.optString("verificador"))
            val r = pedir("POST", "/oauth/device/token", conSecreto(cuerpo), null, false)
            when (r.first) {
                200 -> return conTokens((r.second as? JSONObject) ?: JSONObject())
                // 400 y 429: todavía no hay token.
                400, 429 -> return null
                else -> throw FalloSeg(
                    when (r.first) {
                        401 -> "Trakt no acepta ese Client Secret."
                        404 -> "Trakt no reconoce el código."
                        409 -> "Ese código ya se ha usado."
                        410 -> "El código ha caducado. Vuelve a pulsar «Conectar»."
                        418 -> "Se ha rechazado la conexión en Trakt."
                        else -> "Trakt no contesta (HTTP ${r.first})."
                    },
                )
            }
        }

        /** Las listas propias y las de otros que le gustan al usuario. */
        override suspend fun otrasListas(): ArrayList<ListasSeg.Lista> {
            // Fetches the user's own lists and the liked lists; liked ones are limited to 100.
            val hechas = ArrayList<ListasSeg.Lista>()
            val propiasR = pedir("GET", "/users/me/lists")
            val guardadasR = pedir("GET", "/users/likes/lists", extra = "limit=100")
            val recientes = HashMap<String, String>()
            // Each usable list becomes (key, name, items path), and its updated_at is kept in
            // recientes.
            val colas = (propiasR.second as? JSONArray)?.takeIf { propiasR.first == 200 }
                ?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }
                ?.mapNotNull { o ->
                    val id = o.optJSONObject("ids")?.opt("trakt")?.toString() ?: return@mapNotNull null
                    Triple("trakt:lista:$id", o.optString("name"), "/users/me/lists/$id/items")
                        .also { recientes["trakt:lista:$id"] = o.optString("updated_at") }
                }.orEmpty() +
                (guardadasR.second as? JSONArray)?.takeIf { guardadasR.first == 200 }
                    ?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }
                    ?.mapNotNull { entrada ->
                        val lista = entrada.optJSONObject("list") ?: return@mapNotNull null
                        val id = lista.optJSONObject("ids")?.opt("trakt")?.toString() ?: return@mapNotNull null
                        // Una guardada ajena necesita el slug del dueño: sin él no hay ruta.
                        val dueno = lista.optJSONObject("user")?.optJSONObject("ids")
                            ?.optString("slug")?.ifEmpty { null } ?: return@mapNotNull null
                        Triple("trakt:gustada:$id", lista.optString("name"), "/users/$dueno/lists/$id/items")
                            .also { recientes["trakt:gustada:$id"] = lista.optString("updated_at") }
                    }.orEmpty()
            // Only when both requests fail does the whole call fail.
            if (propiasR.first != 200 && guardadasR.first != 200) throw FalloSeg("HTTP ${propiasR.first}")
            // Listas ya bajadas, por número, para no pedir dos veces la misma.
            val porId = HashMap<String, Pair<List<ListasSeg.Item>, String>>()
            for ((clave, titulo, ruta) in colas) {
                var jefe = recientes[clave] ?: ""
                // A liked list whose number matches an own list already fetched reuses those items
                // and mark instead of fetching again.
                val pedidas = ReglasListasSeg.numero(clave, "gustada")?.let(porId::get)
                // Otherwise ReglasListasSeg.hayQuePedir decides from the updated_at, the stored
                // mark, the item count and yaRepedida whether to fetch or keep the stored items.
                val items = if (pedidas != null) {
                    jefe = pedidas.second
                    pedidas.first
                } else if (
                    ReglasListasSeg.hayQuePedir(
                        jefe,
                        ListasSeg.marca(clave),
                        ListasSeg.items(clave).size,
                        ListasSeg.yaRepedida(clave),
                    )
                ) {
                    try {
                        // Marked before fetching, so the attempt is recorded even if the fetch
                        // throws.
                        ListasSeg.apuntarRepedida(clave)
                        // deLista is true, so a list hitting the page limit does not mark the
                        // connection as cut.
                        paginas(ruta, true).mapNotNull { itemDe(it)?.second }
                    } catch (e: Exception) {
                        // Cancellation and token failures propagate; any other error keeps the
                        // stored items and a mark from ReglasListasSeg.marcaTrasFallo.
                        if (e is CancellationException || e is Caducado) throw e
                        // Si falla una lista se sirve lo que había y se vuelve a pedir más adelante.
                        jefe = ReglasListasSeg.marcaTrasFallo(jefe, ListasSeg.marca(clave))
                        Log.i("PlayerStream", "Trakt: la lista «$titulo» no se ha podido bajar (${e.message}): se queda lo que había (${ListasSeg.items(clave).size}) y se volverá a pedir")
                        ListasSeg.items(clave)
                    }
                } else {
                    ListasSeg.items(clave)
                }
                // Own lists are recorded by number for the reuse check above.
                ReglasListasSeg.numero(clave, "lista")?.let { porId[it] = items to jefe }
                hechas += ListasSeg.Lista(
                    clave,
                    "Trakt · $titulo",
                    items,
                    jefe,
                )
            }
            // Si una de las dos peticiones ha fallado, se conservan las listas que ya había.
            if (propiasR.first != 200 || guardadasR.first != 200) {
                val tapadas = ReglasListasSeg.conservadas(
                    ListasSeg.claves("trakt:"),
                    propiasR.first != 200,
                    guardadasR.first != 200,
                )
                // Names the side that failed; when both fail the call has already thrown.
                val quedan = if (propiasR.first != 200) "propias" else "de otros"
                val casco = if (propiasR.first != 200) propiasR.first else guardadasR.first
                Log.i("PlayerStream", "Trakt: las listas $quedan no contestan (HTTP $casco): se quedan como estaban las ${tapadas.size} que había")
                hechas += ListasSeg.sabidas(tapadas)
            }
            return hechas
        }

        // Autorización de dispositivo con PKCE: solo hace falta el Client ID, el verificador se devuelve
        // para canjear luego el código por los tokens.
        override suspend fun pedirCodigo(): JSONObject {
            // The verifier travels back inside the returned object so mirarCodigo can send it.
            val verificador = verificadorPkce()
            val cuerpo = JSONObject()
                .put("client_id", ids["id"] ?: "")
                .put("code_challenge", retoPkce(verificador))
                .put("code_challenge_method", "S256")
            val (estado, respuesta) = pedir("POST", "/oauth/device/code", cuerpo, autorizar = false)
            val codigo = respuesta as? JSONObject
            if (estado != 200 || codigo == null || codigo.optString("user_code").isNullOrEmpty()) {
                throw FalloSeg(
                    if (estado in setOf(400, 401, 403, 404, 412)) "Trakt no acepta ese Client ID."
                    else "Trakt no contesta (HTTP $estado)."
                )
            }
            // The direct link is the verification URL without a trailing slash, followed by "/"
            // and the user code.
            val verificacion = codigo.optString("verification_url").ifEmpty { "https://trakt.tv/activate" }
            return JSONObject()
                .put("codigo", codigo.optString("user_code"))
                .put("url", verificacion)
                .put("dura", codigo.optInt("expires_in", 600))
                .put("cada", codigo.optInt("interval", 5))
                .put("device", codigo.optString("device_code"))
                .put("directa", "${verificacion.trimEnd('/')}/${codigo.optString("user_code")}")
                .put("verificador", verificador)
        }

        // Se quitan de la lista de pendientes en tandas de 200; cualquier respuesta fuera de 2xx corta.
        override suspend fun quitarGuardados(titulos: List<String>): Boolean {
            // Returns true only when every batch got 2xx; otherwise it throws.
            for (tanda in titulos.chunked(200)) {
                val estado = pedir("POST", "/sync/watchlist/remove", cuerpo(tanda)).first
                if (estado !in 200..299) throw FalloSeg("HTTP $estado")
            }
            return true
        }

        // Canjea el token de renovación por uno nuevo y conserva el usuario que ya estaba guardado.
        override suspend fun renovar(): Boolean {
            // Without a renewal token it returns false and caducado may follow later.
            val renovacion = tok?.optString("renovar")?.takeIf { it.isNotEmpty() } ?: return false
            val cuerpo = JSONObject()
                .put("refresh_token", renovacion)
                .put("client_id", ids["id"] ?: "")
                .put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob")
                .put("grant_type", "refresh_token")
            val (estado, respuesta) = pedir("POST", "/oauth/token", conSecreto(cuerpo), autorizar = false)
            val recibida = respuesta as? JSONObject
            if (estado == 200 && recibida != null && !recibida.optString("access_token").isNullOrEmpty()) {
                val nuevo = conTokens(recibida).put("usuario", tok?.optString("usuario") ?: "")
                tok = nuevo
                guardarToken(k, nuevo, perfil)
                Log.i("PlayerStream", "Trakt: conexi\u00f3n renovada")
                return true
            }
            Log.i("PlayerStream", "Trakt: no se ha podido renovar la conexi\u00f3n (HTTP $estado)")
            return false
        }

        override suspend fun revocar() {
            // Nothing is sent without a token, and the reply is ignored.
            val token = tok?.optString("token")?.takeIf { it.isNotEmpty() } ?: return
            val cuerpo = JSONObject()
                .put("token", token)
                .put("client_id", ids["id"] ?: "")
            pedir("POST", "/oauth/revoke", conSecreto(cuerpo), autorizar = false)
        }

        override suspend fun usuario(): String {
            val respuesta = pedir("GET", "/users/settings").second as? JSONObject
            val cuenta = respuesta?.optJSONObject("user")
            val nombre = cuenta?.optString("username")
            // Prefers username and falls back to name, then "".
            return if (!nombre.isNullOrEmpty()) nombre else cuenta?.optString("name") ?: ""
        }

        // Si las series vistas llegan sin temporadas, los capítulos se sacan del historial.
        override suspend fun vistos(): HashMap<String, Long> {
            // The history is read only when there are shows and none of them came with seasons.
            val peliculas = paginas("/sync/watched/movies")
            var series: List<JSONObject> = paginas("/sync/watched/shows")
            val conTemporadas = series.count { (it.optJSONArray("seasons")?.length() ?: 0) > 0 }
            if (series.isEmpty() || conTemporadas != 0) {
                Log.i(
                    "PlayerStream",
                    "Trakt, lo visto: ${peliculas.size} pel\u00edculas y ${series.size} series ($conTemporadas con sus temporadas)"
                )
            } else {
                series = seriesDelHistorial(paginas("/sync/history/shows"))
                var capitulos = 0
                for (serie in series) {
                    var deLaSerie = 0
                    for (t in 0 until serie.getJSONArray("seasons").length()) {
                        deLaSerie += serie.getJSONArray("seasons").getJSONObject(t).getJSONArray("episodes").length()
                    }
                    capitulos += deLaSerie
                }
                Log.i(
                    "PlayerStream",
                    "Trakt, lo visto: ${peliculas.size} pel\u00edculas y ${series.size} series, con $capitulos cap\u00edtulos del historial"
                )
            }
            return vistosDe(JSONArray(peliculas), JSONArray(series))
        }

    }


}
