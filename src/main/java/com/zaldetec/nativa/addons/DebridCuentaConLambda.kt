/*
 * Requests account data for service s, records any Premiumize customer id with UsenetDeServicio,
 * then parses the response with leerCuenta.
 */
package com.zaldetec.nativa.addons

import org.json.JSONObject

internal suspend fun Debrid.consultarCuenta(s: String, clave: String): ReglasMalo.CuentaDebrid? = Debrid.run {
    // For Premiumize, pedir gets no key; clave reaches the request only through urlCuenta.
    pedir(urlCuenta(s, clave), if (s == "premiumize") null else clave, reintentar = true)
      .let { (code, b) ->
        if (s == "premiumize") {
            (b.opt("customer_id").takeIf { it != JSONObject.NULL })?.let {
                UsenetDeServicio.apuntarCliente(clave, it.toString())
            }
        }
        leerCuenta(s, code, b, System.currentTimeMillis() / 1000)
    }
}
