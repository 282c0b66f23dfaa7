package com.zaldetec.nativa.addons

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal suspend fun pedirJsonYMudanza2(cliente: OkHttpClient, url: String): Triple<Int, JSONObject?, String?> {
    // Los datos del aparato solo van cuando el pedido es a un dedicado.
    val req = Request.Builder().url(url).header("User-Agent", "AppDedicada").apply {
        if (Addons.deUnDedicado(url)) {
            header("X-Dispositivo", Addons.dispositivo())
            header("X-Aparato-Id", Addons.idAparato())
        }
    }.build()
    // use closes the response even if reading fails; errors from execute reach the caller.
    return cliente.newCall(req).execute().use { resp ->
        val code = resp.code
        // Tope de 16 MiB para el cuerpo.
        val crudo = Addons.textoConTope(resp.body, 16777216L)
        // Solo cuenta como mudanza si hubo saltos y todos fueron permanentes (301 o 308).
        val otraPuebla = resp.priorResponse?.let { prior ->
            var todosPermanentes = true
            var quien: Response? = prior
            while (quien != null) {
                // One 302 or 307 anywhere in the chain rules out a move.
                if (quien.code != 301 && quien.code != 308) {
                    todosPermanentes = false
                }
                quien = quien.priorResponse
            }
            todosPermanentes
        } ?: false
        val yendo = resp.request.url
        val destino = yendo.toString()
        // Un pedido de afuera que termina en un host de adentro no se acepta como mudanza.
        val quienNos = if (Addons.esDeDentro(yendo.host)) {
            // An unparsable url yields an empty host for esDeDentro.
            val servido = url.toHttpUrlOrNull()?.host ?: ""
            !Addons.esDeDentro(servido)
        } else {
            false
        }
        // destino must also differ from url and the final status be 2xx.
        val redirigido = otraPuebla && code in 200..299 && destino != url && !quienNos &&
            // No se acepta pasar de https a http.
            !(url.startsWith("https://") && !destino.startsWith("https://"))
        // A body that is not a JSON object gives null json, but code is still returned.
        val json = try {
            JSONObject(crudo)
        } catch (e: Exception) {
            null
        }
        Triple(code, json, if (redirigido) destino else null)
    }
}
