package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter

// Deja al final las rutas cuyo id contiene "_Persistent".
class EnTeleBasicaSortedByPersistent : Comparator<MediaRouter.RouteInfo?> {
    override fun compare(a: MediaRouter.RouteInfo?, b: MediaRouter.RouteInfo?): Int {
        val ap = a!!.id.contains("_Persistent")
        val bp = b!!.id.contains("_Persistent")
        // false sorts before true, so non-persistent routes come first. A null route throws.
        return ap.compareTo(bp)
    }
}
