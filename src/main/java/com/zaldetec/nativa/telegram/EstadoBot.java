package com.zaldetec.nativa.telegram;

/**
 * Error que lleva consigo el estado en que quedó el bot.
 */
public final class EstadoBot extends Exception {
    public static final int $stable = 8;
   private final String estado;

   /**
    * estado is kept apart from the message and returned unchanged by getEstado.
    */
   public EstadoBot(String estado, String mensaje) {
      super(mensaje);
      this.estado = estado;
   }

   public final String getEstado() {
      return this.estado;
   }
}
