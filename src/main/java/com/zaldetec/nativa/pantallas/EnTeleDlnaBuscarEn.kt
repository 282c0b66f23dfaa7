package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.pantallas.EnTeleDlna.TeleDlna
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Le pregunta a una IP si tiene un renderer: M-SEARCH unicast directo a esa IP y, si no
 * contesta, prueba la descripción en la ruta de Samsung.
 * Solo se pregunta a direcciones locales (privadas o de enlace).
 */
internal suspend fun EnTeleDlna.buscarEn(ip: String, espera: Long = 3000, alHallar: (TeleDlna) -> Unit) {
    withContext<Unit>(Dispatchers.IO) {
    var ok = false
    try {
        val dest = InetAddress.getByName(ip)
        // Returning here also skips the Samsung fallback and the final log.
        if (!dest.isSiteLocalAddress && !dest.isLinkLocalAddress) return@withContext // solo direcciones locales
        DatagramSocket().use { s ->
            s.soTimeout = 300
            val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
                       "MX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()
            // Dos datagramas, unicast.
            repeat(2) { s.send(DatagramPacket(msg, msg.size, dest, 1900)) }
            val buf = ByteArray(2048)
            val fin = System.currentTimeMillis() + espera
            while (!ok && System.currentTimeMillis() < fin) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                // Addresses are compared directly, so replies from any other host are ignored.
                if (p.address != dest) continue // solo respuestas de esa IP
                val loc = String(p.data, 0, p.length).lines()
                    .firstOrNull { it.startsWith("LOCATION:", true) }
                    ?.substringAfter(':')?.trim() ?: continue
                // La LOCATION tiene que ser de la misma IP; si la URL no se entiende, se descarta.
                val mismaIp = try { URL(loc).host == ip } catch (_: Exception) { false }
                if (!mismaIp) continue
                // Setting ok stops the loop at the first renderer that gets described.
                descripcion(loc)?.let { ok = true; alHallar(it) }
            }
        }
    } catch (e: Exception) {
        Log.w("PlayerStream", "DLNA: no se le puede preguntar a $ip (${e.javaClass.simpleName})")
    }
    // This also runs after any exception above, such as a failed send.
    if (!ok) descripcion(sitioSamsung(ip))?.let { alHallar(it); ok = true }
    Log.i("PlayerStream", "DLNA: preguntándole a $ip: ${if (ok) "tiene" else "no contesta"}")
    }
}
