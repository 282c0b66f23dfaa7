package com.zaldetec.nativa.telegram

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

object Bots {

    /** El bot pide volver a dar de alta. */
    class SinAlta(msg: String) : Exception(msg)

    /** Se reintenta una vez, tres segundos después. */
    class Reintentar(msg: String) : Exception(msg)

    // ===== Estado que ve la pantalla: nombre -> etiqueta =====
    private val estados: SnapshotStateMap<String, String> = mutableStateMapOf()

    var version by mutableIntStateOf(0)
        internal set

    /**
     * Pregunta al bot. Si pide reintentar, repite una vez a los tres segundos; si falta el alta,
     * la vuelve a hacer (salvo que la pregunta sea el alta misma) y repite la pregunta.
     */
    internal suspend fun preguntar(
        bot: String,
        accion: String,
        json: JSONObject,
        set: Set<String>,
        timeout: Long
    ): List<JSONObject> {
        // Only SinAlta reaches the code below. A return from the inner try leaves the function,
        // and a Reintentar thrown by the second attempt propagates.
        val e: SinAlta = try {
            return try {
                preguntarUnaVez(bot, accion, json, set, timeout)
            } catch (_: Reintentar) {
                delay(3000L)
                preguntarUnaVez(bot, accion, json, set, timeout)
            }
        } catch (alta: SinAlta) {
            alta
        }
        // Re-registration is skipped for "alta" so the call cannot recurse, and the question is
        // then repeated once with no further retries.
        if (accion != "alta" && darDeAlta(bot)) {
            Log.i("PlayerStream", "@$bot ($accion): alta hecha otra vez; se repite")
            return preguntarUnaVez(bot, accion, json, set, timeout)
        }
        // The lookup uses the name lowercased with Locale.ROOT, so keys in estados must be stored
        // the same way.
        val estado = estados[bot.lowercase(Locale.ROOT)]
            ?: throw FalloBot(e.message ?: "Falta terminar de conectar con el bot.")
        throw EstadoBot(estado, textoDeEstado(estado))
    }

    private suspend fun preguntarUnaVez(
        bot: String,
        accion: String,
        json: JSONObject,
        set: Set<String>,
        timeout: Long
    ): List<JSONObject> = withContext(Dispatchers.IO) {
        preguntarEnHilo(bot, accion, json, timeout, set)
    }

    private fun tipoDe(nombre: String, desde: String? = null): String {
        val tipo = desde?.trim()?.lowercase(Locale.ROOT) ?: ""
        // A non-blank desde wins even when unknown: tipoDe("4K", "otro") gives "", while
        // tipoDe("4K") gives "4k".
        if (tipo.isNotEmpty()) {
            return if (tipo in setOf("principal", "4k", "cajon")) tipo else ""
        }
        return mapOf("Grupo de siempre" to "principal", "4K" to "4k", "Cajón" to "cajon")[nombre.trim()] ?: ""
    }
}
