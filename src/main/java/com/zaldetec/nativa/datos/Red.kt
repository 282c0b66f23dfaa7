package com.zaldetec.nativa.datos

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.reproductor.FfmpegVideo
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Si hay salida a internet de verdad, no solo lo que dice Android: un hilo la prueba
 * conectando con unos cuantos servidores y publica el resultado en [sinConexion].
 */
object Red {
    @Volatile private var cm: ConnectivityManager? = null

    /** El último resultado de la prueba, al momento y desde cualquier hilo. */
    @Volatile var ya = false
        private set

    /** El mismo resultado como estado de Compose; cambia en el hilo principal. */
    var sinConexion by mutableStateOf(false)
        private set

    private val principal = Handler(Looper.getMainLooper())
    private val cerrojo = Object()

    /** Lo que dice Android de la red por defecto: si tiene internet. */
    @Volatile private var hayRed = true

    /** Despierta al hilo de prueba para que vuelva a probar ya. */
    internal fun avisar() = synchronized(cerrojo) { cerrojo.notifyAll() }

    private fun bucle() {
        while (true) {
            try {
                // The debug property forces offline. When Android reports no internet, the short
                // circuit skips the probe entirely.
                poner(FfmpegVideo.prop("debug.playerstream.sin_red") || !hayRed || !llega())
            } catch (e: Throwable) {
                Log.w("PlayerStream", "Red: ${e.message ?: e.javaClass.simpleName}")
            }
            // Sin conexión se vuelve a probar a los 10 s; con ella, al minuto, salvo que
            // un cambio de red lo despierte antes.
            synchronized(cerrojo) {
                // wait releases the lock, so avisar can wake this thread early. An early wake-up
                // only causes one extra probe.
                try { cerrojo.wait(if (sinConexion) 10_000L else 60_000L) } catch (e: InterruptedException) {}
            }
        }
    }

    /**
     * Conecta en paralelo al 443 de cada servidor; basta con que conteste uno. Espera
     * como mucho 5 s.
     */
    private fun llega(): Boolean {
        // debug.playerstream.sonda, when set, is the one server probed instead (this machine in tests and trials).
        val sonda = runCatching { Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "debug.playerstream.sonda") as String }.getOrNull().orEmpty()
        val blancos = if (sonda.isNotEmpty()) listOf(sonda) else listOf("sonda.example", "api.themoviedb.org", "1.1.1.1", "8.8.8.8")
        val ok = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val pendientes = AtomicInteger(blancos.size)
        blancos.forEach { ip ->
            Thread {
                try {
                    Socket().use { it.connect(InetSocketAddress(ip, 443), 4000) }
                    ok.set(true)
                    // Only the first countDown has any effect. Later ones on an open latch do
                    // nothing.
                    latch.countDown() // la primera que contesta basta
                } catch (e: Exception) {}
                // This runs after both success and failure. When every target fails, the latch
                // opens without waiting the full 5 s.
                if (pendientes.decrementAndGet() == 0) latch.countDown() // todas probadas
            }.apply { isDaemon = true; name = "red: $ip" }.start()
        }
        // Each connect gives up after 4 s, inside this 5 s wait. Threads still running after the
        // wait are daemons and cannot change the value already returned.
        latch.await(5, TimeUnit.SECONDS)
        return ok.get()
    }

    private fun poner(cortado: Boolean) {
        val antes = ya
        // ya changes at once on the calling thread. Vigilante is told only when the value actually
        // flips.
        ya = cortado
        if (antes != cortado) Vigilante.alCambiarLaRed(cortado)
        principal.post {
            // Posts run in order on the main thread. This check skips repeated values, so the
            // state write and the log happen only on a real change.
            if (sinConexion == cortado) return@post
            sinConexion = cortado
            Log.i("PlayerStream", if (cortado) "Red: sin conexión (se enseña lo de Local)" else "Red: con conexión")
        }
    }

    private fun tieneRed(caps: NetworkCapabilities?) =
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun iniciar(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        this.cm = cm
        val activa = cm.activeNetwork
        // With no active network the capabilities are null, which counts as no internet.
        hayRed = tieneRed(activa?.let { cm.getNetworkCapabilities(it) })
        // Si Android ya dice que no hay red, se marca sin esperar a la prueba.
        if (!hayRed) poner(cortado = true)
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    hayRed = tieneRed(capabilities)
                    avisar()
                }

                override fun onLost(network: Network) {
                    // Solo si no queda ninguna red activa.
                    if (cm.activeNetwork == null) { hayRed = false; avisar() }
                }
            })
        } catch (e: Exception) {
            // Without the callback, network changes are noticed only by the periodic probe.
            Log.w("PlayerStream", "Red: sin aviso de cambios (${e.javaClass.simpleName})")
        }
        Thread { bucle() }.apply {
            isDaemon = true; name = "red: probar"; priority = Thread.MIN_PRIORITY
        }.start()
    }
}
