package com.zaldetec.nativa.telegram

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Log
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object Bots {

    @Volatile
    private var avisar: ((String) -> Unit)? = null

    /**
     * SupervisorJob keeps one failing launched task from cancelling the scope or its siblings.
     */
    internal val alcance: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val candado = Mutex()

    private val fallos: SnapshotStateMap<String, String> = mutableStateMapOf()

    private val sinAltaHecha: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal val chats = ConcurrentHashMap<String, String>()

    /**
     * Abre el chat de cada bot registrado que aún no lo tenga, anotando el fallo de los que
     * no se pueden conectar. Si cambia algo visible, sube la versión.
     */
    suspend fun conectar() {
        // The lock stops two concurrent calls from both opening a chat for the same bot.
        candado.withLock {
            // Taken before any change and compared at the end, so the version only moves when
            // visible state really changed.
            val firma = firmaDeEstado()
            val nuevos = ArrayList<String>()
            for (usuario in usuarios()) {
                // Locale.ROOT keeps the key the same whatever the device language, so case
                // variants of one username share a single entry.
                val clave = usuario.lowercase(Locale.ROOT)
                if (chats.containsKey(clave)) continue
                if (!tieneApi(usuario)) {
                    fallos[clave] = estadoDe(usuario).first
                    continue
                }
                val sesion = clave(usuario)
                if (!Telegram.dentro(sesion)) {
                    fallos[clave] = Telegram.estado(sesion).fallo
                        .ifEmpty { "Sin conectar a Telegram todav\u00eda." }
                    continue
                }
                // A failure is recorded per bot and the loop carries on, so one bad name never
                // blocks the others.
                val chat: String = try {
                    withContext(Dispatchers.IO) { Telegram.chatDe(sesion, usuario) } as String
                } catch (e: Exception) {
                    Log.w("PlayerStream", "El bot @$usuario: ${e.message}")
                    Telegram.siSeCorta(sesion, e)
                    fallos[clave] = "No lo encuentro: revisa su nombre."
                    avisar?.invoke("No encuentro el bot @$usuario: revisa su nombre en Ajustes.")
                    continue
                }
                chats[clave] = chat
                fallos.remove(clave)
                sinAltaHecha.add(clave)
                alcance.launch { Telegram.prepararChat(usuario, sesion, chat) }
                darDeAlta(usuario)
                nuevos.add(usuario)
            }
            // Only bots connected in this run are refreshed.
            for (usuario in nuevos) {
                alcance.launch { refrescar(usuario) }
            }
            // Un bot con metadatos pero sin dedicado propio obliga a rehacer los títulos.
            val sinDedicado = usuarios().any { usuario ->
                meta(usuario) != null &&
                    !Dedicados.tiene("bot:@" + usuario.lowercase(Locale.ROOT))
            }
            if (sinDedicado) {
                rehacerTitulos()
            }
            // Bumped at most once per call, however many bots changed.
            if (sinDedicado || firmaDeEstado() != firma) {
                version = version + 1
            }
        }
    }

    suspend fun conseguir(enlace: Enlace) = withContext(Dispatchers.IO) {
        Telegram.conseguir(enlace)
    }

    fun cumple(usuario: String, titulo: String): Boolean = filtro(usuario).cumple(titulo)
}
