package com.zaldetec.nativa.telegram

import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.motor.MotorNativo
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Consigue las partes de un enlace: reusa los mensajes que el bot ya mandó para
 * ese `ref` si siguen en el chat; si no, se las pide al bot de nuevo. Los ids
 * de los mensajes se guardan por `ref` en los pedidos del bot.
 */
internal suspend fun conseguirPedido(enlace: Enlace): Bots.Pedido {
    val (bot, ref) = Bots.deEnlace(enlace)
    val usuario = Bots.usuarios().find { it.equals(bot, ignoreCase = true) }
        ?: throw FalloBot("Eso es del bot @$bot, que ya no está en Ajustes → Contenido → Addons.")
    val api = Bots.clave(usuario)
    val chat = Bots.chats[bot] ?: throw FalloBot("${Bots.queFalta(usuario)} para ver.")

    val pedidos = Datos.leer(Bots.pedidosDe(usuario))
    val clave = Bots.claveRef(ref)

    // Camino rápido: los ids guardados para este ref se piden al chat y, si
    // siguen todos con su documento, se usan sin volver a pedirle al bot.
    val guardado = pedidos.optJSONObject(clave)
    var idsRef = guardado?.optJSONArray("ids")?.let { a ->
        List(a.length()) { a.optLong(it) }
    }.orEmpty()
    // The cache is used only when every stored id comes back with a document. A failed lookup, a
    // missing message or a count mismatch all fall through to asking the bot again.
    val docsCache = idsRef.takeIf { it.isNotEmpty() }?.let {
        val vivos = try {
            JSONArray(Grammers.porIdsDe(api, chat, Bots.idsJson(it)))
        } catch (e: Exception) {
            JSONArray()
        }
        List(vivos.length()) { i -> vivos.optJSONObject(i)?.optJSONObject("documento") }.takeIf { d ->
            d.size == it.size && d.isNotEmpty() && d.all { o -> o != null }
        }?.filterNotNull()
    }

    val docs = docsCache ?: run {
        // Pedir al bot sus partes, con un solo plazo para toda la respuesta.
        val pedido = JSONObject(ref.toString()).apply { remove("bot") }
        val r = Bots.preguntar(usuario, "pedir", JSONObject().put("ref", pedido),
            setOf("listo"), 240_000L)

        // Las partes se ordenan; lo demás que mandó el bot se borra del chat.
        val partes = r.filter { it.orden == "parte" }.sortedBy { it.id }
        Bots.borrar(api, chat, r.filter { it.orden != "parte" }.map { it.id })
        // If the "listo" message lacks "n", or never arrives, the count of received parts is taken
        // as the declared total.
        val declarado = r.find { it.orden == "listo" }?.datos?.optInt("n", partes.size) ?: partes.size
        if (partes.isEmpty() || partes.size != declarado || partes.any { it.documento == null }) {
            Bots.borrar(api, chat, partes.map { it.id })  // incompleto: no ensucies el chat
            throw FalloBot("El bot mandó ${partes.size} de $declarado partes.")
        }
        val idsPedido = partes.map { it.id }
        // The ids are replaced so that idsRef[i] stays paired with docs[i] when the parts are
        // registered below.
        idsRef = idsPedido
        val docsRep = partes.map { it.documento!! }
        // The key is removed before it is put back so that it is re-inserted last and the trim
        // below counts it as newest.
        pedidos.remove(clave); pedidos.put(clave, JSONObject().put("ids", JSONArray(idsPedido)))
        // Se guardan como mucho 30 pedidos; los mensajes de los más viejos se borran del chat.
        val cap = 30
        val keys = pedidos.keys().asSequence().toList()
        // For example, with 33 keys the first 3 are dropped, and all their message ids are
        // gathered for deletion.
        val vencidos = if (keys.size > cap) {
            keys.take(keys.size - cap).flatMap { k ->
                (pedidos.optJSONObject(k)?.optJSONArray("ids")?.let { a ->
                    List(a.length()) { a.optLong(it) }
                }.orEmpty()).also { pedidos.remove(k) }
            }
        } else emptyList()
        Datos.guardarYa(Bots.pedidosDe(usuario), pedidos)
        Bots.borrar(api, chat, vencidos)
        Log.i("PlayerStream", "Pedido a @$usuario: ${enlace.fichero} → ${idsPedido.size} parte(s)")

        return@run docsRep
    }

    // Cada parte se registra en grammers con su documento y su mensaje en el chat.
    val r = JSONObject(chat)
    // docs is never empty here, so docs.first() is always available for the name.
    return Bots.Pedido(api, partes = docs.mapIndexed { i, obj ->
        val entrada = JSONObject()
            .put("id", obj.optLong("id")).put("hash", obj.optLong("hash"))
            .put("ref", obj.optString("ref")).put("dc", obj.optInt("dc"))
            .put("mensaje", idsRef[i]).put("chat", r.optString("chat"))
            .put("chat_id", r.optLong("chat_id")).put("chat_hash", r.optLong("chat_hash"))
        val url = Grammers.archivo(api, entrada.toString())
        MotorNativo.ParteTg(url, obj.optLong("tamano"))
    }, nombre = ReglasPartes.juntar(docs.map { it.optString("nombre") }).singleOrNull()?.nombre
        ?: docs.first().optString("nombre"), enviar = {
        Bots.alcance.launch { conseguirBorrarChat(usuario, clave, idsRef, api, chat, enlace) }
    })
}
