package com.zaldetec.nativa.datos

import org.json.JSONObject

object Seguimiento {

    // ─── Simkl: códigos de dispositivo ──────────────────────────────────────
    internal class Simkl : Servicio() {

        override fun params() = "client_id=" + (ids["id"].orEmpty()) + "&app-name=playerstream&app-version=nativa"

        /** Pide el código que el usuario escribe en Simkl: primero con el código de
         *  dispositivo OAuth y, si no sale, con el PIN de antes. */
        override suspend fun pedirCodigo(): JSONObject {
            // Primero el flujo nuevo (OAuth device code); si Simkl no lo da, el PIN.
            val nueva = formulario("/oauth2/device",
                mapOf("client_id" to ids["id"].orEmpty(), "scope" to "media:read media:write"))
            val j = nueva.second
            if (nueva.first == 200 && j != null && j.optString("user_code").isNotEmpty()) {
                // Falls back from verification_uri to verification_url, then to the fixed PIN
                // page.
                val url = j.optString("verification_uri").ifEmpty { j.optString("verification_url") }
                    .ifEmpty { "https://simkl.com/pin" }
                // When absent, "dura" defaults to 900 and "cada" to 5.
                return JSONObject().put("v2", true)
                    .put("codigo", j.optString("user_code")).put("url", url)
                    .put("dura", j.optInt("expires_in", 900)).put("cada", j.optInt("interval", 5))
                    .put("device", j.optString("device_code"))
                    .put("directa", j.optString("verification_uri_complete").ifEmpty { url + "?user_code=" + j.optString("user_code") })
            }
            Log.i("PlayerStream", "Simkl: sin AUTH V2 (HTTP ${nueva.first} ${j?.optString("error").orEmpty()}): el PIN de antes")
            val r = pedir("GET", "/oauth/pin", anonimo = false)
            val code = r.first
            val p = r.second as? JSONObject
            if (code != 200 || p == null || p.optString("user_code").isEmpty()) {
                // These statuses are reported as a rejected Client ID; any other status is
                // reported as no answer.
                val msg = if (code in setOf(400, 401, 403, 404, 412)) "Simkl no acepta ese Client ID."
                          else "Simkl no contesta (HTTP $code)."
                throw FalloSeg(msg)
            }
            val url = p.optString("verification_uri").ifEmpty { p.optString("verification_url") }.ifEmpty {
                "https://simkl.com/pin"
            }
            return JSONObject().put("codigo", p.optString("user_code")).put("url", url)
                .put("dura", p.optInt("expires_in", 900)).put("cada", p.optInt("interval", 5))
                .put("device", p.optString("user_code"))
                .put("directa", p.optString("verification_uri_complete").ifEmpty { url + "?user_code=" + p.optString("user_code") })
        }

        override suspend fun mirarCodigo(c: JSONObject): JSONObject? {
            // The "v2" flag set by pedirCodigo picks the polling endpoint, so both methods must
            // agree on the flow.
            if (c.optBoolean("v2")) {
                val r = formulario("/oauth2/token", mapOf(
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code" to c.optString("device"), "client_id" to ids["id"].orEmpty()))
                val j = r.second
                if (r.first == 200 && j != null && j.optString("access_token").isNotEmpty()) return conTokens(j)
                // An empty error, "authorization_pending" or "slow_down" returns null so the
                // caller keeps polling; any other unlisted error falls through to the throw below.
                when (j?.optString("error").orEmpty()) {
                    "", "authorization_pending", "slow_down" -> return null
                    "access_denied" -> throw FalloSeg("Se ha rechazado la conexión en Simkl.")
                    "expired_token" -> throw FalloSeg("El código ha caducado. Vuelve a pulsar «Conectar».")
                }
                throw FalloSeg("Simkl no contesta (HTTP ${r.first}).")
            }
            val code = c.optString("device")
            val r = pedir("GET", "/oauth/pin/$code", anonimo = false)
            // A reply that is not a JSON object counts as still waiting, not as a failure.
            val p = r.second as? JSONObject ?: return null
            if (r.first == 200 && p.optString("result") == "OK"
                && p.optString("access_token").isNotEmpty()) return JSONObject().put("token", p.optString("access_token"))
            return null
        }

        override suspend fun usuario(): String {
            val j = pedir("POST", "/users/settings").second as? JSONObject
            return j?.optJSONObject("user")?.optString("name").orEmpty()
        }

        /**
         * Always reports that nothing was removed.
         */
        override suspend fun quitarGuardados(cambios: List<String>) = false

        override suspend fun renovar(): Boolean {
            val t = tok ?: return false
            val rt = t.optString("renovar")
            if (rt.isEmpty()) return false
            val r = formulario("/oauth2/token", mapOf(
                "grant_type" to "refresh_token", "refresh_token" to rt, "client_id" to ids["id"].orEmpty()))
            val j = r.second
            if (r.first != 200 || j == null || j.optString("access_token").isEmpty()) {
                Log.i("PlayerStream", "Simkl: no se ha podido renovar la conexión (HTTP ${r.first})")
                return false
            }
            val nuevo = conTokens(j)
            // The user name is copied from the previous token into the new one.
            nuevo.put("usuario", tok?.optString("usuario").orEmpty())
            // If the refresh reply carries no new refresh token, the old one is kept so later
            // renewals still work.
            if (nuevo.optString("renovar").isEmpty()) nuevo.put("renovar", rt)
            tok = nuevo
            guardarToken(k, nuevo, perfil)
            Log.i("PlayerStream", "Simkl: conexión renovada")
            return true
        }

        override suspend fun otrasListas(): List<ListasSeg.Lista> {
            val estados = deEstado("watching", false)
            return listOf(ListasSeg.Lista("simkl:watching", "Simkl · Viendo", estados.values.map { it.second }, ""))
        }
    }

}
