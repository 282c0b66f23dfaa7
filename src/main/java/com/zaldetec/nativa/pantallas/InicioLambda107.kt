/*
 * Lets one class stand for eighteen different callbacks over the captured app. For classId 0
 * through 16, the two arguments are a Composer and an Int, forwarded after app to one of seventeen
 * functions spread over InicioKt, the Ajustes files and EstrenosKt. Any other classId reads the
 * same two arguments as Strings and calls ViaPorTele instead.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

// Dispatches to the lambda body selected by classId.
public final class InicioLambda107(val classId: Int, val app: App) : Function2<Any?, Any?, Any?> {
    override fun invoke(primero: Any?, segundo: Any?): Any? {
        // Each branch casts only its own arguments, so a caller must match the shape of the
        // classId it built: Composer and Int up to 16, and two Strings otherwise, or the cast
        // throws.
        return when (classId) {
            0 -> InicioKt.`$r8$lambda$UpfXGqB_Pp3Z6gmgDKGFnB0ohDM`(app, primero as Composer, segundo as Int)
            1 -> AjustesCatalogosKt.`$r8$lambda$VyBJZxqNZ4KxptVq0_AfQfrSbqo`(app, primero as Composer, segundo as Int)
            2 -> AjustesCatalogosKt.`$r8$lambda$5cGWp35AcXX1bAd35D2P7xwU2ik`(app, primero as Composer, segundo as Int)
            3 -> AjustesEstrenosKt.`$r8$lambda$8SpkjRl2Llgm19y_WKPIqlP7Slk`(app, primero as Composer, segundo as Int)
            4 -> AjustesEstrenosKt.`$r8$lambda$6l1Z9OkUzrQ09yAULGfPkF6_R_o`(app, primero as Composer, segundo as Int)
            5 -> AjustesEstrenosKt.`$r8$lambda$0yGeyxJwqDu3BGO2vHVwqkolGkg`(app, primero as Composer, segundo as Int)
            6 -> AjustesKt.`$r8$lambda$mWCgfzX7Loz4HdFn6BKGMQ3rRCc`(app, primero as Composer, segundo as Int)
            7 -> AjustesKt.`$r8$lambda$ARMBjwjNnwFRqLGDhTYYITqQxWY`(app, primero as Composer, segundo as Int)
            8 -> AjustesKt.`$r8$lambda$SAjQURQ_f30Iqr0pcXgkPSYMcus`(app, primero as Composer, segundo as Int)
            9 -> AjustesKt.`$r8$lambda$EM77N3FzX9vW6RgPx49j1Kazr7c`(app, primero as Composer, segundo as Int)
            10 -> AjustesKt.`$r8$lambda$DOrWHR8Wygz1xK6BSb1ILZf60dM`(app, primero as Composer, segundo as Int)
            11 -> AjustesKt.`$r8$lambda$98m9sFKio4Q1bLTgueCfANaEweE`(app, primero as Composer, segundo as Int)
            12 -> AjustesKt.`$r8$lambda$CQwRSL4aBxs3oWFSYj6hRxM59pY`(app, primero as Composer, segundo as Int)
            13 -> AjustesTelegramKt.`$r8$lambda$CbDPazpZOvn6r2221UUtu37OWsM`(app, primero as Composer, segundo as Int)
            14 -> AjustesTelegramKt.`$r8$lambda$sV30uYnsZwxXMJYewOZ3Jve1Mfc`(app, primero as Composer, segundo as Int)
            15 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$fTD0d6N0rInylFhIqsfKjb_tFJE`(app, primero as Composer, segundo as Int)
            16 -> EstrenosKt.`$r8$lambda$B2oxAE2Wph_32_z1W7WJ2hnYXqc`(app, primero as Composer, segundo as Int)
            else -> {
                val texto = primero as String
                val otroTexto = segundo as String
                ViaPorTele.`$r8$lambda$QjWryhThO4beOPZYB_oTl0o0MOU`(app, texto, otroTexto)
            }
        }
    }
}
