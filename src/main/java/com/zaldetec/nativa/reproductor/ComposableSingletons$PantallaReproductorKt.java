/*
 * Holds one composable lambda, with a ColumnScope receiver, that emits nothing. It is built once
 * in the static initializer and shared through getLambda$1881042478$app_release.
 */
package com.zaldetec.nativa.reproductor;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$PantallaReproductorKt {

   public static final ComposableSingletons$PantallaReproductorKt INSTANCE = new ComposableSingletons$PantallaReproductorKt();
   private static Function3 pantallaLambda;

   public static Unit $r8$lambda$I2fht1ixgKCNu_Fy_AhtBrBJ7XY(ColumnScope scope, Composer composer, int changed) {
      return lambda_1881042478$lambda$0(scope, composer, changed);
   }

   private static final Unit lambda_1881042478$lambda$0(ColumnScope scope, Composer composer, int changed) {
      scope.getClass();
      ComposerImpl impl = (ComposerImpl) composer;
      // Contenido vacío: solo salta el grupo cuando no hay que recomponer
      if (!impl.shouldExecute((changed & 17) != 16, changed & 1)) {
         impl.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   static {
      ComposableSingletons$PantallaReproductorKt$$ExternalSyntheticLambda0 lambda = new ComposableSingletons$PantallaReproductorKt$$ExternalSyntheticLambda0();
      pantallaLambda = new ComposableLambdaImpl(1881042478, false, lambda);
   }

   public final Function3 getLambda$1881042478$app_release() {
      return pantallaLambda;
   }
}
