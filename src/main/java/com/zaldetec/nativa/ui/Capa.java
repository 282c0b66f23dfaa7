package com.zaldetec.nativa.ui;

import androidx.compose.ui.geometry.Offset;

import com.zaldetec.nativa.nav.GrupoUi;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/** Una capa flotante: su clave, el foco asociado, la acción de cierre y
 *  su contenido, más el estado de su apertura. */
public final class Capa {
    /**
     * These four start unset (false or null) and change only through setters. clave, foco,
     * alCerrar and contenido are fixed at construction.
     */
    private boolean abierta;
    private boolean llegada;
    /**
     * Stays null until setOrigen is called, so readers of getOrigen must allow for null.
     */
    private Offset origen;
    private GrupoUi raiz;
    private final int clave;
    private final String foco;
    private final Function0 alCerrar;
    private final Function3 contenido;

    public Capa(int clave, String foco, Function0 alCerrar, Function3 contenido) {
        this.clave = clave;
        this.foco = foco;
        this.alCerrar = alCerrar;
        this.contenido = contenido;
    }

    public final boolean getAbierta() {
        return abierta;
    }

    public final Function0 getAlCerrar() {
        return alCerrar;
    }

    public final int getClave() {
        return clave;
    }

    public final Function3 getContenido() {
        return contenido;
    }

    public final String getFoco() {
        return foco;
    }

    public final boolean getLlegada() {
        return llegada;
    }

    public final Offset getOrigen__m7T9_E() {
        return origen;
    }

    public final GrupoUi getRaiz() {
        return raiz;
    }

    public final void setAbierta(boolean abierta) {
        this.abierta = abierta;
    }

    public final void setLlegada(boolean llegada) {
        this.llegada = llegada;
    }

    public final void setOrigen__kEHs6E(Offset origen) {
        this.origen = origen;
    }

    /**
     * The root may be replaced at any time, and nothing here checks it against the other fields.
     */
    public final void setRaiz(GrupoUi raiz) {
        this.raiz = raiz;
    }
}
