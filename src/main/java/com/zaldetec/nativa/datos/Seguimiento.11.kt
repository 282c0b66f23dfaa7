package com.zaldetec.nativa.datos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Sincronización con servicios externos. */
object Seguimiento {

    /** Seguimiento.Servicio. */
    abstract class Servicio(val k: String, val ids: Map<String, String?>,
                            var tok: JSONObject?, val perfil: String) {
        /**
         * Written from the IO coroutine and may be read from other threads.
         */
        @Volatile
        var cortada = false

        /** Nombre legible del servicio. */
        val nombre: String get() = NOMBRES.getValue(k)

        /** Petición al servicio en segundo plano. Devuelve (código, respuesta). */
        suspend fun pedir(metodo: String, ruta: String,
                cuerpo: JSONObject? = null, extra: String = "",
                autorizar: Boolean = true,
                reintentar: Boolean = false): Pair<Int, Any?> =
            withContext(Dispatchers.IO) {
                // Runs the network call on the IO dispatcher so the caller's thread is not
                // blocked.
                peticion(ruta, this@Servicio, extra, autorizar, cuerpo,
                         metodo, reintentar)
            }

        abstract suspend fun guardados(): Any?
        abstract suspend fun vistos(): Any?
        abstract suspend fun mirarCodigo(codigo: JSONObject): Any?

        /** Las otras listas del servicio. */
        abstract suspend fun otrasListas(): Any?

        /** Puesta al día lista->servicio: añade sin retirar. */
        suspend fun anadir(lista: List<Pair<String, Double?>>) {
            // Sends at most 200 items per POST; 450 items become 200, 200 and 50. A failing batch
            // throws, and batches already sent stay applied.
            for (k in lista.chunked(200)) {
                val body = historial(k)
                // A batch that produces an empty body sends no request.
                if (body.length() == 0) continue
                val (c, _) = pedir("POST", "/sync/history",
                                          cuerpo = body)
                if (c !in 200..299) throw FalloSeg("HTTP $c")
            }
        }

        /** Retira del historial del servicio. */
        suspend fun quitar(lista: List<String>) {
            for (k in lista.chunked(200)) {
                // Removal reuses the same body builder, with null as the second value of every
                // pair.
                val body = historial(k.map { it to null })
                if (body.length() == 0) continue
                val (c, _) = pedir("POST", "/sync/history/remove",
                                          cuerpo = body)
                if (c !in 200..299) throw FalloSeg("HTTP $c")
            }
        }

        /** Las reproducciones a medias del servicio; si la petición falla,
         *  marca la conexión como cortada y devuelve un mapa vacío. */
        suspend fun pausas(): HashMap<String, Pair<Double, String>> {
            val (c, data) = pedir("GET", "/sync/playback")
            // Any code other than 200, including other 2xx, marks the connection cut. Nothing here
            // sets it back to false.
            if (c != 200) cortada = true
            return if (c == 200) pausasDe(data) else HashMap()
        }

        /** Refrescar el token. Por defecto no renueva. */
        open suspend fun renovar(): Boolean = false

        /** URL raíz de la API del servicio. */
        abstract val base: String

        /** Por defecto no hace nada. */
        open suspend fun antes() {}

        /** Deshace la autorización en el servicio. Por defecto no hace
         *  nada. */
        open suspend fun revocar() {}

        /** Nombre de la lista de guardados en el servicio. */
        abstract val nombreGuardados: String

        /** Actividad del usuario en el servicio. */
        abstract suspend fun actividad(): Any?

        /** Quita esta selección de la lista de guardados del servicio. */
        abstract suspend fun quitarGuardados(keys: List<String>): Any?

        /** Pone esta selección en la lista de guardados del servicio. */
        abstract suspend fun guardar(keys: List<String>): Any?

        /** Las cabeceras que pide cada servicio. */
        abstract fun cabeceras(h: Request.Builder, autorizado: Boolean)

        /** Devuelve el usuario con el que se conectó. */
        abstract suspend fun usuario(): Any?

        /** Pide al servicio el código de autorización. */
        abstract suspend fun pedirCodigo(): Any?

        /** Envía un scrobble; true si el servicio lo acepta. */
        suspend fun scrobble(accion: String,
                                     obraId: String, progreso: Double): Boolean {
            // An unknown id returns false without contacting the service.
            val o = obra(obraId) ?: return false
            val body = JSONObject().put("progress", progreso)
            // Any type other than "movie" is sent as an episode with season and number.
            if (o.tipo == "movie")
                body.put("movie", JSONObject().put("ids", ids(o.n)))
            else
                body.put("show", JSONObject().put("ids", ids(o.n)))
                    .put("episode", JSONObject()
                        .put("season", o.s)
                        .put("number", o.e))
            val (c, _) = pedir("POST", "/scrobble/$accion",
                                      cuerpo = body)
            // 409 counts as accepted just like 200 and 201; every other code returns false.
            return c in setOf(200, 201, 409)
        }

        open fun params(): String = ""
    }

    // --- Simkl ----------------------------------------------------------

    /** Seguimiento.Simkl (Servicio). */
    class Simkl(ids: Map<String, String?>, tok: JSONObject?,
                perfil: String) : Servicio("simkl", ids, tok, perfil) {
        override val base = "https://api.simkl.com"
        override val nombreGuardados = "Simkl · Por ver"

        /**
         * "caduca" is absolute epoch seconds. Without expires_in it defaults to 604800 s (7 days),
         * so a now of 1000 s gives 605800.
         */
        private fun conTokens(jr: JSONObject) = JSONObject()
            .put("token", jr.optString("access_token"))
            .put("renovar", jr.optString("refresh_token"))
            .put("caduca", System.currentTimeMillis() / 1000 +
                jr.optLong("expires_in", 604800))
    }
}
