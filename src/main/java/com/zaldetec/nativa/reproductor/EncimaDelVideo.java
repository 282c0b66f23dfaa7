package com.zaldetec.nativa.reproductor;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Global holder for a count backed by Compose state, so readers of getAbiertas recompose when it
 * changes. It also holds a `cerrar` callback that does nothing until set.
 */
public final class EncimaDelVideo {
    @org.jetbrains.annotations.NotNull
    public static final com.zaldetec.nativa.reproductor.EncimaDelVideo INSTANCE = new EncimaDelVideo();
    private static final MutableIntState abiertasEstado = new ParcelableSnapshotMutableIntState(0);
    @org.jetbrains.annotations.NotNull
    private static Function0<Unit> cerrar = () -> Unit.INSTANCE;
    public static final int $stable = 8;
    
    private EncimaDelVideo() {
        super();
    }
    
    public final int getAbiertas() {
        return abiertasEstado.getIntValue();
    }
    
    /**
     * No range check; any int is stored.
     */
    public final void setAbiertas(int abiertas) {
        abiertasEstado.setIntValue(abiertas);
    }
    
    @org.jetbrains.annotations.NotNull
    public final Function0<Unit> getCerrar() {
        return cerrar;
    }
    
    public final void setCerrar(@org.jetbrains.annotations.NotNull
    Function0<Unit> cerrar) {
        EncimaDelVideo.cerrar = cerrar;
    }
}
