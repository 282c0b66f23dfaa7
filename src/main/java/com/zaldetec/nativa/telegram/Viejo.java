/*
 * Checked exception holding only a message, with nothing added beyond Exception.
 */
package com.zaldetec.nativa.telegram;

public final class Viejo extends Exception {
    public static final int $stable = 8;
   public Viejo(String mensaje) {
      super(mensaje);
   }
}
