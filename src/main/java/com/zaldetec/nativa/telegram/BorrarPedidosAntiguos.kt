/*
 * Clears a user's leftover requests from a chat in two passes. The first deletes every id listed
 * under the stored requests' "ids" arrays. The second deletes outgoing "#ad " messages older than
 * the cutoff, taken from Grammers.mensajesDe.
 */
package com.zaldetec.nativa.telegram

import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun borrarPedidosAntiguos(u: String, cuenta: String, chat: String) {
    val pedidos = Datos.leer(Bots.pedidosDe(u))
    val vivos = pedidos.keys().asSequence().flatMap { id ->
        pedidos.optJSONObject(id)?.optJSONArray("ids")?.let { arr ->
            (0 until arr.length()).map { arr.optLong(it) }
        }.orEmpty()
    }.toList()
    if (vivos.isNotEmpty()) {
        // The store is emptied before the remote delete, so if that delete fails the ids are not
        // kept.
        Datos.guardarYa(Bots.pedidosDe(u), JSONObject())
        Bots.borrar(cuenta, chat, vivos)
    }
    // Cutoff in seconds: with now at 1000000, only messages dated before 999880 qualify.
    val corte = System.currentTimeMillis() / 1000L - 120
    val leido = try {
        JSONArray(Grammers.mensajesDe(cuenta, chat, 0L, 400))
    } catch (e: Exception) {
        JSONArray()
    }
    val perdidos = (0 until leido.length()).map(leido::getJSONObject)
    // mensajes salientes "#ad " de hace más de 120 segundos
    val muertos = perdidos.filter {
        it.optBoolean("saliente") &&
            it.optString("texto").startsWith("#ad ") &&
            it.optLong("fecha") < corte
    }.map { it.optLong("id") }
    if (muertos.isEmpty()) return
    Bots.borrar(cuenta, chat, muertos)
    Log.i("PlayerStream", "@$u: borradas ${muertos.size} peticiones de antes")
}
