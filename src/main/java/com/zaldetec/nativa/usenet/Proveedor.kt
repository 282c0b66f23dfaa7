package com.zaldetec.nativa.usenet

import java.net.URI
import java.net.URLDecoder
import javax.net.ssl.SSLSocketFactory

/** Un servidor NNTP con su cuenta y cuántas conexiones se le abren a la vez. */
data class Proveedor(
    val servidor: String,
    val puerto: Int = 563,
    val tls: Boolean = true,
    val usuario: String = "",        // vacío = sin AUTHINFO
    val contrasena: String = "",
    val conexiones: Int = 8,
    val fabricaTls: SSLSocketFactory? = null,   // null = la del sistema
) {
    companion object {
        /** De una dirección de stream, `nntps://usuario:clave@servidor:puerto/conexiones`; null si no lo es. */
        fun deUrl(url: String): Proveedor? = try {
            val u = URI(url.trim())
            val tls = when (u.scheme?.lowercase()) { "nntps" -> true; "nntp" -> false; else -> null }
            val host = u.host
            if (tls == null || host.isNullOrEmpty()) null
            else {
                val cuenta = u.rawUserInfo?.split(':', limit = 2) ?: emptyList()
                fun claro(s: String?) = s?.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") } ?: ""
                Proveedor(
                    host, if (u.port > 0) u.port else if (tls) 563 else 119, tls,
                    claro(cuenta.getOrNull(0)), claro(cuenta.getOrNull(1)),
                    u.path?.trim('/')?.toIntOrNull()?.takeIf { it > 0 } ?: 8,
                )
            }
        } catch (_: Exception) { null }
    }
}
