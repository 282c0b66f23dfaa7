/*
 * Adapts Function3 to the static lambda in ComposableSingletons$PantallaReproductorKt by casting
 * its three arguments to ColumnScope, Composer and Integer.
 */
package com.zaldetec.nativa.reproductor;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

public final /* synthetic */ class ComposableSingletons$PantallaReproductorKt$$ExternalSyntheticLambda0 implements Function3 {
    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        return ComposableSingletons$PantallaReproductorKt.$r8$lambda$I2fht1ixgKCNu_Fy_AhtBrBJ7XY((ColumnScope) p0, (Composer) p1, (Integer) p2);
    }
}
