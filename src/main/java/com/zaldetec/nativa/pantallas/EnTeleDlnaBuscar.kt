package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.pantallas.EnTeleDlna.TeleDlna
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Descubre los renderers de la red local (SSDP) y devuelve la lista de los hallados.
 *  alHallar(td) avisa apenas llega cada uno, así la lista crece en vivo mientras
 *  siguen contestando los demás. */
internal suspend fun EnTeleDlna.buscar(espera: Long = 4000, alHallar: ((TeleDlna) -> Unit)?): List<TeleDlna> =
    withContext(Dispatchers.IO) {
    val candidatos = LinkedHashSet<String>()
    val hallados = ArrayList<TeleDlna>()
    // Discovery threads add to this list concurrently, so every read and write goes through this
    // wrapper's lock, including the final snapshot.
    val lock = Collections.synchronizedList(hallados)
    // Las LOCATION se bajan en paralelo: una tele lenta no frena a las demás.
    val hilos = mutableListOf<Thread>()
    fun anadirSiNuevo(td: TeleDlna) {
        // Two LOCATIONs can describe the same renderer, so entries are deduped by control URL.
        // alHallar runs inside the lock, so it fires once per renderer and never concurrently.
        synchronized(lock) { if (lock.none { it.control == td.control }) { lock += td; alHallar?.invoke(td) } }
    }
    try {
        DatagramSocket().use { s ->
            s.soTimeout = 300
            val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
                       "MX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()
            // UDP can drop datagrams, so the search goes out twice.
            repeat(2) { s.send(DatagramPacket(msg, msg.size, InetAddress.getByName("239.255.255.250"), 1900)) }
            val buf = ByteArray(2048)
            val primero = System.currentTimeMillis()
            val fin = primero + espera
            var reenviada = false
            while (System.currentTimeMillis() < fin) {
                // Pasado 1 s, un único reenvío de la búsqueda.
                if (!reenviada && System.currentTimeMillis() - primero > 1000) {
                    try { s.send(DatagramPacket(msg, msg.size, InetAddress.getByName("239.255.255.250"), 1900)) } catch (_: Exception) { }
                    reenviada = true
                }
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                val loc = String(p.data, 0, p.length).lines()
                    .firstOrNull { it.startsWith("LOCATION:", true) }
                    ?.substringAfter(':')?.trim() ?: continue
                // Renderers answer more than once, so each LOCATION is fetched only once.
                if (candidatos.add(loc))
                    hilos += Thread({ descripcion(loc)?.let { anadirSiNuevo(it) } },
                        "dlna: descripción").apply { isDaemon = true }.also { it.start() }
            }
        }
    } catch (e: Exception) {
        Log.w("PlayerStream", "DLNA: no se puede buscar (${e.javaClass.simpleName})")
    }
    // La tele de prueba (si hay) también se consulta; si la respuesta SSDP ya la trajo, no se pide dos veces.
    val pru = teleDePrueba()
    if (pru.isNotEmpty() && candidatos.add(pru))
        descripcion(pru)?.let { anadirSiNuevo(it) }
    // Each thread may take up to 4 s, so the call can run longer than espera.
    hilos.forEach { it.join(4000) }
    synchronized(lock) { lock.toList() }
}
