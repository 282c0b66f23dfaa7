/*
 * Wraps a native ASS subtitle renderer reached through FfmpegVideo: the constructor creates a
 * renderer handle, nuevaPista registers tracks, entero, evento and fuente feed them data, and
 * pintar draws the active track into a Bitmap. Every native call is guarded by a nonzero handle.
 * Track calls also need an id that nuevaPista returned, so any other id is ignored. The mutating
 * methods are synchronized on the instance, while activa and desfaseUs are volatile so readers
 * such as AssVista can poll them without the lock. soltar frees every track and then the renderer,
 * after which each call returns early.
 */
package com.zaldetec.nativa.reproductor;

import android.graphics.Bitmap;

import com.zaldetec.nativa.datos.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class Ass {

    /**
     * Zero means no native renderer: FfmpegVideo was unavailable, nAssNuevo threw, or soltar
     * already ran.
     */
    private long assHandle;
    private int fuentes;
    private final double escala;
    private volatile long desfaseUs;
    private volatile long activa;
    /**
     * Ids of tracks created through this instance; membership gates entero, evento and pintar, and
     * soltar releases each one.
     */
    private final ArrayList<Long> pistas;

    public Ass(double v) {
        this.escala = v;
        FfmpegVideo video = FfmpegVideo.INSTANCE;
        long handle = 0L;
        if (video.getDisponible()) {
            // Si la parte nativa falla, se sigue sin subtítulos ASS
            try {
                handle = video.nAssNuevo();
            } catch (Throwable e) {
                handle = 0L;
            }
        }

        this.assHandle = handle;
        this.pistas = new ArrayList<>();
    }

    public final boolean getDisponible() {
        long handle = this.assHandle;
        return handle != 0L;
    }

    public final synchronized long nuevaPista(byte[] archivo) {
        long handle = this.assHandle;
        if (handle == 0L) {
            return 0L;
        } else {
            // A zero id means native creation failed; it is returned but not recorded, so later
            // calls with it do nothing.
            long pista = FfmpegVideo.INSTANCE.nAssPista(handle, archivo);
            if (pista != 0L) {
                this.pistas.add(pista);
            }

            return pista;
        }
    }

    public final synchronized void entero(long pista, byte[] datos, int tamano, int filas) {
        if (this.assHandle != 0L) {
            ArrayList<Long> lista = this.pistas;
            Long clave = pista;
            if (lista.contains(clave)) {
                FfmpegVideo.INSTANCE.nAssDatos(pista, datos, tamano, filas);
            }
        }
    }

    public final synchronized void evento(long pista, byte[] fuente, int duracion, int longitud, long inicio, long fin) {
        if (this.assHandle != 0L) {
            ArrayList<Long> lista = this.pistas;
            Long clave = pista;
            if (lista.contains(clave)) {
                FfmpegVideo.INSTANCE.nAssEvento(pista, fuente, duracion, longitud, inicio, fin);
            }
        }
    }

    /**
     * Any id is stored here, but pintar draws only if the id is also in pistas.
     */
    public final void activar(long id) {
        this.activa = id;
    }

    /**
     * Clears only when the id is still the active one, so deactivating a track that was already
     * replaced leaves the new one active.
     */
    public final void desactivar(long id) {
        if (this.activa == id) {
            this.activa = 0L;
        }
    }

    public final void setDesfaseUs(long desfaseUs) {
        this.desfaseUs = desfaseUs;
    }

    public final long getActiva() {
        return this.activa;
    }

    public final long getDesfaseUs() {
        return this.desfaseUs;
    }

    public final synchronized void fuente(String nombre, byte[] datos) {
        if (this.assHandle == 0L) {
            return;
        }

        FfmpegVideo.INSTANCE.nAssFuente(this.assHandle, nombre, datos);
        // The counter grows for every font passed to native code; for example, a fourth font is
        // still loaded but not logged.
        int cuenta = this.fuentes + 1;
        this.fuentes = cuenta;
        // Solo se registran las primeras fuentes para no llenar el log
        if (cuenta <= 3) {
            Log.INSTANCE.i("PlayerStream", "REP ASS fuente del v\u00eddeo: " + nombre + " (" + datos.length / 1024 + " KB)");
        }

    }

    /**
     * Returns true only when the native call returns 1; a missing handle, no active track or an
     * unregistered id gives false without a native call.
     */
    public final synchronized boolean pintar(long reloj, Bitmap destino, int ancho, int alto) {
        long pista = this.activa;
        long handle = this.assHandle;
        return handle != 0L && pista != 0L && this.pistas.contains(pista) ? FfmpegVideo.INSTANCE.nAssPintar(this.assHandle, pista, reloj, destino, ancho, alto, this.escala) == 1 : false;
    }

    /**
     * A second call finds an empty list and a zero handle, so nothing is released twice.
     */
    public final synchronized void soltar() {
        this.activa = 0L;
        Iterator<Long> iterador = this.pistas.iterator();

        while (iterador.hasNext()) {
            long pista = iterador.next();
            FfmpegVideo.INSTANCE.nAssSoltarPista(pista);
        }

        this.pistas.clear();
        if (this.assHandle != 0L) {
            FfmpegVideo.INSTANCE.nAssSoltar(this.assHandle);
        }

        this.assHandle = 0L;
    }
}
