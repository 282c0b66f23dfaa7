package com.zaldetec.nativa.pantallas;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

/**
 * Three process-wide maps built with mutableStateMapOf, so composables that read them recompose
 * when an entry changes. The getters hand out the live maps, so a write through one is seen by
 * every reader.
 */
final class EstadoSeg {

    public static final EstadoSeg INSTANCE = new EstadoSeg();

    private static final SnapshotStateMap codigo;

    private static final SnapshotStateMap dice;

    private static final SnapshotStateMap vez;

    static {
        SnapshotStateMap mutableStateMapOf;
        SnapshotStateMap mutableStateMapOf2;
        SnapshotStateMap mutableStateMapOf3;
        mutableStateMapOf = SnapshotStateKt.mutableStateMapOf();
        dice = mutableStateMapOf;
        mutableStateMapOf2 = SnapshotStateKt.mutableStateMapOf();
        codigo = mutableStateMapOf2;
        mutableStateMapOf3 = SnapshotStateKt.mutableStateMapOf();
        vez = mutableStateMapOf3;
    }

    private EstadoSeg() {
    }

    public final SnapshotStateMap getCodigo() {
        return codigo;
    }

    public final SnapshotStateMap getDice() {
        return dice;
    }

    public final SnapshotStateMap getVez() {
        return vez;
    }
}
