package com.zaldetec.nativa.addons

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Comprueba si el enlace está en el debrid y guarda su nombre y tamaño.
// Cualquier fallo da false; si el enlace está caído y el debrid no lo da
// por caducado, se anota como sin copia.
internal suspend fun comprobarEnDebrid(hueco: Semaphore, enlace: Enlace): Boolean = hueco.withPermit {
    // The permit is held for the whole unlock, limiting concurrent debrid calls.
    val url = enlace.url ?: return@withPermit false
    try {
        val d = Debrid.desbloquear(url)
        Enlaces.delDebrid[url] = d.nombre to d.tamano
        true
    } catch (e: FalloDebrid) {
        // A failure on a link not marked down is only false; only downed links get recorded as
        // having no copy.
        if (!enlace.caido) false else {
            val debrid = Enlaces.debridDe(enlace)
            if (!Debrid.caducado(debrid, enlace)) Enlaces.sinCopiaEnElDebrid.add(url)
            false
        }
    } catch (e: Exception) {
        false
    }
}
