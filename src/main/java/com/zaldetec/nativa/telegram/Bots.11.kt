package com.zaldetec.nativa.telegram

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.DatosArchivo
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.catalogo.ReglasCatalogosBot
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Bots {

    /** Sube cada vez que cambia algo de los bots, para repintar. */
    var version by mutableIntStateOf(0)
        private set

    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched here.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so a callback set from one thread is seen by coroutines running on IO threads.
     */
    @Volatile
    var avisar: ((String) -> Unit)? = null

    @Volatile
    var viendo: (() -> String?)? = null

    /** Los chats abiertos con cada bot, usuario en minúscula → chat de Telegram. */
    private val chats = ConcurrentHashMap<String, String>()

    /** Nombre visible de cada bot. */
    val nombres = ConcurrentHashMap<String, String>()

    /** Por qué cayó cada bot, usuario en minúscula → motivo. */
    val fallos = mutableStateMapOf<String, String>()

    /** Estado de cada bot, usuario en minúscula → estado. */
    val estados = mutableStateMapOf<String, String>()

    /** Bots validados a los que aún no se ha hecho el alta. */
    private val sinAltaHecha = HashSet<String>()

    /** Bots de prueba: subcarpetas de [carpetaDePrueba] que se copian al iniciar. */
    @Volatile
    var deSoloPrueba: List<String> = emptyList()

    /** Carpeta de los bots dentro de la app. */
    private var carpetaApp: File? = null

    /** Carpeta desde donde se copian los bots de prueba. */
    @Volatile
    var carpetaDePrueba: File? = null

    /** Copia los ficheros de los bots de prueba a la carpeta de cada bot. */
    fun iniciar(contexto: Context) {
        // The bots folder and carpetaApp are set before the early returns, so they exist even when
        // there are no test bots.
        val carpeta = File(contexto.filesDir, "bots").also { it.mkdirs() }
        carpetaApp = carpeta
        val origen = carpetaDePrueba ?: return
        val sublistas = deSoloPrueba.takeIf { it.isNotEmpty() } ?: return
        for (sublista in sublistas) {
            // listFiles returns null for a missing or unreadable subfolder, which skips that bot.
            val destino = File(origen, sublista).listFiles() ?: continue
            for (fichero in destino) {
                if (!fichero.isFile) continue
                try {
                    val carpetaSublista = carpeta(sublista).also { it.mkdirs() }
                    // copyTo without overwrite throws if the file already exists. The catch logs
                    // it and keeps the existing copy, so a restart never replaces a bot's files.
                    fichero.copyTo(File(carpetaSublista, fichero.name))
                } catch (e: Exception) {
                    Log.w("PlayerStream", "Bot de prueba @$sublista: ${e.message}")
                }
            }
        }
        // Reached only when test bots were configured; the reload runs off the caller's thread,
        // then version is bumped to repaint.
        alcance.launch {
            Dedicados.recargarLuego()
            version++
        }
    }

    class Recibido(val orden: String, val datos: JSONObject, val id: Long, val documento: JSONObject?)

    // ── Entradas ──

    /** ¿Es este enlace de un bot (tgbot:...)? */
    fun es(enlace: Enlace): Boolean = enlace.url?.startsWith("tgbot:") == true

    /** ¿Aquí hay un JSON de bot de los nuestros? */
    fun esJson(si: String): Boolean {
        val t = deLinea(si)
        if (!t.startsWith("{")) return false
        return try {
            // Only an exact "addon": "Bot" counts.
            JSONObject(t).optString("addon") == "Bot"
        } catch (e: Exception) {
            // Unparseable text, such as a cut-off paste, still counts if both tokens appear
            // anywhere in it.
            t.contains("\"addon\"") && t.contains("\"Bot\"")
        }
    }

    /** El JSON especial guardado para este bot, si lo hay. */
    fun especial(username: String): JSONObject? {
        // The stored value may be a map or a JSON string; a string that fails to parse gives null.
        return when (val v = mapa("bots_especiales")[username.lowercase()]) {
            is Map<*, *> -> JSONObject(v)
            is String -> try { JSONObject(v) } catch (e: Exception) { null }
            else -> null
        }
    }

    /** El estado guardado de un bot, si lo tiene. */
    fun estadoBot(username: String): String? = estados[username.lowercase()]

    // ── Estado ──

    /** El estado de un bot como texto y si hay que destacarlo. */
    fun estadoDe(username: String): Pair<String, Boolean> {
        // Test bots skip the API check even without their access JSON.
        if (!tieneApi(username) && !deSoloPrueba.any { it.equals(username, ignoreCase = true) }) {
            return if (especial(username) != null)
                "Falta su contraseña: pulsa su rueda." to true
            else
                "Falta su JSON de acceso: pídeselo a quien lleva el bot y pégalo en Addons." to true
        }
        // Order matters: a saved state wins over a failure, which wins over the catalog line. Only
        // the catalog line is not highlighted.
        estados[username.lowercase()]?.let { return textoDeEstado(it) to true }
        fallos[username.lowercase()]?.let { return it to true }
        val meta = meta(username)
            ?: return (if (Telegram.yo == null) "Sin catálogo todavía: conecta Telegram y lo manda el bot."
                       else "Sin catálogo todavía.") to false
        return ReglasCatalogosBot.lineaDeCatalogo(meta.optString("fecha")) to false
    }

    /** El filtro de un enlace bot:@usuario, con sus detalles si su catálogo los trae. */
    fun filtro(href: String): FiltroBot {
        // Without the "bot:@" prefix, the whole href is used as the user.
        val un = href.removePrefix("bot:@")
        val meta = meta(un)
        // For example, "post:abc#2" gives "abc"; anything not starting with "post:" gives null.
        return FiltroBot(href, meta?.optBoolean("detalles") == true) { con ->
            if (con.startsWith("post:")) con.removePrefix("post:").takeWhile { it != '#' }
            else null
        }
    }

    // ── Chats ──

    /** ¿Hay algún chat abierto con un bot? */
    fun hayChats(): Boolean = chats.isNotEmpty()

    /** Olvida los chats abiertos con los bots. */
    fun olvidarChats() = chats.clear()

    /** Qué falta para poder usar un bot, como texto para el usuario. */
    fun queFalta(href: String?): String = when {
        // Checked in this order so the user is told the most basic missing step first.
        Telegram.yo == null -> "Conecta tu Telegram en Ajustes → Cuenta → Conexiones"
        usuarios().isEmpty() -> "Pega el JSON de tu bot en Ajustes → Contenido → Addons"
        href != null && !tieneApi(href) -> estadoDe(href).first
        else -> "No encuentro el bot @${href ?: usuarios().first()}: revisa su JSON en Ajustes → Contenido → Addons"
    }

    // ── Altas ──

    /** ¿Es un usuario válido de bot? (5-32 caracteres, letra primera, sin @). */
    private val USUARIO_RE = Regex("^[A-Za-z][A-Za-z0-9_]{4,31}$")

    /** Saca el usuario de un bot de un enlace o texto, sin @ ni espacios; vacío si no vale. */
    fun limpiar(texto: String?): String {
        val t = (texto ?: "").trim()
            .replace(Regex("^(?:https?://)?(?:www\\.)?(?:t|telegram)\\.me/", RegexOption.IGNORE_CASE), "")
            .trim().trimStart('@').trim()
            .substringBefore('?').trim('/').trim()
        return if (t.matches(USUARIO_RE)) t else ""
    }

    /** Pide al bot que valide al usuario y devuelve el texto con el resultado. */
    suspend fun pedirValidacion(username: String): String {
        val clave = username.lowercase()
        // Without an open chat, the bot cannot be asked, so the missing step is returned instead.
        if (clave !in chats) return queFalta(username)
        return try {
            // Waits up to 120 s for a "validacion" reply.
            val msgs = preguntar(username, "validacion", JSONObject(), setOf("validacion"), 120_000L)
            // The exchanged messages are deleted from the chat once answered.
            chats[clave]?.let { borrar(clave(username), it, msgs.map { m -> m.id }) }
            // The last reply decides. An empty list throws and ends in the generic catch.
            val estado = msgs.last().datos.optString("estado")
            if (estado != "validado") {
                estados[clave] = "pendiente"
                version++
                "Petición enviada a @$username: te avisará cuando la valide."
            } else {
                // Marked as needing its registration before the catalog refresh.
                sinAltaHecha += clave
                actualizarCatalogo(false, username)
                "@$username: ya estás validado."
            }
        } catch (e: EstadoBot) {
            estados[clave] = e.estado
            version++
            "@$username: ${textoDeEstado(e.estado)}"
        } catch (e: Exception) {
            "@$username: ${e.message}"
        }
    }

    suspend fun ponerClaveEspecial(username: String, contrasena: String) = withContext(Dispatchers.Default) {
        ponerEn("codigos_bot", username, contrasena)
        version++
    }

    /** Quita un bot: sus datos guardados, su chat, su carpeta y su estado. */
    fun quitar(username: String) {
        // When alQuitarBot returns false, nothing else is removed; only the reload and repaint
        // run.
        if (!Addons.alQuitarBot(username)) {
            Dedicados.recargarLuego()
            version++
            return
        }
        ponerLista(usuarios().filter { !it.equals(username, ignoreCase = true) })
        // Passing null removes the bot from each saved map.
        for (nombreMapa in listOf("telegram_bots", "codigos_bot", "bots_especiales", "marcas_bot")) {
            ponerEn(nombreMapa, username, null)
        }
        val claveBot = clave(username)
        val chat = chats.remove(username.lowercase())
        if (chat != null) {
            // With an open chat, closing runs in the background; otherwise it is called on the
            // caller's thread.
            alcance.launch { Telegram.cerrar(claveBot) }
        } else {
            Telegram.cerrar(claveBot)
        }
        carpeta(username).deleteRecursively()
        // Orders and details are overwritten with empty objects, not deleted.
        Datos.guardarYa(pedidosDe(username), JSONObject())
        Datos.guardarYa(detallesDe(username), JSONObject())
        fallos.remove(username.lowercase())
        estados.remove(username.lowercase())
        sinAltaHecha.remove(username.lowercase())
        Dedicados.recargarLuego()
        version++
    }

    fun rehacerTitulos() {
        alcance.launch {
            Dedicados.recargarLuego()
            version++
        }
    }

    /** Etiqueta de resolución; sin ancho se deduce solo del alto. */
    internal fun resDe(ancho: Int, alto: Int): String {
        if (ancho > 0) return DatosArchivo.resolucion(ancho, alto)
        return when {
            // Thresholds sit below the nominal heights: 800 gives "720P", 1080 gives "1080P", 2160
            // gives "4K".
            alto <= 0 -> ""
            alto >= 1600 -> "4K"
            alto >= 1300 -> "1440P"
            alto >= 900 -> "1080P"
            alto >= 650 -> "720P"
            else -> "480P"
        }
    }

}
