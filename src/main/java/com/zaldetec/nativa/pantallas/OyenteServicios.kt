/*
 * Puts every mDNS service found during discovery into the shared pending queue, where it waits to
 * be resolved; the start, stop, loss and failure callbacks do nothing.
 */
package com.zaldetec.nativa.pantallas

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.LinkedBlockingQueue

// Cada servicio mDNS encontrado se deja en la cola de pendientes por resolver.
internal class OyenteServicios(
    private val pendientes: LinkedBlockingQueue<NsdServiceInfo>,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(regType: String) {}
    /**
     * offer returns false instead of blocking when the queue is full.
     */
    override fun onServiceFound(info: NsdServiceInfo) { pendientes.offer(info) }
    override fun onServiceLost(info: NsdServiceInfo) {}
    override fun onDiscoveryStopped(regType: String) {}
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
}
