package com.zaldetec.nativa.telegram;

import org.jetbrains.annotations.NotNull;

/**
 * Textos que se le muestran al usuario mientras espera al bot.
 */
public final class ReglasEsperaBot {
    public static final int $stable = 0;

   public static final ReglasEsperaBot INSTANCE = new ReglasEsperaBot();
   @NotNull
   public static final String PREPARANDO = "El bot lo está preparando; puede tardar unos minutos…";
   @NotNull
   public static final String PIDIENDO = "Pidiéndoselo al bot…";
   public static final long CADA_MS = 3000L;
   public static final int PRIMERO_S = 15;

   private ReglasEsperaBot() {
   }

   /** Texto según los segundos que lleva esperando. */
   @NotNull
   public final String texto(int segundos) {
      // Switches at 15 seconds, the same value as PRIMERO_S: at 14 it returns PIDIENDO, and from
      // 15 on it returns PREPARANDO.
      return segundos < 15 ? "Pidiéndoselo al bot…" : "El bot lo está preparando; puede tardar unos minutos…";
   }
}
