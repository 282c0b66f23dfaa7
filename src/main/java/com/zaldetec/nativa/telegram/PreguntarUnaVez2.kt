/*
 * Sends one command to a bot's chat, tagged with a random block, and polls that chat until a reply
 * with the same block and a type in hasta arrives, or until espera runs out. The poll fetches
 * messages from desde every 700 ms and advances desde to the highest id seen. Matching replies are
 * collected in order. An error reply is turned into an exception, and the sent command is deleted
 * when the call ends.
 */
package com.zaldetec.nativa.telegram

import com.zaldetec.motor.telegram.Grammers
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom

/**
 * Manda la orden al bot una vez, marcada con un bloque aleatorio, y espera
 * hasta que conteste con uno de los tipos de [hasta], con un error o hasta
 * que pase [espera].
 */
internal suspend fun preguntarEnHilo(
    u: String,
    orden: String,
    datos: JSONObject,
    espera: Long,
    hasta: Set<String>,
): List<Bots.Recibido> {
    val k = Bots.clave(u)
    val chat = Bots.chats[u.lowercase()] ?: throw FalloBot("Telegram no está conectado.")
    // Four random bytes become eight hex characters, e.g. 0x0a, 0xff, 0x01, 0x20 gives "0aff0120",
    // which ties replies to this one request.
    val bloque = ByteArray(4).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
    // Id del mensaje enviado: se borra al terminar o si algo falla.
    var enviado = 0L
    val recibidos = mutableListOf<Bots.Recibido>()
    var contestado = false
    try {
        try {
            enviado = Grammers.mandarDe(k, chat, "#ad $orden $bloque $datos").toLong()
            var desde = enviado
            val fin = System.currentTimeMillis() + espera
            sondeo@ while (System.currentTimeMillis() <= fin) {
                delay(700L)
                val rawMensajes = Grammers.mensajesDe(k, chat, desde, 60)
                val msgs = JSONArray(rawMensajes)
                for (i in msgs.length() - 1 downTo 0) {
                    val m = msgs.getJSONObject(i)
                    val id = m.optLong("id"); if (id > desde) desde = id
                    if (m.optBoolean("saliente")) continue
                    val hit = Bots.AD_RE.find(m.optString("texto")) ?: continue
                    // Replies carrying another block, such as answers to other requests in the
                    // same chat, are skipped.
                    if (hit.groupValues[2] != bloque) continue
                    val responde = hit.groupValues[1].lowercase()
                    val dato = Bots.leer(hit.groupValues[3])
                    recibidos += Bots.Recibido(responde, dato, id, m.optJSONObject("documento"))
                    // Checks run in a fixed order: estado, then viejo, reintentar, sin_alta and
                    // revocado, then the permission text (which maps to "pendiente"), and finally
                    // a generic FalloBot. Collected replies are deleted first.
                    if (responde == "error") {
                        Bots.borrar(k, chat, recibidos.map { it.id })
                        val err = dato.optString("error").trim()
                        dato.optString("estado").takeIf { it.isNotEmpty() }?.let {
                            throw EstadoBot(it, err.ifEmpty { Bots.textoDeEstado(it) })
                        }
                        if (dato.optBoolean("viejo")) throw Viejo(err.ifEmpty { "Eso ha cambiado." })
                        if (dato.optBoolean("reintentar")) throw Bots.Reintentar(err.ifEmpty { "El bot no ha podido: inténtalo otra vez." })
                        if (dato.optBoolean("sin_alta")) throw Bots.SinAlta(err.ifEmpty { "Falta terminar de conectar con el bot." })
                        if (dato.optBoolean("revocado")) {
                            // During "alta", a revoked state is reported as "json_cambiado"
                            // instead of SinAlta.
                            if (orden == "alta") throw EstadoBot("json_cambiado", err.ifEmpty { Bots.textoDeEstado("json_cambiado") })
                            throw Bots.SinAlta(err.ifEmpty { "Falta terminar de conectar con el bot." })
                        }
                        if (!err.contains("No tienes permiso"))
                            throw FalloBot(err.ifEmpty { "El bot dijo que no." })
                        throw EstadoBot("pendiente", Bots.textoDeEstado("pendiente"))
                    }
                    // Replies of other types are kept in recibidos, but polling goes on.
                    if (responde !in hasta) continue
                    if (enviado <= 0L) return recibidos
                    contestado = true
                    break@sondeo
                }
            }
            // Only reached once fin has passed without a wanted reply. The outer catch then also
            // deletes the sent command.
            if (!contestado) {
                Bots.borrar(k, chat, recibidos.map { it.id })
                throw FalloBot("@$u no contesta. ¿Está encendido?")
            }
        } catch (e: IOException) {
            Telegram.siSeCorta(k, e); throw e
        }
    } catch (e: Throwable) {
        // Every exception, including the ones thrown above, passes through here, so the command is
        // deleted once whenever it got a positive id.
        if (enviado > 0L) Bots.borrar(k, chat, listOf(enviado))
        throw e
    }
    // On success only the command is deleted. The returned replies stay in the chat.
    Bots.borrar(k, chat, listOf(enviado))
    return recibidos
}
