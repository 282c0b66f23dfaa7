/*
 * Three choices, DEBRID, PROPIO and NINGUNA. getEntries returns them in declaration order from a
 * list built once from values().
 */
package com.zaldetec.nativa.motor;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ViaTorrent {
    DEBRID,
    PROPIO,
    NINGUNA;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
