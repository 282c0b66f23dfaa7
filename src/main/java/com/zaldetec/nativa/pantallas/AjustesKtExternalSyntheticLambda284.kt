/*
 * Maps an integer classId to one of thirty composable content functions that capture nothing, so
 * one class serves every constant block of settings content. invoke casts its two arguments to the
 * Composer and the Int that Compose passes to content lambdas. It then forwards both untouched to
 * the chosen function and returns that function's result.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Composable content without captures; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda284(val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        // The casts happen before dispatch, so wrong argument types throw whatever the classId is.
        val composer = o as Composer
        val intValue = o1 as Int
        // Each id from 0 to 28 selects one target by value, so changing an id's mapping changes
        // which content appears wherever that id is used.
        return when (i) {
            // Id 0 goes to ajustesStaticContent rather than to the ComposableSingletons object;
            // ids 1 to 28 call the content function with the matching two-digit suffix, so 7 runs
            // content07.
            0 -> ajustesStaticContent(composer, intValue)
            1 -> `ComposableSingletons$AjustesKt`.content01(composer, intValue)
            2 -> `ComposableSingletons$AjustesKt`.content02(composer, intValue)
            3 -> `ComposableSingletons$AjustesKt`.content03(composer, intValue)
            4 -> `ComposableSingletons$AjustesKt`.content04(composer, intValue)
            5 -> `ComposableSingletons$AjustesKt`.content05(composer, intValue)
            6 -> `ComposableSingletons$AjustesKt`.content06(composer, intValue)
            7 -> `ComposableSingletons$AjustesKt`.content07(composer, intValue)
            8 -> `ComposableSingletons$AjustesKt`.content08(composer, intValue)
            9 -> `ComposableSingletons$AjustesKt`.content09(composer, intValue)
            10 -> `ComposableSingletons$AjustesKt`.content10(composer, intValue)
            11 -> `ComposableSingletons$AjustesKt`.content11(composer, intValue)
            12 -> `ComposableSingletons$AjustesKt`.content12(composer, intValue)
            13 -> `ComposableSingletons$AjustesKt`.content13(composer, intValue)
            14 -> `ComposableSingletons$AjustesKt`.content14(composer, intValue)
            15 -> `ComposableSingletons$AjustesKt`.content15(composer, intValue)
            16 -> `ComposableSingletons$AjustesKt`.content16(composer, intValue)
            17 -> `ComposableSingletons$AjustesKt`.content17(composer, intValue)
            18 -> `ComposableSingletons$AjustesKt`.content18(composer, intValue)
            19 -> `ComposableSingletons$AjustesKt`.content19(composer, intValue)
            20 -> `ComposableSingletons$AjustesKt`.content20(composer, intValue)
            21 -> `ComposableSingletons$AjustesKt`.content21(composer, intValue)
            22 -> `ComposableSingletons$AjustesKt`.content22(composer, intValue)
            23 -> `ComposableSingletons$AjustesKt`.content23(composer, intValue)
            24 -> `ComposableSingletons$AjustesKt`.content24(composer, intValue)
            25 -> `ComposableSingletons$AjustesKt`.content25(composer, intValue)
            26 -> `ComposableSingletons$AjustesKt`.content26(composer, intValue)
            27 -> `ComposableSingletons$AjustesKt`.content27(composer, intValue)
            // Any id outside 0 to 28, such as 29, 30 or -1, falls through to content29.
            28 -> `ComposableSingletons$AjustesKt`.content28(composer, intValue)
            else -> `ComposableSingletons$AjustesKt`.content29(composer, intValue)
        }
    }
}
