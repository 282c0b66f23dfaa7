package com.zaldetec.nativa.nav

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates

/**
 elemento que se sabe dónde está y se deja traer, para ir a él con lo que mande el mando
*/
interface ConSitio {

    /**
     * null until setCoords is called; getSitio also returns null while these coordinates are not
     * attached.
     */
    var coords: LayoutCoordinates?

    var orden: Int

    /**
     le pide a la pantalla que lo traiga a la vista
    */
    val traer: BringIntoViewRequester

    /**
     dónde cae en la pantalla (null si no está colocado)
    */
    val sitio: Rect?
        get() {
            val c = coords
            if (c == null || !c.isAttached) return null
            // the corner is in root coordinates, so the Rect is in root space, not relative to the
            // parent.
            val esq = c.localToRoot(Offset.Zero)
            val tam = c.size
            // el tamaño viene en enteros (IntSize) y el Rect lo quiere en coma flotante (Size)
            return Rect(esq, Size(tam.width.toFloat(), tam.height.toFloat()))
        }
}
