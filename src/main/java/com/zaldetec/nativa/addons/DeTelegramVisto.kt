/*
 * Turns a Telegram reference sent by the server (chat and message ids) into a playable
 * Servidor.Visto, using this phone's own Telegram login kept under the id "grupos:" plus the
 * access. It looks up the chat, fetches the message by id and takes its "documento". It then asks
 * Grammers for a file handle built from the document and the chat data. Each failure path closes
 * the server session before throwing FalloAddon.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.telegram.Telegram

import org.json.JSONArray
import org.json.JSONObject

/** Resuelve un vídeo de Mis grupos a su archivo de Telegram con la cuenta conectada
 *  en este teléfono. Si no se puede, cierra la sesión en el servidor y lanza FalloAddon. */
suspend fun deTelegramVisto(a: String, sesion: String, tg: JSONObject): Servidor.Visto? {
    val gid = "grupos:" + a
    val con = Telegram.dentro(gid)
    // The session is closed before either error below is thrown, so neither error leaves it open
    // on the server.
    if (!con) Servidor.cerrar(a, sesion)
    // Without a login, the message given depends on whether Servidor.apis has an entry for this
    // access.
    if (!con && !Servidor.apis.containsKey(a)) {
        throw FalloAddon("El servidor no da ahora su conexión con Telegram (¿apagado, o te han quitado el acceso?).")
    }
    if (!con) {
        throw FalloAddon("Esto se ve con tu propia cuenta de Telegram: conéctala en Ajustes → Cuenta → Conexiones (una cuenta que esté en los grupos de este servidor).")
    }
    return try {
        // chatPorIdDe returns a JSON string that is passed raw to porIdsDe and parsed again below
        // for chat, chat_id and chat_hash.
        val chat = Grammers.chatPorIdDe(gid, tg.optLong("chat"))
        // Only the first result of the one-id array is used; a missing message, or one without
        // "documento", becomes the "no longer in the group" error.
        val doc = JSONArray(
            Grammers.porIdsDe(gid, chat, JSONArray(listOf(tg.optLong("mensaje"))).toString()),
        ).optJSONObject(0)?.optJSONObject("documento")
            ?: throw FalloAddon("Ese vídeo ya no está en el grupo de Telegram.")
        val datosChat = JSONObject(chat)
        val torchello = Grammers.archivo(gid, JSONObject()
            .put("id", doc.optLong("id")).put("hash", doc.optLong("hash"))
            .put("ref", doc.optString("ref")).put("dc", doc.optInt("dc"))
            .put("mensaje", tg.optLong("mensaje"))
            .put("chat", datosChat.optString("chat"))
            .put("chat_id", datosChat.optLong("chat_id"))
            .put("chat_hash", datosChat.optLong("chat_hash")).toString())
        val tracks = listOf(MotorNativo.ParteTg(torchello, doc.optLong("tamano")))
        // Falls back to the name in the server's reference when the document has none.
        val nombre = doc.optString("nombre").ifEmpty { tg.optString("nombre") }
        Log.i("PlayerStream", "Mis grupos: viendo por Telegram (${Servidor.accesos()[a]?.get("nombre")})")
        Servidor.Visto("", null, a, sesion, tracks, nombre)
    } catch (e: FalloAddon) {
        Servidor.cerrar(a, sesion); throw e
    } catch (e: Exception) {
        Servidor.cerrar(a, sesion)
        // An error whose message contains "no está en el chat" is reported as the account not
        // being in the group; any other error keeps its own text.
        if ((e.message ?: "").contains("no está en el chat")) {
            throw FalloAddon("Tu cuenta de Telegram no está en el grupo de este vídeo: pide que te añadan.")
        } else throw FalloAddon("Telegram no da ese vídeo ahora: ${e.message}")
    }
}
