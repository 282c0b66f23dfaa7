package com.zaldetec.nativa.addons

import org.json.JSONObject

/** Una llamada al servidor cuya respuesta se devuelve como JSON. */
suspend fun pedirJson(a: String, metodo: String, ruta: String, datos: JSONObject?, segundos: Long, buscar: Boolean): Any? {
    val r = Servidor.llamar(a, metodo, ruta, datos, segundos, buscar)
    // Servidor.deJson receives the status code together with the body.
    return Servidor.deJson(r.codigo, r.bytes)
}
