/*
 * Routes one three-argument call to one of twenty-three screen functions, chosen by the integer
 * stored at construction, and always passes the captured App as the first argument. The first
 * argument is cast to the receiver that target expects (RowScope, FlowRowScope, ColumnScope, Capa,
 * String or Vista), the second to Composer and the third to Int, which is the shape Compose gives
 * a content lambda with a receiver. An instance never changes branch, so whoever builds it must
 * pair the id with the receiver type its caller will supply. A mismatch shows up only when invoke
 * runs, as a cast failure.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Vista

class `InicioKt$$ExternalSyntheticLambda26`(i: Int, app: App) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Selects the branch in invoke. Ids 0 to 21 each name one target, and every other value,
     * negative or larger, falls to the Vista branch.
     */
    @JvmField
    val `$r8$classId`: Int = i

    /**
     * Captured App, handed unchanged as the first argument to whichever target runs.
     */
    @JvmField
    val `f$0`: App = app

    /**
     * Returns whatever the chosen target returns. Example: an instance built with id 9 casts o to
     * Capa and forwards (App, capa, composer, int) to the AjustesTelegramKt target. The same
     * instance given a RowScope would throw a ClassCastException before any target runs.
     */
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        return when (`$r8$classId`) {
            // Ids 0, 7, 8, 10, 13, 14, 15, 17, 19 and 20 all expect a RowScope receiver; only the
            // target differs.
            0 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                InicioKt.`$r8$lambda$1z3l3suUIWXH5qfKDnA8HuzsEPw`(`f$0`, scope, composer, intValue)
            }
            // The only branch whose receiver is a FlowRowScope.
            1 -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesCatalogosKt.`$r8$lambda$Heca_RM5DA7z_WVwlaql6Rao_bQ`(`f$0`, scope, composer, intValue)
            }
            // Ids 2, 4, 5, 6, 9, 11 and 18 take a Capa as the first argument rather than a layout
            // scope.
            2 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$kfRUn_Mie1VTNCyXZvuIzMv_PuA`(`f$0`, capa, composer, intValue)
            }
            // Ids 3, 12 and 16 expect a ColumnScope.
            3 -> {
                val scope = o as ColumnScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$YQyK4H259_ScFpmppgtlifdPgAM`(`f$0`, scope, composer, intValue)
            }
            4 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$B_zrel2kSnzvBbFploxAnxzyBrI`(`f$0`, capa, composer, intValue)
            }
            5 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$eHfP_rNcgpDGaRm9SfnPKn4TYVM`(`f$0`, capa, composer, intValue)
            }
            6 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$frZc38B89oF2kxuEp4lgk3QnmPI`(`f$0`, capa, composer, intValue)
            }
            7 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$PfFf_bB_0j4zarzhK4ajs7oih7E`(`f$0`, scope, composer, intValue)
            }
            8 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesTelegramKt.`$r8$lambda$yhHFb_vKLcJbh03pfcUKqVGFfYg`(`f$0`, scope, composer, intValue)
            }
            9 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesTelegramKt.`$r8$lambda$oC1ZU2C_y3liZIq_DWF1HDQ3PNI`(`f$0`, capa, composer, intValue)
            }
            10 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                AvisosTorrentKt.`$r8$lambda$11zhD6sEAFnE9E_jq8toeRVVFzM`(`f$0`, scope, composer, intValue)
            }
            11 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AvisosTorrentKt.`$r8$lambda$TWNu_EPuIcyzS25YNngstR6L1YI`(`f$0`, capa, composer, intValue)
            }
            12 -> {
                val scope = o as ColumnScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                BienvenidaKt.`$r8$lambda$SJMGLhYKNGGV8t2fM6LuB2dcWS4`(`f$0`, scope, composer, intValue)
            }
            13 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                BuscarBibliotecaKt.`$r8$lambda$BVoXhEt8a_rU48_0M_GhdReyRHQ`(`f$0`, scope, composer, intValue)
            }
            14 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                ColeccionDentroKt.`$r8$lambda$ZwPHxVUM3LRzNkYf6SyNoVAiTlM`(`f$0`, scope, composer, intValue)
            }
            15 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                CompartirUiKt.`$r8$lambda$7O8gVLl4C3VnSSj9328U3xeUmkM`(`f$0`, scope, composer, intValue)
            }
            16 -> {
                val scope = o as ColumnScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                EstrenosKt.`$r8$lambda$TjrETUwZ2GisZVoOtD34Ia0JX9M`(`f$0`, scope, composer, intValue)
            }
            17 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                EstrenosKt.`$r8$lambda$A5azL9JhZHtVw_z79kHNuDc1_fs`(`f$0`, scope, composer, intValue)
            }
            18 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                EstrenosKt.`$r8$lambda$0uz9C3id_TU3e7FKrHNC9kEwaHA`(`f$0`, capa, composer, intValue)
            }
            19 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                InicioKt.`$r8$lambda$8vmXFytgMGNgP5VxBxTJ6RM0_k4`(`f$0`, scope, composer, intValue)
            }
            20 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                PrincipalKt.`$r8$lambda$HVHPMEm9g04BM9axwuB6WlbSASM`(`f$0`, scope, composer, intValue)
            }
            // Id 21 is the only branch that takes a plain String as its first argument.
            21 -> {
                val s = o as String
                val composer = o1 as Composer
                val intValue = o2 as Int
                PrincipalKt.`$r8$lambda$gUzGdkGLums4wrCZpu9V7Yo5Nuk`(`f$0`, s, composer, intValue)
            }
            else -> {
                // Catches every id outside 0 to 21. An out-of-range id is not rejected but treated
                // as a Vista call, so id 22 and id 40 both cast o to Vista and reach the same
                // PrincipalKt target.
                val vista = o as Vista
                val composer = o1 as Composer
                // The cast unboxes the argument, so a null here throws instead of defaulting to
                // zero.
                val intValue = o2 as Int
                PrincipalKt.`$r8$lambda$Rt0CKG0FBnBkg7_utEQjXNVKgd0`(`f$0`, vista, composer, intValue)
            }
        }
    }
}
