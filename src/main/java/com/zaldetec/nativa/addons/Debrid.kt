package com.zaldetec.nativa.addons

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Debrid: desbloquea enlaces en AllDebrid, Real-Debrid, Premiumize, Debrid-Link o TorBox.
 *
 * Tres cosas lo protegen: un cache para no repetir, un freno por servicio para
 * no pasarse del cupo por segundo y por minuto, y una espera cuando un servicio se queda corto.
 */
object Debrid {

    /** Límite de peticiones de un servicio, con su pausa y su registro de horas. */
    class Freno(val porSegundo: Int, val porMinuto: Int) {
        /**
         * Volatile so a pause set on one thread is seen on others without taking candado.
         */
        @Volatile
        var pausaHasta: Long = 0L
        /**
         * ArrayDeque is not thread-safe; use it while holding candado.
         */
        val horas = ArrayDeque<Long>()
        val candado = Mutex()
    }

    private const val AGENTE = "AppDedicada"
    private const val CUENTA_DURA = 3_600_000L
    private const val CUENTA_SIN_SABER = 600_000L
    private const val GUARDAR_DESBLOQUEADO = 1_200_000L
    private const val NO_LO_TIENE = "no lo tiene en su cach\u00e9"
    private const val PAUSA_FRENO = 300_000L

    @Volatile
    private var baseDePrueba: String? = null

    private val ORDEN = listOf("alldebrid", "realdebrid", "premiumize", "debridlink", "torbox")

    private val NOMBRES = mapOf(
        "alldebrid" to "AllDebrid",
        "realdebrid" to "Real-Debrid",
        "premiumize" to "Premiumize",
        "debridlink" to "Debrid-Link",
        "torbox" to "TorBox",
    )

    private val VIDEOS = setOf("mkv", "mp4", "avi", "m4v", "mov", "ts", "m2ts", "webm", "wmv", "mpg", "mpeg")

    internal val red: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(25L, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(8))
        .dispatcher(Dispatcher().apply {
            maxRequests = 16
            // One host gets at most 8 of the 16 concurrent requests.
            maxRequestsPerHost = 8
        })
        .build()

    private val comprobar = Semaphore(4)

    internal val FRENOS: Map<String, Freno> = mapOf(
        "alldebrid" to Freno(8, 420),
        "realdebrid" to Freno(3, 175),
        "premiumize" to Freno(3, 175),
        "debridlink" to Freno(3, 175),
        "torbox" to Freno(3, 175),
    )

    private val desbloqueados = LinkedHashMap<String, Pair<Long, Desbloqueado>>()

    @Volatile
    private var avisar: (String) -> Unit = { _ -> }

    private val cuentas = ConcurrentHashMap<String, Pair<Long, Boolean>>()
    private val mirandoCuenta = Mutex()
    private val avisados = ConcurrentHashMap<String, Long>()
    private val addonsSinDebrid = ConcurrentHashMap<String, Long>()

    /** URL de la API de AllDebrid con el agente y los parámetros dados. */
    internal fun ad(ruta: String, vararg params: Pair<String, String>): String {
        val b = "https://api.alldebrid.com/v4/$ruta".toHttpUrl().newBuilder()
        // addQueryParameter encodes each value, so the link may contain any characters.
        b.addQueryParameter("agent", AGENTE)
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build().toString()
    }

    private suspend fun adDesbloquear(link: String, clave: String): Desbloqueado? {
        val respuesta = pedir(ad("link/unlock", "link" to link), clave).second
        // Any status other than "success" throws; if errorAd finds no message, a fixed text is
        // used.
        if (respuesta.optString("status") != "success") {
            throw FalloDebrid(errorAd(respuesta) ?: "no dio el enlace")
        }
        // A successful reply without data gives null, not an error.
        val datos = respuesta.optJSONObject("data") ?: return null
        var enlace = datos.optString("link")
        // Sin enlace todavía: se consulta el "delayed" hasta 20 veces (2 = listo, 3 = falló).
        if (enlace.isEmpty() && datos.has("delayed")) {
            var intento = 0
            // Polls at most 20 times with 2 s between tries, so the wait is about 40 s before
            // giving up with an empty link.
            while (intento < 20) {
                delay(2000L)
                val estado = pedir(ad("link/delayed", "id" to datos.opt("delayed").toString()), clave)
                    .second.optJSONObject("data")
                // codigo is null when the reply has no data; that try is counted and polling goes
                // on.
                val codigo = estado?.optInt("status")
                if (estado != null && codigo == 2) {
                    enlace = estado.optString("link")
                    break
                }
                // Status 3 is final, so it throws at once instead of using the remaining tries.
                if (codigo == 3) throw FalloDebrid("no pudo preparar el enlace")
                intento++
            }
        }
        if (enlace.isEmpty()) return null
        return Desbloqueado(enlace, datos.optString("filename"), datos.optLong("filesize"), "AllDebrid")
    }
}
