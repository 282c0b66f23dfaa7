/*
 * Four directions for moving around the screen. Each one can return its opposite and say whether
 * it is vertical. getEntries returns a list built once from values() when the class loads.
 */
package com.zaldetec.nativa.nav;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntriesKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;

public enum Dir {
    ARRIBA, ABAJO, IZQUIERDA, DERECHA;

    /** la dirección contraria */
    @NonNull
    public final Dir getContraria() {
        switch (this) {
            case ARRIBA:
                return ABAJO;
            case ABAJO:
                return ARRIBA;
            case IZQUIERDA:
                return DERECHA;
            case DERECHA:
                return IZQUIERDA;
            default:
                // All four constants are handled above, so this branch only exists to end the
                // switch; reaching it would throw NoWhenBranchMatchedException.
                throw new NoWhenBranchMatchedException();
        }
    }

    /** arriba o abajo */
    public final boolean getVertical() {
        return this == ARRIBA || this == ABAJO;
    }

    public static final EnumEntries getEntries() {
        return entradas;
    }

    /**
     * The enum constants are created before this static field, so values() already holds all four
     * when the list is built.
     */
    private static final EnumEntries entradas = EnumEntriesKt.enumEntries(values());
}
