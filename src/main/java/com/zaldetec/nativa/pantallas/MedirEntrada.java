/*
 * Logs elapsed times for a sequence of steps. empezar marks the start, paso logs the time since
 * the start and since the previous paso, and apuntar logs only the time since the start. Nothing
 * is logged before empezar or once 30 s have passed since it, and uptimeMillis keeps the clock
 * monotonic.
 */
package com.zaldetec.nativa.pantallas;

import android.os.SystemClock;

import com.zaldetec.nativa.datos.Log;

public final class MedirEntrada {
    private static volatile long desde;
    public static final int $stable = 8;

    public static final MedirEntrada INSTANCE = new MedirEntrada();
    private static volatile long ultimo;

    private MedirEntrada() {
    }

    private static long ahora() {
        return SystemClock.uptimeMillis();
    }

    public static void apuntar(String texto) {
        if (midiendo()) {
            Log.INSTANCE.i("PlayerStream", "MEDIDA +" + (ahora() - desde) + " ms: " + texto);
        }
    }

    public static void empezar() {
        long ahora = ahora();
        ultimo = ahora;
        desde = ahora;
    }

    public static boolean midiendo() {
        // desde stays 0 until empezar runs, so calls made earlier log nothing. For example, with
        // empezar at 1000 and paso at 31500, the 30500 ms elapsed is not below 30000, so paso logs
        // nothing.
        return desde > 0 && ahora() - desde < 30000;
    }

    public static void paso(String texto) {
        if (midiendo()) {
            long ahora = ahora();
            Log.INSTANCE.i("PlayerStream", "MEDIDA +" + (ahora - desde) + " ms: " + texto + " (" + (ahora - ultimo) + " ms)");
            // Only paso advances ultimo, so apuntar does not reset the step-to-step interval.
            ultimo = ahora;
        }
    }
}
