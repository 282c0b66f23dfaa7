package com.zaldetec.nativa.ui;

import androidx.compose.foundation.ScrollState;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.compose.ui.layout.LayoutCoordinates;

/** Estado de desplazamiento de una lista y dónde está colocada. */
public final class Ventana {
    private final boolean vertical;
    private final MutableIntState colocado = new ParcelableSnapshotMutableIntState(0);
    /**
     * Null while the node is detached; set again on the next placement.
     */
    private LayoutCoordinates dentro;
    // margen en px, se fija al enganchar el nodo
    private int margen;
    // contador que sube en cada avisar(); al cambiar de valor fuerza el repintado
    private int veces;

    public final void avisar() {
        // Pre-increment gives a new value on every call, so the snapshot state always changes and
        // whatever reads colocado is invalidated.
        colocado.setIntValue(++veces);
    }

    public Ventana(ScrollState estado, boolean vertical) {
        this.estado = estado;
        this.vertical = vertical;
    }

    private ScrollState estado;

    public ScrollState getEstado() { return estado; }
    public void setEstado(ScrollState estado) { this.estado = estado; }
    public boolean getVertical() { return vertical; }
    public MutableIntState getColocado() { return colocado; }
    public LayoutCoordinates getDentro() { return dentro; }
    public void setDentro(LayoutCoordinates c) { dentro = c; }
    public int getMargen() { return margen; }
    public void setMargen(int m) { margen = m; }
}
