package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter

/** Deja en el registro la ruta elegida. */
internal class ElegirLaTeleCallback : MediaRouter.Callback() {
    /**
     * m is the selection reason passed by MediaRouter, logged as is.
     */
    override fun onRouteSelected(r: MediaRouter, ruta: MediaRouter.RouteInfo, m: Int) {
        apuntar("Chromecast: elegida ${ruta.name} ($m)")
    }
}
