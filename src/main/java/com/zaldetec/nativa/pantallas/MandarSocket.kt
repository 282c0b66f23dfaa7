package com.zaldetec.nativa.pantallas

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/**
 * Un golpe a una tele: se conecta por el socket, manda el comando en JSON
 * y lee una linea de vuelta. Devuelve esa linea; si falla, "La tele no contesta.".
 */
internal suspend fun mandarSocket(t: EnTele.Tele, o: JSONObject): String {
    return try {
        Socket().use { s ->
            s.connect(InetSocketAddress(t.direccion, t.puerto), 3000)
            // Connecting may wait 3 s; after that, each read may wait up to 10 s before failing.
            s.soTimeout = 10000
            s.getOutputStream().write((o.toString() + "\n").toByteArray(Charsets.UTF_8))
            // A missing reply line gives the same text as any failure.
            EnTele.lineaConTope(s.getInputStream().buffered(), 4096) ?: "La tele no contesta."
        }
    } catch (e: Exception) {
        "La tele no contesta."
    }
}
