package com.zaldetec.nativa.telegram

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

object Bots {

    /** Mensaje recibido de un bot: la orden, sus datos, el id del mensaje
     *  y el documento adjunto, si lo trae. */
    class Recibido(
        val orden: String,
        val datos: JSONObject,
        val id: Long,
        val documento: JSONObject?,
    )

    private const val DETALLES_DE_UNA = 12
    private const val ESPERA_CATALOGO = 120000L
    private const val ESPERA_DETALLES = 240000L
    private const val ESPERA_PEDIR = 240000L
    private const val GUARDAR = 30

    /** Prefijo de las referencias a un bot: `tgbot:usuario`. */
    const val PREFIJO = "tgbot:"

    private const val REPREGUNTAR_MS = 600000L

    @Volatile
    private var avisar: ((String) -> Unit)? = null

    private lateinit var carpetaApp: File

    @Volatile
    private var carpetaDePrueba: File? = null

    /**
     * Matches "#ad <word> <token> [rest]". For "#ad a b c\nd" the groups are "a", "b" and "c\nd",
     * because the dot also matches newlines and \z anchors at the very end.
     */
    internal val AD_RE = Regex("^#ad\\s+(\\w+)\\s+(\\S+)(?:\\s+(.*))?\\z", RegexOption.DOT_MATCHES_ALL)
    /**
     * A username is 5 to 32 characters and starts with a letter.
     */
    private val USUARIO_RE = Regex("^[A-Za-z][A-Za-z0-9_]{4,31}$")

    // Trabajo en segundo plano: un fallo no tumba a los demás y Seguro recoge las excepciones.
    internal val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    private val candado = Mutex()

    @Volatile
    private var viendo: () -> Boolean = { false }

    private val fallos = mutableStateMapOf<String, String>()
    private val estados = mutableStateMapOf<String, String>()
    private val sinAltaHecha: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var version by mutableIntStateOf(0)
    internal val chats = ConcurrentHashMap<String, String>()

    @Volatile
    private var deSoloPrueba: List<String> = emptyList()

    private val numeros = ConcurrentHashMap<String, Int>()
    private val cerrojoNumeros = Any()
    private val metas = ConcurrentHashMap<String, Pair<Long, JSONObject>>()
    private val NO_ES_LETRA = Regex("[^\\p{L}\\p{M}\u00b7,:()\\- ]")
    private val ESPACIOS = Regex(" +")
    private val idiomasYaMirados = ConcurrentHashMap<String, String>()
    private val cuantos = ConcurrentHashMap<String, Pair<Long, Int>>()
    private val sabidos = ConcurrentHashMap<String, Set<String>>()
    private val tmdbALaVez = Semaphore(8)
    private val SIN_IDIOMA = setOf("und", "unk", "zxx", "mul")
    /**
     * For "film.mkv.002" the groups are "film.mkv" and "002".
     */
    private val PARTE = Regex("^(.*)\\.(\\d{3})$")
    private val nombres = ConcurrentHashMap<String, String>()
    private val sinMirarDe: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val preguntadoEn = ConcurrentHashMap<String, Long>()
    private val firmasDeTitulos = ConcurrentHashMap<String, Int>()

    /** Añade [usuario] a la lista si no estaba (sin mirar mayúsculas) y
     *  olvida su estado; si ya tiene chat, queda pendiente de darse de alta. */
    internal fun aLaLista(usuario: String) {
        // Matching ignores case, and map keys are lowercased with Locale.ROOT so the device locale
        // cannot change them.
        val yaEstaba = usuarios().any { it.equals(usuario, ignoreCase = true) }
        if (!yaEstaba) {
            ponerLista(usuarios() + usuario)
        }
        // Addons is told even when the bot was already listed.
        Addons.alAnadirBot(usuario, yaEstaba)
        val clave = usuario.lowercase(Locale.ROOT)
        estados.remove(clave)
        if (chats.containsKey(clave)) {
            sinAltaHecha.add(clave)
        }
    }

    /** Línea con el estado de conexión de un bot o su último fallo. */
    private fun lineaDeEstado(usuario: String): CharSequence {
        // The connection state comes first, then the last failure, then a default text.
        val estado = estados[usuario.lowercase(Locale.ROOT)]?.let { textoDeEstado(it) }
            ?: fallos[usuario.lowercase(Locale.ROOT)] ?: "sin conectar todavía."
        return "@$usuario: $estado"
    }

    /** Borra los mensajes [ids] del chat del bot; un fallo solo se registra. */
    internal suspend fun borrar(clave: String, chat: String, ids: List<Long>) {
        if (ids.isEmpty()) return
        try {
            withContext(Dispatchers.IO) {
                Telegram.borrarMensajes(clave, chat, ids)
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "No se pudieron borrar ${ids.size} mensaje(s) del bot: ${e.message}")
            Telegram.siSeCorta(clave, e)
        }
    }

    internal suspend fun borrarTodoLoPedido(clave: String, chat: String, orden: String) {
        withContext(Dispatchers.IO) {
            Telegram.borrarTodoLoPedido(clave, chat, orden)
        }
    }

    private fun carpeta(usuario: String) = File(carpetaApp, "catalogo_${numero(usuario)}")

    /** Pide a [usuario] su catálogo, enviando la versión que ya se tiene;
     *  [forzar] lo pide aunque la versión coincida. Si llega uno nuevo lo
     *  baja, lo extrae y devuelve true; si no, false. */
    internal suspend fun catalogo(usuario: String, forzar: Boolean = false): Boolean {
        // Sends an empty version when no metadata is stored for this bot.
        val pido = JSONObject().put("tengo", meta(usuario)?.optString("version") ?: "")
        if (forzar) pido.put("forzar", true)
        // Only an "igual" or "catalogo" reply is accepted, and only the last one received is used.
        val respuesta = preguntar(usuario, "catalogo", pido, setOf("igual", "catalogo"), ESPERA_CATALOGO).last()
        val chat = clave(usuario)
        // With no chat known for the bot this returns false even if a catalogue reply arrived, and
        // that reply is not deleted.
        val enChat = chats[usuario.lowercase(Locale.ROOT)] ?: return false
        if (respuesta.orden == "igual") {
            borrar(chat, enChat, listOf(respuesta.id))
            return false
        }

        // bot_<numero>.zip: siempre el mismo nombre para cada bot.
        val zip = File(carpetaApp, "bot_${numero(usuario)}.zip")
        withContext(Dispatchers.IO) {
            Telegram.descargar(chat, enChat, respuesta, zip)
        }
        // The reply is deleted only after the download, since the download reads the document
        // attached to it.
        borrar(chat, enChat, listOf(respuesta.id))

        withContext(Dispatchers.IO) {
            Addons.extraerBot(usuario, zip)
        }
        // Not reached if extraction throws, so the zip stays on disk in that case.
        zip.delete()
        Log.i("PlayerStream", "Catálogo nuevo de @$usuario: ${respuesta.datos.optString("version")}")
        return true
    }

}
