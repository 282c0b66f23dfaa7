/*
 * Three process-wide Compose snapshot state maps keyed by string, holding JSON objects, strings
 * and integers. Because they are snapshot state, Compose code that reads an entry recomposes when
 * that entry is written. The getters hand out the same shared maps, so any writer affects every
 * reader.
 */
package com.zaldetec.nativa.pantallas;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateMap;
import org.json.JSONObject;

final class EstadoSeg {

    public static final EstadoSeg INSTANCE = new EstadoSeg();

    public static final SnapshotStateMap<String, JSONObject> codigo;

    public static final SnapshotStateMap<String, String> dice;

    public static final SnapshotStateMap<String, Integer> vez;

    static {
        dice = SnapshotStateKt.mutableStateMapOf();
        codigo = SnapshotStateKt.mutableStateMapOf();
        vez = SnapshotStateKt.mutableStateMapOf();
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
