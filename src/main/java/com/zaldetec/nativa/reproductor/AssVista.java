/*
 * A transparent View that redraws ASS subtitles on every display frame. encender registers it with
 * Choreographer, and while andando is true each doFrame reposts itself. Each doFrame asks Ass to
 * paint the active track into an off-screen ARGB_8888 bitmap the size of the view, taking the time
 * from reloj and the size pair from tamano, then invalidates so onDraw copies the bitmap to the
 * canvas. The hay flag records whether the bitmap holds a painted frame, and parar ends the loop.
 */
package com.zaldetec.nativa.reproductor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Choreographer;
import android.view.View;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class AssVista extends View implements Choreographer.FrameCallback {

    private final Ass ass;
    /**
     * Invoked each frame; must return a Number, read as the long clock value passed to Ass.pintar.
     */
    private final Function0 reloj;
    /**
     * Must return a kotlin Pair of Numbers, passed to pintar as width and height; these may differ
     * from the view size.
     */
    private final Function0 tamano;
    private Bitmap hoja;
    private boolean hay;
    private boolean andando;

    public AssVista(Context context, Ass ass, Function0 reloj, Function0 tamano) {
        super(context);
        this.ass = ass;
        this.reloj = reloj;
        this.tamano = tamano;
        this.setFocusable(false);
        this.setWillNotDraw(false);
    }

    /**
     * The flag stops a second registration, which would make doFrame run twice per frame.
     */
    public final void encender() {
        if (!this.andando) {
            this.andando = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public final void parar() {
        this.andando = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void onDraw(Canvas lienzo) {
        if (this.hay) {
            Bitmap actual = this.hoja;
            if (actual != null) {
                lienzo.drawBitmap(actual, 0.0F, 0.0F, null);
            }
        }

    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Ends the loop without reposting when parar has run.
        if (!this.andando) {
            return;
        }

        Bitmap reutilizable = null;

        // Sin pista activa se borra lo pintado una sola vez
        if (this.ass.getActiva() == 0L) {
            // Erasing and invalidating only while hay is true means a run of frames with no active
            // track clears the view once, not every frame.
            if (this.hay) {
                this.hay = false;
                Bitmap actual = this.hoja;
                if (actual != null) {
                    actual.eraseColor(0);
                }

                this.invalidate();
            }

            Choreographer.getInstance().postFrameCallback(this);
            return;
        }

        int anchoVista = this.getWidth();
        int altoVista = this.getHeight();
        // Before layout the size is zero, so nothing is painted, but the callback is still
        // reposted below.
        if (anchoVista > 0 && altoVista > 0) {
            Bitmap actual = this.hoja;
            if (actual != null) {
                boolean mismoTamano;
                if (actual.getWidth() == anchoVista && actual.getHeight() == altoVista) {
                    mismoTamano = true;
                } else {
                    mismoTamano = false;
                }

                if (mismoTamano) {
                    reutilizable = actual;
                }
            }

            Bitmap hoja = reutilizable;
            // A new bitmap replaces the old one whenever the view size changes, for example from
            // 1920x1080 to 1080x1920.
            if (reutilizable == null) {
                reutilizable = Bitmap.createBitmap(anchoVista, altoVista, Bitmap.Config.ARGB_8888);
                hoja = reutilizable;
                this.hoja = reutilizable;
            }

            Pair medidas = (Pair) this.tamano.invoke();
            int ancho = ((Number) medidas.component1()).intValue();
            int alto = ((Number) medidas.component2()).intValue();
            // When pintar returns false, hay keeps its value and no redraw is requested.
            if (this.ass.pintar(((Number) this.reloj.invoke()).longValue(), hoja, ancho, alto)) {
                this.hay = true;
                this.invalidate();
            }
        }

        Choreographer.getInstance().postFrameCallback(this);
    }
}
