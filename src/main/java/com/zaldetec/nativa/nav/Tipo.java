/*
 * Three constants, FILA, COLUMNA and REJILLA; getEntries returns a list built once when the class
 * loads.
 */
package com.zaldetec.nativa.nav;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum Tipo {
    FILA, COLUMNA, REJILLA;

    public static final EnumEntries getEntries() {
        return entradas;
    }

    private static final EnumEntries entradas = EnumEntriesKt.enumEntries(values());
}
