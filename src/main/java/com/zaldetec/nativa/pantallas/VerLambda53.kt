/*
 * Wraps one captured value and a classId into a four-argument function whose arguments are a
 * BoxScope, a Boolean, a Composer and an Int; invoke forwards the capture plus all four arguments
 * to the body chosen by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.ExtraDeAddon
import com.zaldetec.nativa.ui.Medidas

// Lámbda de cuatro argumentos compartida: classId elige el cuerpo al que se despacha.
class VerLambda53(
    @JvmField val classId: Int,
    @JvmField val captured0: Any?,
) : (Any?, Any?, Any?, Any?) -> Any? {

    /**
     * Values 0 to 3 each have a branch, and any other value reaches the last one; fourth is
     * unboxed to Int, so a null there throws.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?, fourth: Any?): Any? =
        when (classId) {
            0 -> `$r8$lambda$zmdD0f_vv_pNoPBTEHHXpmaxYZM`(captured0 as ExtraDeAddon, first as BoxScope,
                second as Boolean, third as Composer, fourth as Int)
            1 -> `$r8$lambda$1UfVlWKwc_AuDik_3wC48HY07pg`(captured0 as Pestana, first as BoxScope, second as Boolean,
                third as Composer, fourth as Int)
            2 -> `$r8$lambda$APUfYQrkajtC7f7UAmP3Onte8SE`(captured0 as Medidas, first as BoxScope, second as Boolean,
                third as Composer, fourth as Int)
            3 -> `$r8$lambda$wHITFuyhdZqeVzj_kVvKvPKcSuQ`(captured0 as MutableState<*>, first as BoxScope,
                second as Boolean, third as Composer, fourth as Int)
            else -> `$r8$lambda$kbJPgJJWfEpOfn0yjorLfiSydtw`(captured0 as TrailerFondo, first as BoxScope,
                second as Boolean, third as Composer, fourth as Int)
        }
}
