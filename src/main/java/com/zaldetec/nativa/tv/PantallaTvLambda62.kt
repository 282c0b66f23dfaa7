/*
 * Holds four captured values and a selector, and each call forwards them with the argument to one
 * function. Selectors 0 to 2 take an Int index and go to PantallaTvKt, PantallaTvPropia.mostrar
 * and EncimaDelDirectoKt. Every other selector takes a ProgramaGuia and goes to ReproductorTvKt.
 * The casts throw if the stored values do not match the chosen branch.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

/** Shared one-argument lambda; `$r8$classId` selects which body runs. */
class PantallaTvLambda62(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    @JvmField val `f$3`: Any?,
    @JvmField val `$r8$classId`: Int,
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (`$r8$classId`) {
            0 -> return PantallaTvKt.`$r8$lambda$KyZWR5gK7esPnIKDcFTG4aKMzHg`(
                `f$0` as App,
                `f$1` as LongArray,
                arg as Int,
                `f$2` as String,
                `f$3` as String,
            )
            // PantallaTvPropia.abrirPorNumero builds this with selector 1, its App and its three
            // states, so an index chosen in elegirPorNumero opens that channel here.
            1 -> return PantallaTvPropia.mostrar(
                `f$0` as App,
                `f$1` as State<*>,
                `f$2` as State<*>,
                `f$3` as State<*>,
                arg as Int,
            )
            2 -> return EncimaDelDirectoKt.`$r8$lambda$fvw_zafvKKYgrvawxIR7eQfnNhs`(
                `f$0` as App,
                `f$1` as LongArray,
                `f$2` as String,
                `f$3` as MutableState<*>,
                arg as Int,
            )
            else -> return ReproductorTvKt.`$r8$lambda$8oSPgLG9cxiyeYmCTMfp2X5bRAI`(
                `f$0` as CoroutineScope,
                `f$1` as MutableState<*>,
                `f$2` as MutableState<*>,
                `f$3` as DirectoAbierto,
                arg as ProgramaGuia,
            )
        }
    }
}
