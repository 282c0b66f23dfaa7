/*
 * Dispatches a two-argument callback on a stored selector and one captured value. Selectors 0 to 3
 * and 6 read the arguments as a String and a Boolean, while 4, 5 and 7 read them as a Composer and
 * an Int. Any other selector reads them as a pointer change and a Float applied to a float
 * reference.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.input.pointer.PointerInputChange
import com.zaldetec.nativa.ui.App
import kotlin.jvm.internal.Ref

/**
 * Unlike the sibling classes, the selector comes first here. f$0 is untyped because the last
 * branch stores a Ref.FloatRef rather than an App.
 */
class AjustesTvExternalSyntheticLambda39(@JvmField val `$r8$classId`: Int, @JvmField val `f$0`: Any?) : Function2<Any?, Any?, Any?> {

   override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> {
               AjustesTvKt.`$r8$lambda$FCn0jdW2RjrSFxldZK94ugj2jyg`(this.`f$0` as App, p1 as String, p2 as Boolean)
            }

            1 -> {
               AjustesTvKt.`$r8$lambda$LcY68uAg6_FBv2sYpHBNZFT5tok`(this.`f$0` as App, p1 as String, p2 as Boolean)
            }

            2 -> {
               AjustesTvKt.`$r8$lambda$4vz6ByW4EuHRfNlekDdeY_FND2E`(this.`f$0` as App, p1 as String, p2 as Boolean)
            }

            3 -> {
               AjustesTvKt.`$r8$lambda$F_UvwAY4bHJAQEDCDoJu6_Kwr_M`(this.`f$0` as App, p1 as String, p2 as Boolean)
            }

            // Branches 4 and 5 also take two arguments but expect a Composer and an Int, so the
            // caller's argument types decide which selectors are valid.
            4 -> {
               AjustesTvKt.`$r8$lambda$ABbmsZwGmX3CUU4rPeaq_Nah7GI`(this.`f$0` as App, p1 as Composer, p2 as Int)
            }

            5 -> {
               AjustesTvKt.`$r8$lambda$66b_vPkDR3XICJur7itJW8bVelk`(this.`f$0` as App, p1 as Composer, p2 as Int)
            }

            6 -> {
               AjustesTvKt.`$r8$lambda$6XMQ1GfdKnmOAT0mcGIJ_W4hJb0`(this.`f$0` as App, p1 as String, p2 as Boolean)
            }

            7 -> {
               MisListasUiKt.`$r8$lambda$XoZn9_inG5XS9AFzpTVmxsrQhiM`(this.`f$0` as App, p1 as Composer, p2 as Int)
            }

            else -> {
               // Reached for any selector above 7. In that case f$0 must hold a Ref.FloatRef
               // rather than an App, or the cast throws.
               `ReproductorTvKt$PantallaDirecto$12$1`.`$r8$lambda$sWy796WsAuQxe02yMgVLct97M7I`(this.`f$0` as Ref.FloatRef, p1 as PointerInputChange, p2 as Float)
            }
        }
    }
}
