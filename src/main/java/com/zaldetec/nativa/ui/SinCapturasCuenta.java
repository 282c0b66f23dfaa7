package com.zaldetec.nativa.ui;

import android.view.Window;
import android.view.WindowManager;

/** Cuenta cuántas partes piden bloquear las capturas; mientras quede
 *  alguna, la ventana lleva FLAG_SECURE. */
final class SinCapturasCuenta {
    private static int count;
    public static final SinCapturasCuenta INSTANCE = new SinCapturasCuenta();

    private SinCapturasCuenta() {}

    public static void poner(Window window, int delta) {
        // Clamped at zero, so an extra release cannot drive the count negative and swallow a later
        // request.
        count = Math.max(0, count + delta);
        if (count > 0) {
            if (window != null) {
                try {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Exception e) {
                    // Sin ventana utilizable no se hace nada.
                }
            }
        } else {
            // The flag is cleared only when no request remains. A null window still updates the
            // count.
            try {
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            } catch (Exception e) {
                // Sin ventana utilizable no se hace nada.
            }
        }
    }
}
