package com.zaldetec.nativa.pantallas

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.CountDownLatch

// Resuelve la dirección de un servicio y, si es IPv4 y anuncia vídeo, lo pasa a alHallar.
// Pase lo que pase, al terminar se baja el cerrojo.
internal class ResolverServicio(
    private val listo: CountDownLatch,
    private val alHallar: (AirPlay.Tele) -> Unit,
) : NsdManager.ResolveListener {
    override fun onResolveFailed(info: NsdServiceInfo, i: Int) { listo.countDown() }
    override fun onServiceResolved(info: NsdServiceInfo) { try {
        @Suppress("DEPRECATION")
        val ip = info.host?.hostAddress
        // TXT values may be null and become "", and keys are lowercased so lookups like "fn" match
        // whatever case the device sends.
        val att = info.attributes.mapValues { (_, v) -> v?.let { String(it, Charsets.UTF_8) } ?: "" }
            .mapKeys { (k, _) -> k.lowercase() }
        // A ':' marks an IPv6 address, so only IPv4 hosts that pass haceVideo are reported.
        if (ip != null && ':' !in ip && AirPlay.haceVideo(att)) {
            alHallar(AirPlay.deAparato(Mdns.Aparato(
                instancia = info.serviceName,
                nombre = att["fn"]?.takeIf { it.isNotEmpty() } ?: info.serviceName,
                direccion = ip,
                puerto = info.port,
                txt = att)))
        }
    } catch (_: Exception) {}
        // Outside the try, so the latch still drops if parsing or alHallar throws.
        listo.countDown()
    }
}
