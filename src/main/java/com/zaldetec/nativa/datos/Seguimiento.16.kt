package com.zaldetec.nativa.datos

import org.json.JSONArray
import org.json.JSONObject

object Seguimiento {

    class Trakt : Servicio() {

        // Autorización de dispositivo con PKCE: solo hace falta el Client ID, el verificador se devuelve
        // para canjear luego el código por los tokens.
        override suspend fun pedirCodigo(): JSONObject {
            val verificador = verificadorPkce()
            val cuerpo = JSONObject()
                .put("client_id", ids["id"] ?: "")
                .put("code_challenge", retoPkce(verificador))
                .put("code_challenge_method", "S256")
            val (estado, respuesta) = pedir("POST", "/oauth/device/code", cuerpo, incluirSecreto = false)
            val codigo = respuesta as? JSONObject
            // Any status other than 200, a body that isn't an object, or an empty user code
            // throws. Statuses 400, 401, 403, 404 and 412 are reported as a rejected Client ID.
            if (estado != 200 || codigo == null || codigo.optString("user_code").isNullOrEmpty()) {
                throw FalloSeg(
                    if (estado in setOf(400, 401, 403, 404, 412)) "Trakt no acepta ese Client ID."
                    else "Trakt no contesta (HTTP $estado)."
                )
            }
            val verificacion = codigo.optString("verification_url").ifEmpty { "https://trakt.tv/activate" }
            return JSONObject()
                .put("codigo", codigo.optString("user_code"))
                .put("url", verificacion)
                .put("dura", codigo.optInt("expires_in", 600))
                .put("cada", codigo.optInt("interval", 5))
                .put("device", codigo.optString("device_code"))
                .put("directa", "${verificacion.trimEnd('/')}/${codigo.optString("user_code")}")
                .put("verificador", verificador)
        }

        // Se quitan de la lista de pendientes en tandas de 200; cualquier respuesta fuera de 2xx corta.
        override suspend fun quitarGuardados(titulos: List<String>): Boolean {
            // An empty list sends nothing and returns true. A failing batch leaves earlier batches
            // already removed.
            for (tanda in titulos.chunked(200)) {
                val estado = pedir("POST", "/sync/watchlist/remove", cuerpo(tanda)).first
                if (estado !in 200..299) throw FalloSeg("HTTP $estado")
            }
            return true
        }

        // Canjea el token de renovación por uno nuevo y conserva el usuario que ya estaba guardado.
        override suspend fun renovar(): Boolean {
            // Without a stored refresh token this returns false without any request.
            val renovacion = tok?.optString("renovar")?.takeIf { it.isNotEmpty() } ?: return false
            val cuerpo = JSONObject()
                .put("refresh_token", renovacion)
                .put("client_id", ids["id"] ?: "")
                .put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob")
                .put("grant_type", "refresh_token")
            val (estado, respuesta) = pedir("POST", "/oauth/token", conSecreto(cuerpo), incluirSecreto = false)
            val recibida = respuesta as? JSONObject
            if (estado == 200 && recibida != null && !recibida.optString("access_token").isNullOrEmpty()) {
                // The stored user is copied into the new token before it replaces and persists the
                // old one.
                val nuevo = conTokens(recibida).put("usuario", tok?.optString("usuario") ?: "")
                tok = nuevo
                guardarToken(k, nuevo, perfil)
                Log.i("PlayerStream", "Trakt: conexi\u00f3n renovada")
                return true
            }
            Log.i("PlayerStream", "Trakt: no se ha podido renovar la conexi\u00f3n (HTTP $estado)")
            return false
        }

        override suspend fun revocar() {
            // With no stored token nothing is sent; the revoke reply is ignored.
            val token = tok?.optString("token")?.takeIf { it.isNotEmpty() } ?: return
            val cuerpo = JSONObject()
                .put("token", token)
                .put("client_id", ids["id"] ?: "")
            pedir("POST", "/oauth/revoke", conSecreto(cuerpo), incluirSecreto = false)
        }

        override suspend fun usuario(): String {
            val respuesta = pedir("GET", "/users/settings").second as? JSONObject
            val cuenta = respuesta?.optJSONObject("user")
            val nombre = cuenta?.optString("username")
            // Falls back to "name" when "username" is empty, and to "" when there is no user.
            return if (!nombre.isNullOrEmpty()) nombre else cuenta?.optString("name") ?: ""
        }

        // Si las series vistas llegan sin temporadas, los capítulos se sacan del historial.
        override suspend fun vistos(): HashMap<String, Long> {
            val peliculas = paginas("/sync/watched/movies")
            var series: List<JSONObject> = paginas("/sync/watched/shows")
            val conTemporadas = series.count { (it.optJSONArray("seasons")?.length() ?: 0) > 0 }
            // History is fetched only when at least one show came back and none of them has
            // seasons; otherwise the counts are just logged.
            if (series.isEmpty() || conTemporadas != 0) {
                Log.i(
                    "PlayerStream",
                    "Trakt, lo visto: ${peliculas.size} pel\u00edculas y ${series.size} series ($conTemporadas con sus temporadas)"
                )
            } else {
                series = seriesDelHistorial(paginas("/sync/history/shows"))
                // Episode counts only feed the log line.
                var capitulos = 0
                for (serie in series) {
                    var deLaSerie = 0
                    for (t in 0 until serie.getJSONArray("seasons").length()) {
                        deLaSerie += serie.getJSONArray("seasons").getJSONObject(t).getJSONArray("episodes").length()
                    }
                    capitulos += deLaSerie
                }
                Log.i(
                    "PlayerStream",
                    "Trakt, lo visto: ${peliculas.size} pel\u00edculas y ${series.size} series, con $capitulos cap\u00edtulos del historial"
                )
            }
            return vistosDe(JSONArray(peliculas), JSONArray(series))
        }

    }
}
