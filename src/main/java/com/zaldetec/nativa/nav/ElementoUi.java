/*
 * A screen element built on Elemento and ConSitio. It stores its Navegador, a
 * BringIntoViewRequester made once in the constructor, the layout coordinates and order number
 * that ConSitio reads and writes, an optional focus callback and two flags. None of these are used
 * for any logic inside this class: it only holds the state for other code to read.
 */
package com.zaldetec.nativa.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.foundation.relocation.BringIntoViewRequester;
import androidx.compose.foundation.relocation.BringIntoViewRequesterKt;
import androidx.compose.ui.layout.LayoutCoordinates;

import kotlin.jvm.functions.Function0;

/**
 elemento de la interfaz que sabe dónde está en pantalla y se deja traer a la vista
*/
public final class ElementoUi extends Elemento implements ConSitio {
    public static final int $stable = 8;
    @NonNull
    private final Navegador nav;
    @NonNull
    private final BringIntoViewRequester traer;
    /**
     * This class only stores the callback and never invokes it; it stays null until setAlEnfocar
     * is called.
     */
    @Nullable
    private Function0 alEnfocar;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean justo;
    private boolean sobreAcento;
    @Nullable
    private LayoutCoordinates coords;
    /**
     * Starts at 0 until setOrden gives it a value.
     */
    private int orden;

    @Nullable
    @Override
    public LayoutCoordinates getCoords() {
        return coords;
    }

    @Override
    public void setCoords(@Nullable LayoutCoordinates c) {
        coords = c;
    }

    @Override
    public int getOrden() {
        return orden;
    }

    @Override
    public void setOrden(int n) {
        orden = n;
    }

    @NonNull
    @Override
    public BringIntoViewRequester getTraer() {
        return traer;
    }

    /**
     * The id goes to Elemento along with fixed null and true arguments. The requester is created
     * here once, so getTraer returns the same object for the whole life of the element.
     */
    public ElementoUi(@NonNull String id, @NonNull Navegador nav) {
        super(id, null, null, true, null);
        this.nav = nav;
        this.traer = BringIntoViewRequesterKt.BringIntoViewRequester();
    }

    @NonNull
    public final Navegador getNav() {
        return nav;
    }

    @Nullable
    public final Function0 getAlEnfocar() {
        return alEnfocar;
    }

    public final void setAlEnfocar(@Nullable Function0 f) {
        alEnfocar = f;
    }

    public final boolean getJusto() {
        return justo;
    }

    public final void setJusto(boolean z) {
        justo = z;
    }

    public final boolean getSobreAcento() {
        return sobreAcento;
    }

    public final void setSobreAcento(boolean z) {
        sobreAcento = z;
    }
}
