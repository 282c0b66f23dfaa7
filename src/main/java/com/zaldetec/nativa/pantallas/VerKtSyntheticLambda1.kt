/*
 * Bundles seventeen different no-argument bodies behind one Function0. A constructor stores four
 * captured values and an id, and invoke, called with nothing, casts those values according to the
 * id, hands them to the chosen body and returns its result. Because every input comes from the
 * fields, all a body needs has to be captured at construction. Four of the constructors put the
 * App in f$0 and place the other values around it, and two of them fix the id themselves. An id
 * paired with the wrong layout fails with a ClassCastException only when invoke runs.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Avance
import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

import kotlin.jvm.internal.Ref.BooleanRef

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class `VerKt$$ExternalSyntheticLambda1` : Function0<Any?> {
    /**
     * Written once per instance: ids 0 to 15 each have their own branch, and any other value runs
     * the last body.
     */
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$2`: Any?
    @JvmField
    val `f$0`: Any?
    @JvmField
    val `f$1`: Any?
    @JvmField
    val `f$3`: Any?

    constructor(queVer: QueVer, app: App, firstText: String, secondText: String) {
        // Fixed to 14 because branch 14 reads the QueVer from f$2, the App from f$0 and the two
        // texts from f$1 and then f$3, which is the layout written below.
        `$r8$classId` = 14
        `f$2` = queVer
        `f$0` = app
        `f$1` = firstText
        `f$3` = secondText
    }

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(): Any? {
        // Argument order in each branch follows the body's parameters, not the field numbering.
        // Branch 1, for example, passes f$1, f$2 and f$3, then the App from f$0.
        return when (`$r8$classId`) {
            0 -> `$r8$lambda$UZW_K0aUO2zqj2JyuyRYsOfLCfs`(
                `f$3` as Enlace,
                `f$0` as App,
                `f$1` as Local,
                `f$2` as QueVer
            )
            1 -> `$r8$lambda$BPdRV8mmNt9OWBx1Tgb9nBm3NTM`(
                `f$1` as Tira,
                `f$2` as Hallado,
                `f$3` as List<*>,
                `f$0` as App
            )
            // BooleanRef in branches 2 and 8 is a mutable box. The body and the code that created
            // this instance therefore work on the same flag object rather than a copy of its
            // value.
            2 -> `EnTele$enviar$1`.`$r8$lambda$a9atqHyf_ORnVFMuTDAJiGqxkt8`(
                `f$1` as BooleanRef,
                `f$0` as App,
                `f$2` as String,
                `f$3` as Function0<*>
            )
            3 -> `$r8$lambda$ji3FRbadjkacR8AQG0ZpVMO3ke4`(
                `f$0` as Function1<*, *>,
                `f$1` as FiltrosExplorar,
                `f$2` as EstadoExplorar,
                `f$3` as Function0<*>
            )
            4 -> `$r8$lambda$XuKZtUK52z5JYXuCnepr9AkkVcc`(
                `f$0` as Medidas,
                `f$1` as EstadoExplorar,
                `f$2` as CoroutineScope,
                `f$3` as MutableState<*>
            )
            5 -> `$r8$lambda$PVj17F4_6a_PDpjzZAd0F4xysvI`(
                `f$0` as App,
                `f$1` as Copia,
                `f$2` as Context,
                `f$3` as String
            )
            6 -> `$r8$lambda$TqcbFEz_ZBtAoIhpHZQu1YLF7lA`(
                `f$1` as Context,
                `f$2` as Addons,
                `f$3` as AddonPuesto,
                `f$0` as App
            )
            7 -> `$r8$lambda$rz7gfHPPQCHZN45vT1QjoGzVYj0`(
                `f$0` as App,
                `f$1` as Avance,
                `f$2` as String,
                `f$3` as Progreso
            )
            8 -> `$r8$lambda$Ngvq_Jwyhl1NFxVX8mybhJsBG0Y`(
                `f$0` as App,
                `f$1` as MutableState<*>,
                `f$2` as Traslado,
                `f$3` as BooleanRef
            )
            9 -> `$r8$lambda$O0x5Hc8rMHPwKZMvLXdznB_ijcs`(
                `f$0` as App,
                `f$1` as String,
                `f$2` as String,
                `f$3` as Function0<*>
            )
            // The two ClavePendiente values stay apart in f$0 and f$1. Swapping them at
            // construction would swap them in the body without any cast failing.
            10 -> `$r8$lambda$ZP5ZzFvLUguxB18KqMbxXAC_BAE`(
                `f$0` as ClavePendiente,
                `f$1` as ClavePendiente,
                `f$2` as String,
                `f$3` as MutableState<*>
            )
            11 -> `$r8$lambda$mvxsl4fIJpvITPvLn23EiOx6OFE`(
                `f$1` as JSONObject,
                `f$2` as Context,
                `f$3` as String,
                `f$0` as App
            )
            12 -> `$r8$lambda$ZSFZOHzIZ8U0IkzWDjsPxVdPAQc`(
                `f$1` as ConfCatalogos,
                `f$2` as Compartir.Leida,
                `f$0` as App,
                `f$3` as Function1<*, *>
            )
            13 -> `$r8$lambda$7N6echEcJkOBjvjuAYWzTfL3nnI`(
                `f$1` as MutableState<*>,
                `f$2` as TrailerFondo,
                `f$0` as App,
                `f$3` as Obra
            )
            14 -> `$r8$lambda$tMzN6ACJuMp7mFRv8qbovVaXgAc`(
                `f$2` as QueVer,
                `f$0` as App,
                `f$1` as String,
                `f$3` as String
            )
            15 -> `$r8$lambda$_8TGIKl5uINpp5BVMZBu_MKX4Aw`(
                `f$0` as App,
                `f$1` as Perfil,
                `f$2` as Function1<*, *>,
                `f$3` as MutableState<*>
            )
            else -> `$r8$lambda$sOG3AYhPxXp9IzvAY9NcPFwsoaU`(
                `f$0` as App,
                `f$1` as Function0<*>,
                `f$2` as String,
                `f$3` as List<*>
            )
        }
    }

    /**
     * Worked case for id 6: passing a Context, an Addons, an App, an AddonPuesto and 6 stores the
     * Context in f$1, the Addons in f$2, the App in f$0 and the AddonPuesto in f$3. Branch 6 then
     * passes them as (Context, Addons, AddonPuesto, App).
     */
    constructor(first: Any?, second: Any?, app: App, third: Any?, classId: Int) {
        `$r8$classId` = classId
        `f$1` = first
        `f$2` = second
        `f$0` = app
        `f$3` = third
    }

    /**
     * Same layout as the previous constructor except that the App is the fourth argument; both
     * leave the App in f$0.
     */
    constructor(first: Any?, second: Any?, third: Any?, app: App, classId: Int) {
        `$r8$classId` = classId
        `f$1` = first
        `f$2` = second
        `f$3` = third
        `f$0` = app
    }

    /**
     * Plain positional layout. It suits branches such as 3, 4 and 10, which read f$0 to f$3 as
     * their first to fourth parameters.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, classId: Int) {
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
        `f$2` = third
        `f$3` = fourth
    }

    /**
     * Fixed to id 2, whose body is on EnTele$enviar$1 and takes the flag, the App, the text and
     * the callback in this order.
     */
    constructor(flag: BooleanRef, app: App, text: String, callback: Function0<*>) {
        `$r8$classId` = 2
        `f$1` = flag
        `f$0` = app
        `f$2` = text
        `f$3` = callback
    }
}
