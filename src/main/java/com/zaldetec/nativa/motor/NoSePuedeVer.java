/*
 * Checked Exception, not an IOException, that carries only a message.
 */
package com.zaldetec.nativa.motor;

public final class NoSePuedeVer extends Exception {

    public NoSePuedeVer(String message) {
        super(message);
    }
}
