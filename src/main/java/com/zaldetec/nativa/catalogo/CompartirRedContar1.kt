package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Cuenta
import org.json.JSONObject

internal suspend fun contar1(codigo: String, sigue: Boolean) {
    try {
        val servidor = CompartirRed.servidor()
        // With codigo "abc": /c/abc/seguir when sigue, else /c/abc/dejar.
        val p = "/c/$codigo/${if (sigue) "seguir" else "dejar"}"
        Cuenta.pedirCompartir(servidor, p, JSONObject().put("huella", CompartirRed.huella()))
    } catch (e: Exception) {
        return
    }
}
