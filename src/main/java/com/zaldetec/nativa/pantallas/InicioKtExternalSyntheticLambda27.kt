/*
 * Wraps one of three InicioKt callbacks, each of which receives the same captured HuecoCabecera
 * and ScrollState plus the LayoutCoordinates passed in. The callback is picked by the id given at
 * construction, and ids other than 0 and 1 all reach the third one.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.layout.LayoutCoordinates

class `InicioKt$$ExternalSyntheticLambda27`(huecoCabecera: HuecoCabecera, scrollState: ScrollState, i: Int) :
    Function1<Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = i

    @JvmField
    val `f$0`: HuecoCabecera = huecoCabecera

    @JvmField
    val `f$1`: ScrollState = scrollState

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                // Arguments go out as (HuecoCabecera, ScrollState, coordinates), the same order as
                // the constructor's first two parameters.
                val state = `f$1`
                val coordinates = o as LayoutCoordinates
                InicioKt.`$r8$lambda$3_Gl3kHDZlf4qz6CUhp2X6HYxZo`(`f$0`, state, coordinates)
            }
            1 -> {
                val state = `f$1`
                val coordinates = o as LayoutCoordinates
                InicioKt.`$r8$lambda$GANyocgGMKlMTdCpRHBHZvo_PHg`(`f$0`, state, coordinates)
            }
            else -> {
                val state = `f$1`
                val coordinates = o as LayoutCoordinates
                InicioKt.`$r8$lambda$5Qbj8haaiE9grrSJmjrvlcmGcj8`(`f$0`, state, coordinates)
            }
        }
    }
}
