package com.zaldetec.nativa.motor;

import coil3.util.LifecyclesKt;

import kotlin.enums.EnumEntries;

public enum ViaTorrent {
    DEBRID,
    PROPIO,
    NINGUNA;

    /**
     * The entries keep the declared order: DEBRID, PROPIO, NINGUNA.
     */
    private static final EnumEntries $ENTRIES = LifecyclesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
