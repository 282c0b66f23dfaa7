package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter

/**
 * Registered with the active-scan flag and removed once the search ends.
 */
class EnTeleBasicaBuscarCb : MediaRouter.Callback() {
    // Callback vacío: solo sirve para mantener activa la búsqueda de rutas
}
