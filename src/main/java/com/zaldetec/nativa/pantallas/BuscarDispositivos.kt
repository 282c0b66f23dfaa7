/*
 * Scans for Cast routes for espera milliseconds and returns them as TeleCast entries, passing each
 * newly seen device to the optional alHallar callback while the scan runs. A callback stays
 * registered on the MediaRouter during the scan and is removed on every exit path. The visible
 * routes are polled every 200 ms until the deadline, and then read one last time. Devices are
 * deduplicated by Cast id or route name.
 */
package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Builds a one-line log description of a route, with the id cut to 90 characters.
 */
private fun infoLabel(info: MediaRouter.RouteInfo): CharSequence {
    val name = info.name
    val pkg = info.provider.packageName
    val id = info.id.take(90)
    val isCast = CastDevice.getFromBundle(info.extras) != null
    return "$name [$pkg] $id cast=$isCast"
}

// Identifica un dispositivo por su id de Cast o, si no lo tiene, por el nombre de la ruta.
private fun claveDe(info: MediaRouter.RouteInfo): String {
    val cast = CastDevice.getFromBundle(info.extras)
    return if (cast != null) cast.deviceId else info.name
}

suspend fun buscarDispositivos(
    app: App,
    espera: Long,
    alHallar: ((EnTeleBasica.TeleCast) -> Unit)?,
): List<EnTeleBasica.TeleCast> {
    // With no activity there is nothing to search with, so the result is an empty list.
    val actividad = app.actividad ?: return emptyList()
    return try {
        EnTeleBasica.listo(actividad)
        val router = MediaRouter.getInstance(actividad)
        val selector = EnTeleBasica.selector()
        val cb = EnTeleBasicaBuscarCb()
        // The active-scan flag keeps the router searching for devices for as long as this empty
        // callback stays registered.
        router.addCallback(selector, cb, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        val rutas = try {
            fun visibles() = router.routes.filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
            val vistos = HashSet<String>()
            val fin = System.currentTimeMillis() + espera
            // Avisa de cada dispositivo nuevo mientras dura la espera.
            while (true) {
                for (info in visibles()) {
                    // HashSet.add returns false for a key it already holds, so each device reaches
                    // alHallar once even though it shows up on every poll.
                    if (vistos.add(claveDe(info)) && alHallar != null) {
                        alHallar(EnTeleBasica.TeleCast(info.name, info))
                    }
                }
                // The deadline is checked after a pass, so an espera of 0 still reports one round
                // of devices.
                if (System.currentTimeMillis() >= fin) break
                delay(200)
            }
            visibles()
        } finally {
            router.removeCallback(cb)
        }
        apuntar("Chromecast: rutas " + rutas.joinToString(transform = ::infoLabel))
        // distinctBy keeps the first route for each key, and the sort puts routes whose id
        // contains _Persistent last, so a device seen twice keeps its other route.
        rutas.sortedWith(EnTeleBasicaSortedByPersistent())
            .distinctBy { claveDe(it) }
            .map { EnTeleBasica.TeleCast(it.name, it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("PlayerStream", "Chromecast: no se puede buscar (${e.javaClass.simpleName}: ${e.message})")
        emptyList()
    }
}
