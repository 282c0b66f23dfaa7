package com.zaldetec.nativa.datos

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

object Seguimiento {

    internal val red: OkHttpClient = OkHttpClient()

    // ─── Simkl ────────────────────────────────────────────────────────────
    class Simkl : Servicio() {
        override val base = "https://api.simkl.com"
        override val nombreGuardados = "Para ver"

        override suspend fun actividad(): String? {
            val (st, j) = pedir("GET", "/sync/activities")
            if (st != 200) throw FalloSeg("HTTP $st")
            return (j as? JSONObject)?.opt("all")?.toString() ?: ""
        }

        override suspend fun antes() {
            val t = tok?.optLong("caduca", 0) ?: 0
            // Renews when the stored expiry, in epoch seconds, is under an hour away. With caduca
            // = now + 1800 it renews; with now + 7200 it does not. A missing or zero expiry never
            // triggers renewal.
            if (t > 0 && t - System.currentTimeMillis() / 1000 < 3600) renovar()
        }

        override fun cabeceras(b: Request.Builder, bearer: Boolean) {
            b.header("User-Agent", "PlayerStream/nativa")
            b.header("simkl-api-key", ids["id"] ?: "")
            // The bearer header is added only when it is requested and the token is non-empty.
            val tk = tok?.optString("token")?.takeIf { it.isNotEmpty() }
            if (tk != null && bearer) b.header("Authorization", "Bearer $tk")
        }

        // Recorre las secciones de Simkl para un estado y las indexa por clave "movie/<id>" o "tv/<id>".
        private suspend fun deEstado(status: String, soloP: Boolean): MutableMap<String, Pair<Long, ListasSeg.Item>> {
            val out = LinkedHashMap<String, Pair<Long, ListasSeg.Item>>()
            val secc = buildList {
                if (soloP) add("movies" to "movie")
                add("shows" to "show"); add("anime" to "show")
            }
            for ((sec, arr) in secc) {
                val (st, j) = pedir("GET", "/sync/all-items/" + sec + "/" + status)
                // A failing anime section is skipped, but failures in movies or shows abort the
                // whole read.
                if (st != 200) { if (sec == "anime") continue; throw FalloSeg("HTTP $st") }
                val root = j as? JSONObject ?: continue
                val arr2 = root.optJSONArray(sec) ?: continue
                for (k in 0 until arr2.length()) {
                    val o = arr2.optJSONObject(k) ?: continue
                    val fila = o.optJSONObject(arr) ?: o.optJSONObject("movie") ?: o.optJSONObject("show") ?: continue
                    val tmdb = if (arr == "movie") tmdbDe(fila.optJSONObject("ids")) else serieDe(fila.optJSONObject("ids"))
                    if (tmdb != null) {
                        val tp = if (arr == "movie") "pelicula" else "serie"
                        val clave = (if (tp == "pelicula") "movie" else "tv") + "/" + tmdb
                        // Prefers the watchlist-add time and falls back to the last-watched time.
                        val ts = o.optString("added_to_watchlist_at").ifEmpty { o.optString("last_watched_at") }
                        // Shows and anime share the "tv/<id>" key, so a later anime row replaces
                        // an earlier show row with the same id.
                        out[clave] = Seguimiento.ts(ts) to ListasSeg.Item(tp, tmdb.toString(), fila.optString("title"), fila.optString("year"))
                    }
                }
            }
            return out
        }

        // Envía un formulario POST a Simkl y devuelve el código HTTP con el JSON de respuesta, si lo hay.
        private suspend fun formulario(ruta: String, campos: Map<String, String>): Pair<Int, JSONObject?> =
            withContext(Dispatchers.IO) {
                val cuerpo = FormBody.Builder().apply { for ((k, v) in campos) add(k, v) }.build()
                val req = Request.Builder()
                    .url(base + ruta)
                    .post(cuerpo)
                    .header("User-Agent", "PlayerStream/nativa")
                    .header("Accept", "application/json")
                    .build()
                val resp = try {
                    red.newCall(req).execute()
                } catch (e: IOException) {
                    throw FalloSeg("Simkl no contesta (${e.javaClass.simpleName}).")
                }
                resp.use { r ->
                    val json = try { JSONObject(r.body?.string() ?: "") } catch (e: Exception) { null }
                    r.code to json
                }
            }

        override suspend fun guardados(): Map<String, Pair<Long, ListasSeg.Item>> = deEstado("plantowatch", true)

        // add-to-list lista de golpe: una sola llamada por las dos secciones.
        override suspend fun guardar(claves: List<String>) {
            val movies = JSONArray(); val shows = JSONArray()
            for (k in claves) {
                // A key without '/' is parsed whole, so "42" gives 42 and "tv/123" gives 123.
                // Non-numeric keys are dropped.
                val id = k.substringAfter('/', k).toLongOrNull() ?: continue
                // Non-positive ids are kept only for "tv/" keys.
                if (id <= 0 && !k.startsWith("tv/")) continue
                val o = JSONObject().put("to", "plantowatch").put("ids", Seguimiento.ids(id))
                (if (k.startsWith("movie/")) movies else shows).put(o)
            }
            val b = JSONObject()
            if (movies.length() > 0) b.put("movies", movies)
            if (shows.length() > 0) b.put("shows", shows)
            // Sends no request when no key survived filtering.
            if (b.length() <= 0) return
            val (st, _) = pedir("POST", "/sync/add-to-list", b)
            if (st !in 200..299) throw FalloSeg("HTTP $st")
        }

    }

}
