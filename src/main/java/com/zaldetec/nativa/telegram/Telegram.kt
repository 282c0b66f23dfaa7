package com.zaldetec.nativa.telegram

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Telegram — las sesiones del motor (Grammers): dónde están los .ses, cuál es
 * la PRINCIPAL y en qué estado está cada una.
 */
object Telegram {

    /**
     * With SupervisorJob, one failed launch does not cancel the other background jobs.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    internal val candado = Mutex()

    private lateinit var carpeta: File

    /** Una API de Telegram (api_id/api_hash). [clave] identifica la sesión (".ses"). */
    class Api(val clave: String, val id: Int, val hash: String)

    /** Prepara la carpeta privada donde van los ".ses". */
    fun iniciar(context: Context) {
        /**
         * Must run before ruta or preparar. carpeta is lateinit, and reading it earlier throws.
         */
        carpeta = File(context.filesDir, "telegram_motor").apply { mkdirs() }
    }

    // ── Estado de la sesión PRINCIPAL ──
    // Se incrementa al cambiar el estado, para que la interfaz se recomponga.
    var version by mutableIntStateOf(0)
        internal set
    var yo by mutableStateOf<JSONObject?>(null)
        internal set
    var principal by mutableStateOf<String?>(null)
        internal set    // clave de la sesión principal

    /** Hubo un corte y la sesión se rehizo (clave de sesión -> mensaje). */
    val reconexiones = mutableStateMapOf<String, String>()

    /** Sesiones en proceso de rehacerse (evita armar dos a la vez). */
    internal val rehaciendo = Collections.synchronizedSet(HashSet<String>())

    @Volatile
    internal var clave2p: String? = null     // clave 2FA, se prueba en todas
    val faltan2p = HashSet<String>()          // sesiones que aún piden 2FA

    // ── Estado de una sesión ──
    class Estado(
        val estado: String, val qr: String, val pista: String, val fallo: String,
    ) {
        // Only "lista" counts as inside. "qr", "contrasena" and "arrancando" do not.
        val dentro get() = estado == "lista"

        companion object {
            val NADA = Estado("", "", "", "")

            fun de(json: String?): Estado {
                return try {
                    val n = JSONObject(json ?: "{}")
                    Estado(
                        n.optString("estado"), n.optString("qr"),
                        n.optString("pista"), n.optString("fallo"),
                    )
                } catch (_: Exception) {
                    // Unparseable text becomes state "error" with the raw text in fallo. A null
                    // input parses as "{}", which is equal in content to NADA.
                    Estado("error", "", "", json ?: "")
                }
            }
        }
    }

    /** ¿Hay al menos una API de Telegram cargada? */
    fun hayAlguno(): Boolean = apis().isNotEmpty()

    /** Todas las APIs que conoce la app, cada una con su ".ses" propio:
     *  bots, grupos del servidor y add-ons activos. */
    @Suppress("UNCHECKED_CAST")
    fun apis(): List<Api> {
        val out = mutableListOf<Api>()

        // Bots, por nombre de usuario en minúsculas.
        val mapaBots = Comunes.get("telegram_bots") as? Map<String, Any?> ?: emptyMap<String, Any?>()
        Bots.usuarios().forEach { user ->
            val mapa = mapaBots[user.lowercase()] as? Map<String, Any?> ?: return@forEach
            val api = apiValida(mapa["api_id"], mapa["api_hash"]) ?: return@forEach
            out.add(Api("bot:${user.lowercase()}", api.first, api.second))
        }

        // APIs de grupos que trae el servidor.
        Servidor.apis.toMap().forEach { (clave, api) ->
            out.add(Api("grupos:$clave", api.first, api.second))
        }
        // APIs de los ADD-ONS ACTIVOS.
        AddonsApp.activos().forEach { a ->
            val llave = a.llaveTelegram() ?: return@forEach
            val api = apiValida(llave.first, llave.second) ?: return@forEach
            out.add(Api(TelegramDeAddon.claveDe(a.id), api.first, api.second))
        }
        return out
    }

    /** Valida un par api_id/api_hash: un id numérico de 4 a 12 cifras y un hash
     *  de 32 hex. Devuelve el par normalizado o null. */
    fun apiValida(idCrudo: Any?, hashCrudo: Any?): Pair<Int, String>? {
        val id = idCrudo?.toString()?.trim() ?: return null
        // The hash is lowercased before the check, so uppercase hex is accepted.
        val hash = hashCrudo?.toString()?.trim()?.lowercase() ?: return null
        // The id must be 4 to 12 digits after trimming. Ids of ten digits or more can still fail
        // the Int check: "2147483648" is rejected, while " 12345 " becomes 12345.
        if (!id.matches(Regex("\\d{4,12}"))) return null
        if (!hash.matches(Regex("[0-9a-f]{32}"))) return null
        val n = id.toLongOrNull() ?: return null
        if (n > Int.MAX_VALUE) return null
        return n.toInt() to hash
    }

    /** Ruta del ".ses" de una sesión en la carpeta privada: los primeros 16 hex
     *  del SHA-256 de su clave. */
    internal fun ruta(clave: String): String {
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(clave.toByteArray(Charsets.UTF_8))
        // The 32-byte digest gives 64 hex characters, and only the first 16 (8 bytes) are kept.
        // The same key always maps to the same file.
        val hex = digest.joinToString("") { "%02x".format(it) }.take(16)
        return File(carpeta, hex + ".ses").absolutePath
    }

    // Sesiones ya iniciadas en el motor (clave -> api_id, api_hash).
    internal val iniciadas = HashMap<String, Pair<Int, String>>()

    /** ¿La sesión [clave] ya entró? */
    fun dentro(clave: String): Boolean = estado(clave).dentro

    /** Estado de la sesión [clave] según el motor; NADA si no está iniciada. */
    fun estado(clave: String): Estado {
        if (iniciadas.containsKey(clave)) {
            return try {
                Estado.de(Grammers.estadoDe(clave))
            } catch (_: Exception) {
                Estado.NADA
            }
        }
        return Estado.NADA
    }

    /** ¿El error parece una conexión cortada o colgada? */
    private fun esCorte(e: Throwable?): Boolean {
        // A null exception or message yields "", which never counts as a cut.
        val mensaje = (e?.message ?: "").lowercase(Locale.ROOT)
        return listOf("timed out", "os error 110", "sin respuesta", "connection reset", "broken pipe")
            .any { mensaje.contains(it) }
    }

    /** Si [e] es un corte, rehace la conexión de la sesión [clave] en segundo plano. */
    fun siSeCorta(clave: String, e: Throwable?) {
        // add returns false if a rebuild for this key is already running, so only one runs per key
        // at a time.
        if (esCorte(e) && rehaciendo.add(clave)) {
            alcance.launch {
                try {
                    Log.w("PlayerStream", "Telegram ($clave): conexi\u00f3n colgada (${e?.message}); se rehace")
                    // reconexiones is Compose state, so it is only written on the main thread.
                    withContext(Dispatchers.Main) {
                        reconexiones[clave] = "Reconectando con Telegram\u2026"
                    }
                    Grammers.reconectarDe(clave)
                    var bien = true
                    try {
                        // yoDe serves as a probe that the rebuilt connection answers.
                        Grammers.yoDe(clave)
                    } catch (e1: Exception) {
                        Log.w("PlayerStream", "Telegram ($clave): sigue sin contestar: ${e1.message}")
                        bien = false
                    }
                    val hora = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date())
                    if (bien) {
                        Log.i("PlayerStream", "Telegram ($clave): conexi\u00f3n rehecha")
                    }
                    withContext(Dispatchers.Main) {
                        reconexiones[clave] = if (bien) {
                            "Conexi\u00f3n con Telegram rehecha a las $hora."
                        } else {
                            "Telegram no contesta: se volver\u00e1 a intentar."
                        }
                        version++
                    }
                } finally {
                    // Removed in finally so a later cut can trigger a rebuild even if reconectarDe
                    // threw.
                    rehaciendo.remove(clave)
                }
            }
        }
    }

    /** Cierra en el motor la sesión [clave], si estaba iniciada. */
    fun cerrar(clave: String) {
        // Removed from iniciadas in the background under candado, together with salirDe, whose
        // errors are ignored.
        alcance.launch {
            candado.withLock {
                if (iniciadas.remove(clave) != null) {
                    try {
                        Grammers.salirDe(clave)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /** Con la principal dentro, aprueba por QR las demás sesiones y les pasa
     *  la clave 2FA si la piden. */
    internal suspend fun aprobar() {
        val principal = this.principal ?: return
        if (!dentro(principal)) return
        for (api in apis()) {
            // The principal never approves itself, and keys starting with "app:" are never
            // approved here.
            if (api.clave == principal || api.clave.startsWith("app:")) continue
            var estado = estado(api.clave)
            if (estado.estado == "qr" && estado.qr.isNotEmpty()) {
                try {
                    Grammers.aceptarDe(principal, estado.qr)
                } catch (e: Exception) {
                    Log.w("PlayerStream", "Telegram (${api.clave}): aprobar: ${e.message}")
                    continue
                }
                // Hasta 30 s a que deje de pedir QR.
                val limite = System.currentTimeMillis() + 30000
                // Up to 30 s at 300 ms steps, so at most about 100 reads of the state.
                while (System.currentTimeMillis() < limite) {
                    estado = estado(api.clave)
                    if (estado.estado != "qr") break
                    delay(300)
                }
                if (estado.dentro) {
                    Log.i("PlayerStream", "Telegram (${api.clave}): sesi\u00f3n propia, aprobada por la principal")
                }
            }
            // estado may have been refreshed by the QR wait, so a session that moves from QR to
            // asking for 2FA gets the password in the same pass.
            if (estado.estado == "contrasena") {
                val clave = clave2p
                if (clave != null) {
                    try {
                        Grammers.contrasenaDe(api.clave, clave)
                    } catch (_: Exception) {
                    }
                }
                // Sessions still outside stay in faltan2p so aprobarConClave can retry them with a
                // new password.
                if (!dentro(api.clave)) {
                    faltan2p.add(api.clave)
                } else {
                    faltan2p.remove(api.clave)
                }
            }
        }
    }

    /** Prueba la clave 2FA en las sesiones que la piden; true si entró alguna. */
    suspend fun aprobarConClave(c: String): Boolean = withContext(Dispatchers.IO) {
        var aprobo = false
        // Iterates over a copy because entries are removed inside the loop.
        candado.withLock {
        for (s in faltan2p.toList()) {
            try {
                Grammers.contrasenaDe(s, c)
            } catch (_: Exception) {
            }
            if (dentro(s)) {
                faltan2p.remove(s)
                aprobo = true
            }
        }
        }
        // The password is remembered only if at least one session accepted it.
        if (aprobo) {
            clave2p = c
            Bots.conectar()
        }
        // version is bumped even when nothing got in, so the UI refreshes either way.
        withContext(Dispatchers.Main) { version++ }
        aprobo
    }

    /** Tras entrar la principal: prepara todo y conecta los bots. */
    suspend fun alDentro() {
        preparar()
        Bots.conectar()
    }

    /** Manda el número de teléfono a la sesión principal. */
    suspend fun telefono(numero: String): Estado = withContext(Dispatchers.IO) {
        val p = principal ?: return@withContext Estado.NADA
        Estado.de(Grammers.telefonoDe(p, numero))
    }

    /** Manda el código recibido a la sesión principal. */
    suspend fun codigo(c: String): Estado = withContext(Dispatchers.IO) {
        val p = principal ?: return@withContext Estado.NADA
        val estado = Estado.de(Grammers.codigoDe(p, c))
        if (estado.dentro) alDentro()
        estado
    }

    /** Manda la clave 2FA a la sesión principal y la recuerda si entra. */
    suspend fun contrasena(c: String): Estado = withContext(Dispatchers.IO) {
        val p = principal ?: return@withContext Estado.NADA
        val estado = Estado.de(Grammers.contrasenaDe(p, c))
        if (estado.dentro) {
            clave2p = c
            alDentro()
        }
        estado
    }

    /** Vuelve la sesión principal al inicio de sesión por QR. */
    suspend fun volverAlQr(): Estado = withContext(Dispatchers.IO) {
        val p = principal ?: return@withContext Estado.NADA
        Estado.de(Grammers.volverAlQrDe(p))
    }

    suspend fun qr(): Estado = volverAlQr()

    suspend fun numero(n: String): Estado = telefono(n)

    /** Prepara las sesiones y da el estado de la principal, para empezar a entrar. */
    suspend fun empezar(): Estado {
        preparar()
        return principal?.let { estado(it) } ?: Estado.NADA
    }

    /** La clave 2FA desde Conexiones: a la principal si la pide; si no, a las demás sesiones. */
    suspend fun conectar2p(c: String) {
        val p = principal
        if (p != null && estado(p).estado == "contrasena") contrasena(c) else aprobarConClave(c)
    }

    // ── Lo que los bots piden al motor ──
    fun chatDe(cuenta: String, usuario: String) = conectarChat(cuenta, usuario)

    suspend fun prepararChat(u: String, cuenta: String, chat: String) = conectarBorrarPedidos(u, cuenta, chat)

    suspend fun borrarTodoLoPedido(u: String, cuenta: String, chat: String) = borrarPedidosAntiguos(u, cuenta, chat)

    suspend fun borrarMensajes(cuenta: String, chat: String, ids: List<Long>) = borrarRemoto(cuenta, chat, ids)

    suspend fun descargar(cuenta: String, chat: String, ultimo: Bots.Recibido, zip: File) =
        bajarCatalogo(cuenta, chat, ultimo, zip)

    suspend fun conseguir(enlace: Enlace): Bots.Pedido = conseguirPedido(enlace)

    /** Prepara las sesiones y conecta los bots; false si algo falló. */
    suspend fun vuelta(): Boolean {
        return try {
            // With no APIs there is nothing to prepare, and this counts as success.
            if (!hayAlguno()) return true
            preparar()
            Bots.conectar()
            true
        } catch (e: Exception) {
            Log.w("PlayerStream", "Telegram: ${e.message}")
            false
        }
    }

    /** Inicia en el motor todas las sesiones, decide la principal y aprueba
     *  las demás. */
    suspend fun preparar(): Int = withContext(Dispatchers.IO) {
        Servidor.traerApis()
        candado.withLock {
        val sesiones = apis()
        // Fetched before taking candado, so the lock covers only the session work. preparar runs
        // again from salir only after salir has released candado. Mutex is not reentrant, so
        // calling preparar while holding it would suspend forever.
        for (sesion in sesiones) {
            // A session already started with the same id and hash is skipped. If its credentials
            // changed, it is started again with the new pair.
            if (iniciadas[sesion.clave] == sesion.id to sesion.hash) continue
            try {
                Grammers.iniciarDe(
                    sesion.clave, sesion.id, sesion.hash, ruta(sesion.clave),
                    Grammers.llaveDe(carpeta.absolutePath),
                )
                iniciadas[sesion.clave] = sesion.id to sesion.hash
            } catch (e: Exception) {
                Log.w("PlayerStream", "Telegram (${sesion.clave}): ${e.message}")
            }
        }
        // Hasta 8 s a que todas terminen de arrancar.
        val limite = System.currentTimeMillis() + 8000
        // Polls every 200 ms for up to 8 s. A session whose iniciarDe threw is not in iniciadas,
        // so it reports "" and keeps the wait going until the limit.
        while (System.currentTimeMillis() < limite && sesiones.any {
                estado(it.clave).estado.let { e -> e == "" || e == "arrancando" }
            }
        ) {
            delay(200)
        }
        // The principal is the first session already inside. Otherwise it is the first in apis()
        // order (bots, then server groups, then add-ons). It is null when there are no APIs.
        principal = sesiones.firstOrNull { dentro(it.clave) }?.clave
            ?: sesiones.firstOrNull()?.clave
        aprobar()
        val p = principal
        // If yoDe fails, the previous yo is kept. If the principal is not inside, yo is cleared.
        yo = if (p != null && dentro(p)) {
            try {
                JSONObject(Grammers.yoDe(p))
            } catch (_: Exception) {
                yo
            }
        } else {
            null
        }
        withContext(Dispatchers.Main) { version++ }
        }
    }

    /** "Cerrar sesión": cierra todas las sesiones, olvida la clave 2FA y los
     *  chats de los bots, y vuelve a preparar. */
    suspend fun salir(): Int = withContext(Dispatchers.IO) {
        candado.withLock {
        iniciadas.keys.toList().forEach {
            try {
                Grammers.salirDe(it)
            } catch (_: Exception) {
            }
        }
        // Cleared only after every started session has been asked to leave.
        iniciadas.clear()
        yo = null
        clave2p = null
        faltan2p.clear()
        }
        Bots.olvidarChats()
        preparar()
    }
}
