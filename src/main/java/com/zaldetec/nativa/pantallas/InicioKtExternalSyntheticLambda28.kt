/*
 * Forwards a Composer and an Int, together with four captured values, to one of three InicioKt
 * functions chosen by an id. Ids other than 0 and 1 reach the last function.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import kotlin.jvm.internal.Ref

class `InicioKt$$ExternalSyntheticLambda28` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int

    @JvmField
    val `f$0`: ScrollState

    @JvmField
    val `f$1`: App

    @JvmField
    val `f$2`: HuecoCabecera

    /**
     * Ref.ObjectRef is a mutable holder, so every instance built with the same ref reads and
     * writes one shared element, as does any other code holding that ref.
     */
    @JvmField
    val `f$3`: Ref.ObjectRef<*>

    /**
     * This constructor always selects id 0.
     */
    constructor(scrollState: ScrollState, app: App, huecoCabecera: HuecoCabecera, objectRef: Ref.ObjectRef<*>) {
        `$r8$classId` = 0
        `f$0` = scrollState
        `f$1` = app
        `f$2` = huecoCabecera
        `f$3` = objectRef
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                // All three targets receive the captured values in the same order: ScrollState,
                // App, HuecoCabecera, ref.
                InicioKt.`$r8$lambda$J2wcZk9Y3yPfZPMMZzeJocJRe40`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
            1 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                InicioKt.`$r8$lambda$u_HmVNCEhQ0pEXbd4JBOhA_UYm8`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                InicioKt.`$r8$lambda$z2EfFlfRkB76Zz9KMHfNTScdDbQ`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
        }
    }

    /**
     * Takes the id explicitly and lists HuecoCabecera first, so its parameter order differs from
     * the other constructor even though it fills the same fields.
     */
    constructor(huecoCabecera: HuecoCabecera, scrollState: ScrollState, app: App, objectRef: Ref.ObjectRef<*>, i: Int) {
        `$r8$classId` = i
        `f$2` = huecoCabecera
        `f$0` = scrollState
        `f$1` = app
        `f$3` = objectRef
    }
}
