package com.zaldetec.nativa.datos

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object Seguimiento {

    private const val CADA_TRAKT = 10000L
    private const val ENTRE_FALLOS = 600000L
    private const val ESPERAS = "seguimiento_esperas"
    private const val FALLOS_PARA_DESCONECTAR = 3
    private const val FORMA_VISTOS = 2
    private const val FRENO = 300000L
    private const val PAGINA = 250
    private const val POR_ENVIO = 200
    private const val QUITADOS_DURAN = 5184000L
    const val REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob"
    private const val SIMKL_MIN = 900000L
    private const val TOPE_DE_GOLPE = 20
    private const val TRAS_SCROBBLE = 600L
    private const val USANDOLA = 300000L

    @Volatile
    var avisar: ((String) -> Unit)? = null
    private var cerrada: Pair<*, *>? = null
    @Volatile
    var deQuien: String? = null
        private set
    internal var marcando = false
    @Volatile
    private var reproduciendo = false
    @Volatile
    internal var ultimaMarca = 0L
    @Volatile
    private var viendo: Triple<*, *, *>? = null
    private val ultimaSinc = ConcurrentHashMap<String, Long>()
    internal val frenado = ConcurrentHashMap<String, Long>()
    @Volatile
    private var delante = true

    private val NOMBRES = mapOf("simkl" to "Simkl", "trakt" to "Trakt")
    private val CREAR_APP = mapOf(
        "simkl" to "https://simkl.com/settings/developer/",
        "trakt" to "https://trakt.tv/oauth/applications/new",
    )
    internal val JSON_T = "application/json".toMediaType()
    internal val red = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
    private val alcance = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + Seguro,
    )
    internal val candado = Mutex()
    internal val enOrden = Mutex()
    /**
     * Several wake-ups sent before one is taken merge into one.
     */
    private val despierta = Channel<Unit>(Channel.CONFLATED)
    internal val finScrobble = ConcurrentHashMap<String, Long>()

    val dice = SnapshotStateMap<String, String>()
    internal val pendMarcar = LinkedHashMap<String, Pair<*, *>>()
    private val proxima = ConcurrentHashMap<String, Long>()
    private val fallosSeguidos = ConcurrentHashMap<String, Int>()
    private val pendiente: MutableSet<String> =
        ConcurrentHashMap.newKeySet<String>().also { it.addAll(NOMBRES.keys) }
    private val avisados = HashSet<String>()
    private val leidoEntero = ConcurrentHashMap<String, Map<String, Long>>()

    // Une a cada lista guardada las claves nuevas, sin repetir
    private fun apuntarPendientes(estado: JSONObject, poner: List<String>, quitar: List<String>) {
        fun con(nombre: String, nuevas: List<String>): JSONArray {
            val antes = (0 until (estado.optJSONArray(nombre)?.length() ?: 0)).map { estado.getJSONArray(nombre).optString(it) }
            // toMutableSet keeps the saved entries first and in their order, with each new key
            // added once after them.
            return JSONArray((antes + nuevas).toMutableSet().toList())
        }
        estado.put("pendientes", con("pendientes", poner))
        estado.put("pendientes_quitar", con("pendientes_quitar", quitar))
    }

    internal fun caducado(servicio: Servicio) {
        val guardados = tokens()
        // A token saved for this service that differs from the one that failed means it was
        // already renewed, so this failure is not counted.
        if (guardados.optJSONObject(servicio.k)?.optString("token").let { it != null && it != servicio.tok?.optString("token") }) return
        val datos = Datos.leer("seguimiento_esperas")
        val alPerfil = "${perfil()}|${servicio.k}"
        // The count is tied to a hash of the token, so a different token starts again at 1.
        val huella = (servicio.tok?.optString("token") ?: "").hashCode().toString()
        val spot = datos.optJSONObject(alPerfil)?.takeIf { it.optString("h") == huella }
        val ahora = System.currentTimeMillis()
        // A new failure counts only 10 minutes after the last counted one. Failures at 0, 10 and
        // 20 minutes reach 3 and disconnect, while repeated failures within those 10 minutes keep
        // the count the same.
        val intentos = if (spot == null) 1
        else if (ahora - spot.optLong("ultimo") >= ENTRE_FALLOS) spot.optInt("n") + 1
        else spot.optInt("n")
        if (intentos < FALLOS_PARA_DESCONECTAR) {
            // The entry is written only when the count changes, so "ultimo" keeps the time of the
            // last counted failure.
            if (spot == null || intentos != spot.optInt("n")) {
                datos.put(alPerfil, JSONObject().put("h", huella).put("n", intentos).put("ultimo", ahora))
                Datos.guardarYa("seguimiento_esperas", datos)
            }
            Log.i("PlayerStream", "${servicio.nombre}: no se ha podido renovar ($intentos de $FALLOS_PARA_DESCONECTAR); se espera a la de otro aparato, sin desconectar")
            return
        }
        datos.remove(alPerfil)
        Datos.guardarYa("seguimiento_esperas", datos)
        Log.i("PlayerStream", "${servicio.nombre}: la conexión ya no vale; desconectado")
        guardarToken(servicio.k, null)
        dice[servicio.k] = "La conexión ha caducado. Vuelve a conectar."
        avisar?.invoke("${servicio.nombre}: la conexión ha caducado. Vuelve a conectarlo en Ajustes → Cuenta → Conexiones.")
    }

    /**
     * For example, 603 gives "movie/603", and a show 1399 at season 1 episode 2 gives
     * "tv/1399:1x2". A missing season or episode is written as "null".
     */
    private fun clave(tipo: String, n: Long, temporada: Int? = null, episodio: Int? = null): String =
        if (tipo == "movie") "movie/$n" else "tv/$n:${temporada}x$episodio"

    internal fun conectados(): List<Servicio> {
        // While historial_privado is on, no service counts as connected.
        if (Ajustes.si("historial_privado")) return emptyList()
        return NOMBRES.keys.filter { conectado(it) != null }.map { servicio(it) }
    }

    // Duración en segundos según TMDB; 0 si no se sabe
    private suspend fun duracion(o: O): Double = try {
        val minutos = if (o.tipo == "movie") {
            Tmdb.traer("movie/${o.n}")?.optInt("runtime") ?: 0
        } else {
            // A show uses the first entry of its series run time, not the length of the episode.
            // An empty list gives 0.
            Tmdb.traer("tv/${o.n}")?.optJSONArray("episode_run_time")?.optInt(0) ?: 0
        }
        // For example, 45 minutes gives 2700.0.
        minutos * 60.0
    } catch (e: Exception) {
        0.0
    }

    /**
     * The string 12 gives 12, but 12.0 and "12.0" give null.
     */
    private fun entero(valor: Any?): Int? = valor?.toString()?.toIntOrNull()

    internal fun escribirEstado(estado: JSONObject): Boolean =
        Datos.guardarYa("seguimiento_" + perfil(), estado)
}
