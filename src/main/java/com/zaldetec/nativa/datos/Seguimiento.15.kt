package com.zaldetec.nativa.datos

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the object Seguimiento: the nested class Trakt, which
// syncs the watchlist, exchanges device codes for tokens, and reads the user's lists.
// Members of Seguimiento used here, declared in other parts:
//   private fun conSecreto(datos: JSONObject): JSONObject
//   private fun conTokens(datos: JSONObject): JSONObject
//   private fun cuerpo(lista: List<String>): JSONObject
//   private fun itemDe(datos: JSONObject): Pair<*, ListasSeg.Item?>?
//   private suspend fun paginas(s: String, z: Boolean): Iterable<JSONObject>
//   abstract class Servicio
object Seguimiento {

    class Trakt : Servicio() {

        // Se manda en lotes de 200; un lote que no da 2xx corta con error.
        override suspend fun guardar(lista: List<String>) {
            // For example, 450 entries go as 200, 200 and 50, and an empty list sends nothing.
            // Batches sent before a failing one stay sent.
            for (lote in lista.chunked(200)) {
                val codigo = pedir("POST", "/sync/watchlist", cuerpo(lote)).first
                if (codigo !in 200..299)
                    throw FalloSeg("HTTP $codigo")
            }
        }

        // Cambia el código del dispositivo por los tokens.
        override suspend fun mirarCodigo(datos: JSONObject): JSONObject? {
            val cuerpo = JSONObject().put("code", datos.optString("device"))
                .put("client_id", ids["id"] ?: "")
                .put("code_verifier", datos.optString("verificador"))
            val r = pedir("POST", "/oauth/device/token", conSecreto(cuerpo), null, false)
            when (r.first) {
                // A 200 whose body is not a JSON object yields tokens from an empty object.
                200 -> return conTokens((r.second as? JSONObject) ?: JSONObject())
                // 400 y 429: todavía no hay token.
                400, 429 -> return null
                else -> throw FalloSeg(
                    when (r.first) {
                        401 -> "Trakt no acepta ese Client Secret."
                        404 -> "Trakt no reconoce el código."
                        409 -> "Ese código ya se ha usado."
                        410 -> "El código ha caducado. Vuelve a pulsar «Conectar»."
                        418 -> "Se ha rechazado la conexión en Trakt."
                        else -> "Trakt no contesta (HTTP ${r.first})."
                    },
                )
            }
        }

        /** Las listas propias y las de otros que le gustan al usuario. */
        override suspend fun otrasListas(): ArrayList<ListasSeg.Lista> {
            val hechas = ArrayList<ListasSeg.Lista>()
            val propiasR = pedir("GET", "/users/me/lists")
            val guardadasR = pedir("GET", "/users/likes/lists", extra = "limit=100")
            val recientes = HashMap<String, String>()
            val colas = (propiasR.second as? JSONArray)?.takeIf { propiasR.first == 200 }
                ?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }
                ?.mapNotNull { o ->
                    val id = o.optJSONObject("ids")?.opt("trakt")?.toString() ?: return@mapNotNull null
                    Triple("trakt:lista:$id", o.optString("name"), "/users/me/lists/$id/items")
                        .also { recientes["trakt:lista:$id"] = o.optString("updated_at") }
                }.orEmpty() +
                (guardadasR.second as? JSONArray)?.takeIf { guardadasR.first == 200 }
                    ?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }
                    ?.mapNotNull { entrada ->
                        val lista = entrada.optJSONObject("list") ?: return@mapNotNull null
                        val id = lista.optJSONObject("ids")?.opt("trakt")?.toString() ?: return@mapNotNull null
                        // Una guardada ajena necesita el slug del dueño: sin él no hay ruta.
                        val dueno = lista.optJSONObject("user")?.optJSONObject("ids")
                            ?.optString("slug")?.ifEmpty { null } ?: return@mapNotNull null
                        Triple("trakt:gustada:$id", lista.optString("name"), "/users/$dueno/lists/$id/items")
                            .also { recientes["trakt:gustada:$id"] = lista.optString("updated_at") }
                    }.orEmpty()
            // An error is raised only when both requests fail; one successful answer still builds
            // lists, and the failed side is kept from before.
            if (propiasR.first != 200 && guardadasR.first != 200) throw FalloSeg("HTTP ${propiasR.first}")
            // Listas ya bajadas, por número, para no pedir dos veces la misma.
            val porId = HashMap<String, Pair<List<ListasSeg.Item>, String>>()
            for ((clave, titulo, ruta) in colas) {
                // A list without updated_at gets an empty marker.
                var jefe = recientes[clave] ?: ""
                // Own lists come first in colas, so a liked list whose number matches an own list
                // reuses the items and marker already fetched for it instead of requesting them
                // again.
                val pedidas = ReglasListasSeg.numero(clave, "gustada")?.let(porId::get)
                val items = if (pedidas != null) {
                    jefe = pedidas.second
                    pedidas.first
                } else if (
                    ReglasListasSeg.hayQuePedir(
                        jefe,
                        ListasSeg.marca(clave),
                        ListasSeg.items(clave).size,
                        ListasSeg.yaRepedida(clave),
                    )
                ) {
                    try {
                        // The re-request is recorded before fetching, so it stays recorded even
                        // when the fetch fails.
                        ListasSeg.apuntarRepedida(clave)
                        paginas(ruta, true).mapNotNull { itemDe(it)?.second }
                    } catch (e: Exception) {
                        // Cancellation and Caducado must propagate; catching them here would turn
                        // them into an ordinary list failure that serves old items.
                        if (e is CancellationException || e is Caducado) throw e
                        // Si falla una lista se sirve lo que había y se vuelve a pedir más adelante.
                        jefe = ReglasListasSeg.marcaTrasFallo(jefe, ListasSeg.marca(clave))
                        Log.i("PlayerStream", "Trakt: la lista «$titulo» no se ha podido bajar (${e.message}): se queda lo que había (${ListasSeg.items(clave).size}) y se volverá a pedir")
                        ListasSeg.items(clave)
                    }
                } else {
                    ListasSeg.items(clave)
                }
                // Stored under its number so a later liked list with the same number can reuse it.
                ReglasListasSeg.numero(clave, "lista")?.let { porId[it] = items to jefe }
                hechas += ListasSeg.Lista(
                    clave,
                    "Trakt · $titulo",
                    items,
                    jefe,
                )
            }
            // Si una de las dos peticiones ha fallado, se conservan las listas que ya había.
            if (propiasR.first != 200 || guardadasR.first != 200) {
                // Known "trakt:" keys on the side that did not answer keep their previous
                // contents, so a failed request does not wipe them.
                val tapadas = ReglasListasSeg.conservadas(
                    ListasSeg.claves("trakt:"),
                    propiasR.first != 200,
                    guardadasR.first != 200,
                )
                val quedan = if (propiasR.first != 200) "propias" else "de otros"
                // The own-lists code is reported when that request failed; otherwise the
                // liked-lists code is.
                val casco = if (propiasR.first != 200) propiasR.first else guardadasR.first
                Log.i("PlayerStream", "Trakt: las listas $quedan no contestan (HTTP $casco): se quedan como estaban las ${tapadas.size} que había")
                hechas += ListasSeg.sabidas(tapadas)
            }
            return hechas
        }
    }
}
