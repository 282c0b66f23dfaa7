package com.zaldetec.nativa.telegram

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Bots {

    // Chat de cada bot, por su usuario.
    internal val chats = ConcurrentHashMap<String, String>()
    // Urls de enlaces cuyos detalles aún no se pidieron.
    private val sinMirarDe = HashSet<String>()
    /** Cuándo se pidieron los detalles de cada enlace, por su url. */
    private val preguntadoEn = ConcurrentHashMap<String, Long>()


    internal val alcance: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)



    /** Mensaje recibido de un bot: su orden, sus datos, su id y el documento, si lo trae. */
    class Recibido(val orden: String, val datos: JSONObject, val id: Long, val documento: JSONObject?)

    /**
     * Pide a cada bot los detalles de los enlaces que aún no se miraron, guarda los que cambian y
     * devuelve los enlaces que no son de bots junto con los de [enlaces].
     */
    suspend fun conLoSabido(
        urls: List<Enlace>, tipo: String, id: String, temporada: Int?, episodio: Int?
    ): List<Enlace> {
        // Sólo los que no se preguntaron en los últimos diez minutos.
        val ahora = System.currentTimeMillis()
        val nuevos = urls.filter {
            // A url with no stored time counts as asked at zero, so it is due as soon as it is in
            // sinMirarDe.
            it.url in sinMirarDe && ahora - (it.url?.let { url -> preguntadoEn[url] } ?: 0L) >= 10 * 60_000
        }
        // With nothing due, the list comes back exactly as given, without the links from enlaces.
        if (nuevos.isEmpty()) return urls
        if (preguntadoEn.size > 5_000) preguntadoEn.clear()   // que no crezca sin límite

        // Grouped by the first value of deEnlace; a bot with no known chat is skipped, and its
        // urls stay unmarked, so they are tried again on the next call.
        nuevos.groupBy { deEnlace(it).first }
            .forEach { (user, delBot) ->
                if (!chats.containsKey(user)) return@forEach
                try {
                    // Marcados antes de preguntar: salga mal o salga bien, ya se miraron.
                    delBot.forEach { e -> e.url?.also { preguntadoEn[it] = ahora; sinMirarDe.remove(it) } }
                    val guardados = Datos.leer(detallesDe(user))
                    var viejo = false
                    var cambios = 0
                    // En tandas de 12 referencias.
                    for (lote in delBot.map { deEnlace(it).second }.chunked(12)) {
                        val cola = preguntar(user, "detalles", JSONObject().put("refs", JSONArray(lote)),
                            setOf("detalles"), 4 * 60_000L)
                        // If the chat is gone mid-way, later batches are skipped, but details
                        // already read are still saved.
                        val chat = chats[user] ?: break
                        borrar(clave(user), chat, cola.map { it.id })
                        // Only the last message of the reply is read for details.
                        cola.last().datos.optJSONArray("detalles")?.let { arr ->
                            for (i in 0 until arr.length()) {
                                val detalle = arr.optJSONObject(i) ?: continue
                                val ref = detalle.optJSONObject("ref")
                                if (ref != null) {
                                    val info = detalle.optJSONObject("info")
                                    if (info != null) {
                                        val llave = claveRef(ref)
                                        // Only info that differs from the stored one counts as a
                                        // change; equal info is rewritten without counting.
                                        if (guardados.optJSONObject(llave)?.toString() != info.toString()) cambios++
                                        guardados.put(llave, info)
                                    }
                                }
                                viejo = viejo || detalle.optBoolean("viejo")
                            }
                        }
                    }
                    if (cambios > 0) Datos.guardarYa(detallesDe(user), guardados)
                    if (viejo)
                        alcance.launch { Log.i("PlayerStream", "Detalles viejos de @$user") }
                    if (cambios > 0) rehacerTitulos()
                } catch (e: Exception) {
                    // A failure with one bot is logged and the other bots go on; its urls stay
                    // marked, so they wait ten minutes.
                    Log.i("PlayerStream", "Detalles de @$user: ${e.message}")
                }
            }

        return urls.filterNot { es(it) } + enlaces(tipo, id, temporada, episodio)
    }

}
