/*
 * IOException with a fixed message and no arguments, so every instance reads the same.
 */
package com.zaldetec.nativa.motor;

import java.io.IOException;

public final class SinFuentes extends IOException {

    public SinFuentes() {
        super("Este torrent no tiene fuentes ahora mismo.");
    }
}
