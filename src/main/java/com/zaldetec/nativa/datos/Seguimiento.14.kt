package com.zaldetec.nativa.datos

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Seguimiento {

    /** Simkl: películas completadas más los episodios vistos de series y anime. */
    class Simkl(
        ids: Map<String, String>,
        tok: JSONObject?,
        nombre: String
    ) : Servicio("simkl", ids, tok, nombre) {
        override suspend fun vistos(): HashMap<String, Long> {
            val (code, body) = pedir("GET", "/sync/all-items/movies/completed")
            // Any status other than 200 on movies aborts the whole call before the series
            // requests.
            if (code != 200) throw FalloSeg("HTTP $code")

            val shows = JSONArray()
            val series = listOf(
                Pair("shows", "full"),
                Pair("anime", "full_anime_seasons"),
            )
            for ((grupo, ext) in series) {
                val (code2, body2) = pedir(
                    "GET", "/sync/all-items/$grupo", null,
                    "extended=$ext&episode_watched_at=yes&include_all_episodes=yes"
                )
                if (code2 == 200) {
                    val lista = (body2 as? JSONObject)?.optJSONArray(grupo)
                    if (lista != null) {
                        // Anime entries go into the same array as shows, so vistosDe sees them as
                        // one list.
                        for (i in 0 until lista.length()) shows.put(lista.get(i))
                    }
                } else if (grupo == "shows") {
                    // Only the "shows" group is required; a failed anime request just marks the
                    // list as cut and keeps the series already collected.
                    throw FalloSeg("HTTP $code2")
                } else setCortada(true)
            }

            val movies = (body as? JSONObject)?.optJSONArray("movies")
            return vistosDe(movies, shows)
        }
    }

    /** Trakt: actividad, watchlist y cabeceras de la API v2. */
    class Trakt(
        ids: Map<String, String>,
        tok: JSONObject?,
        nombre: String
    ) : Servicio("trakt", ids, tok, nombre) {

        override val base = "https://api.trakt.tv"
        override val nombreGuardados = "Watchlist de Trakt"

        override fun cabeceras(b: Request.Builder, obj: Boolean) {
            b.header("Content-Type", "application/json")
            b.header("trakt-api-version", "2")
            b.header("trakt-api-key", ids["id"].orEmpty())
            b.header("User-Agent", "PlayerStream/nativa")
            val tok = tok?.optString("token")?.takeIf { it.isNotEmpty() }
            // The token is sent only when obj is true and the stored token is not empty.
            if (obj && tok != null) b.header("Authorization", "Bearer $tok")
        }

        override suspend fun actividad(): String {
            val (code, body) = pedir("GET", "/sync/last_activities")
            if (code != 200) throw FalloSeg("HTTP $code")
            return (body as? JSONObject)?.opt("all")?.toString().orEmpty()
        }

        /** Renueva el token cuando le queda menos de 1 h. */
        override suspend fun antes() {
            val caduca = tok?.optLong("caduca") ?: 0L
            // A caduca of 0 means unknown and never triggers a renewal; with caduca = now + 1800
            // it renews.
            if (caduca > 0 && caduca - System.currentTimeMillis() / 1000 < 3600) renovar()
        }

        /** Watchlist → (clave normalizada ruta, Item). */
        private fun itemDe(obj: JSONObject): Pair<String, ListasSeg.Item>? {
            val tipo = obj.optString("type")
            if (tipo != "movie" && tipo != "show") return null
            val cont = obj.optJSONObject(tipo) ?: return null
            val tmdb = if (tipo == "movie") tmdbDe(cont.optJSONObject("ids"))
                       else serieDe(cont.optJSONObject("ids")) ?: return null
            tmdb ?: return null
            val k = if (tipo == "movie") "pelicula" else "serie"
            val ruta = "${if (k == "pelicula") "movie" else "tv"}/$tmdb"
            return ruta to ListasSeg.Item(k, tmdb.toString(), cont.optString("title"), cont.optString("year"))
        }

        /**
         * GET paginado de 250 en 250, hasta 40 páginas: para en una página
         * incompleta o repetida; si no llega al final marca la lista como cortada.
         */
        private suspend fun paginas(ruta: String): ArrayList<JSONObject> {
            val out = ArrayList<JSONObject>()
            var terminado = false
            pag@ for (pag in 1..40) {
                val (code, body) = pedir("GET", ruta, null, "page=$pag&limit=250")
                if (code != 200) throw FalloSeg("HTTP $code")
                // A body that is not an array stops paging without setting terminado, so the list
                // ends up marked as cut.
                val lista = body as? JSONArray ?: break
                if (pag > 1 && lista.length() > 0 && out.isNotEmpty()) {
                    // Compares the first item of this page with the first item collected overall,
                    // which catches a server that keeps returning page 1.
                    if (lista.optJSONObject(0)?.toString() == out[0].toString()) {
                        terminado = true; break@pag // página repetida = fin de contenido
                    }
                }
                for (i in 0 until lista.length()) lista.optJSONObject(i)?.let { out.add(it) }
                if (lista.length() < 250) { terminado = true; break@pag } // página corta = última
            }
            // Hitting the 40-page limit (10,000 items) without a short or repeated page leaves the
            // result partial.
            if (!terminado) setCortada(true)
            return out
        }

        override suspend fun guardados(): LinkedHashMap<String, Pair<Long, ListasSeg.Item>> {
            val out = LinkedHashMap<String, Pair<Long, ListasSeg.Item>>()
            for (seg in listOf("movies", "shows")) {
                for (obj in paginas("/sync/watchlist/$seg/added/desc")) {
                    val (ruta, item) = itemDe(obj) ?: continue
                    // A repeated ruta overwrites the earlier entry, so the last one seen wins.
                    out[ruta] = ts(obj.optString("listed_at")) to item
                }
            }
            return out
        }

        /** Añade client_secret si hay un secreto configurado. */
        private fun conSecreto(obj: JSONObject): JSONObject {
            ids["secreto"]?.takeIf { it.isNotEmpty() }?.let { obj.put("client_secret", it) }
            return obj
        }

        /** Respuesta OAuth → token, renovación y caducidad en segundos epoch. */
        private fun conTokens(obj: JSONObject): JSONObject {
            val out = JSONObject().put("token", obj.optString("access_token"))
                .put("renovar", obj.optString("refresh_token"))
            // A missing or zero created_at falls back to now; for example, created_at 1000 with no
            // expires_in gives caduca 87400.
            val creado = obj.optLong("created_at").takeIf { it > 0L } ?: (System.currentTimeMillis() / 1000)
            return out.put("caduca", obj.optLong("expires_in", 86400L) + creado)
        }

        private fun cuerpo(keys: List<String>): JSONObject {
            val movies = JSONArray(); val shows = JSONArray()
            for (ruta in keys) {
                val id = ruta.substringAfter('/').toLongOrNull(10)
                // Skips routes with a non-numeric id, and with id ≤ 0 unless the route starts with
                // "tv/".
                if (id == null || (id <= 0 && !ruta.startsWith("tv/"))) continue
                val ids = JSONObject().put("ids", Seguimiento.ids(id))
                // Any route not starting with "movie/" is sent as a show.
                if (ruta.startsWith("movie/")) movies.put(ids) else shows.put(ids)
            }
            // Empty groups are left out of the body.
            return JSONObject().also { if (movies.length() > 0) it.put("movies", movies)
                                       if (shows.length() > 0) it.put("shows", shows) }
        }
    }
}
