package com.zaldetec.nativa.datos

import org.json.JSONObject

suspend fun CuentaSalir(c: JSONObject) {
    // Server logout failures are ignored; local data is cleared regardless.
    try { Cuenta.pedir(c.getString("servidor"), "/salir", JSONObject(), c.optString("token"), 3000) } catch (e: Exception) { }
    Datos.borrar("cuenta")
    Datos.borrar("sincro")
    // Olvida los ETag guardados de la cuenta.
    NoHaCambiado.olvidar("cuenta|")
}
