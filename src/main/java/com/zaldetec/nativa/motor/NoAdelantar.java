/*
 * IOException that carries only a message.
 */
package com.zaldetec.nativa.motor;

import java.io.IOException;

public final class NoAdelantar extends IOException {

    public NoAdelantar(String message) {
        super(message);
    }
}
