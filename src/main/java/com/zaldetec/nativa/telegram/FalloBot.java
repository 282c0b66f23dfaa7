/*
 * Checked exception that carries only a message, passed up to Exception.
 */
package com.zaldetec.nativa.telegram;

public final class FalloBot extends Exception {
    public static final int $stable = 8;
   public FalloBot(String mensaje) {
      super(mensaje);
   }
}
