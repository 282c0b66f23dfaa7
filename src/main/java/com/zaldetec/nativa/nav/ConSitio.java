package com.zaldetec.nativa.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.foundation.relocation.BringIntoViewRequester;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.unit.DensityKt;

/**
 elemento que se sabe dónde está y se deja traer, para ir a él con lo que mande el mando
*/
public interface ConSitio {

    /**
     * null until setCoords is called; getSitio also returns null while these coordinates are not
     * attached.
     */
    @Nullable
    LayoutCoordinates getCoords();

    void setCoords(@Nullable LayoutCoordinates coords);

    int getOrden();

    void setOrden(int orden);

    /**
     le pide a la pantalla que lo traiga a la vista
    */
    @NonNull
    BringIntoViewRequester getTraer();

    /**
     dónde cae en la pantalla (null si no está colocado)
    */
    @Nullable
    default Rect getSitio() {
        LayoutCoordinates c = getCoords();
        if (c == null || !c.isAttached()) return null;
        // the corner is in root coordinates, so the Rect is in root space, not relative to the
        // parent.
        long esq = c.localToRoot_MK_Hz9U(0L);
        long tam = c.getSize_YbymL2g();
        // el tamaño viene en enteros (IntSize) y el Rect lo quiere en coma flotante (Size)
        float ancho = (int) (tam >> 32);
        float alto = (int) (tam & 0xffffffffL);
        return DensityKt.Rect_tz77jQw(esq,
                (long) Float.floatToRawIntBits(ancho) << 32 | Float.floatToRawIntBits(alto) & 0xffffffffL);
    }
}
