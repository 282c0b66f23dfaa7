/*
 * Holds one shared composable that draws the "Conectar Telegram" text button with the send icon.
 * The click handler is remembered, so recompositions pass the same instance.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.SizeKt

internal object ComposableSingletonsAjustesTelegram {

    // Botón "Conectar Telegram"; su acción no hace nada.
    internal var botonConectar: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-845198157, { composer: Composer, i: Int ->
            val z = (i and 3) != 2
            val impl = composer as ComposerImpl
            if (impl.shouldExecute(i and 1, z)) {
                val send = SizeKt.getSend()
                var rememberedValue = impl.rememberedValue()
                // The empty handler is created only on first composition, while the slot still
                // holds Composer.Empty. After that it is reused.
                if (rememberedValue === Composer.Empty) {
                    rememberedValue = { }
                    impl.updateRememberedValue(rememberedValue)
                }
                AjustesKt.BotonTexto_T042LqI("Conectar Telegram", send, 0L, false, rememberedValue as Function0<*>, impl, 27654, 4)
            } else {
                impl.skipToGroupEnd()
            }
            Unit
        }, false)
}
