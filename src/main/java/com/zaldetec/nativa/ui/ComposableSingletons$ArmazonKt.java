/*
 * Holds one shared composable lambda that draws a bold white "Volver" label at size 15 inside a
 * RowScope. It is built once in the static initializer and handed out through the getter, so every
 * caller gets the same instance.
 */
package com.zaldetec.nativa.ui;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$ArmazonKt {
    public static final ComposableSingletons$ArmazonKt INSTANCE = new ComposableSingletons$ArmazonKt();

    private static Function3 botonVolver;

    static {
        Function3<RowScope, Composer, Integer, Unit> contenido = ComposableSingletons$ArmazonKt::botonVolver;
        botonVolver = new ComposableLambdaImpl(1537986458, contenido, false);
    }

    /** Rótulo del botón "Volver". */
    private static Unit botonVolver(RowScope scope, Composer composer, int changed) {
        // When the composer reports that this group need not run, skipToGroupEnd keeps the earlier
        // output instead of drawing the text again.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            long blanco = Color.White;
            PiezasKt.Texto_xlqJBp4("Volver", 15.0F, blanco, FontWeight.Bold, null, 0, false, null, false, null, true,
                    false, false, 0, false, composer, 1576374, 6, 31664);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function3 getLambda$1537986458$app_release() {
        return botonVolver;
    }
}
