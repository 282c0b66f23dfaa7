/*
 * Packs ten captured values into a two-argument function taking a Composer and an Int, with two
 * typed public constructors. One fixes kind 0 for a FichaKt call fed an App, three strings, a
 * JSONObject, a String and three states, the other kind 1 for a PerfilesKt call fed Medidas,
 * composable lambdas, three states and a ScrollState. The slots are untyped and shared, so invoke
 * casts each back to the type its constructor took, and only size is a Float for both kinds.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import org.json.JSONObject

/**
 * Private so kind can only come from the two public constructors, which keeps every slot's runtime
 * type in line with the casts in the matching branch of invoke.
 */
class FichaLambda23 private constructor(
    private val app: Any?,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val payload: Any?,
    private val size: Float,
    private val extra: Any?,
    private val firstState: Any?,
    private val secondState: Any?,
    private val thirdState: Any?,
    private val kind: Int,
) : Function2<Any?, Any?, Any?> {
    constructor(
        app: App,
        first: String,
        second: String,
        third: String,
        payload: JSONObject,
        size: Float,
        extra: String,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
    ) : this(
        app,
        first,
        second,
        third,
        payload,
        size,
        extra,
        firstState,
        secondState,
        thirdState,
        0,
    )

    /**
     * Parameter order differs from slot order here: third, given seventh, fills the third slot and
     * payload, given last, fills the payload slot, and invoke passes them back to PerfilesKt in
     * this same parameter order.
     */
    constructor(
        app: Medidas,
        first: ComposableLambdaImpl,
        second: ComposableLambdaImpl,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
        third: ComposableLambdaImpl,
        size: Float,
        extra: ScrollState,
        payload: ComposableLambdaImpl,
    ) : this(
        app,
        first,
        second,
        third,
        payload,
        size,
        extra,
        firstState,
        secondState,
        thirdState,
        1,
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val p1 = p1 as Composer
        val p2 = p2 as Int
        // kind 1, the only other value the public constructors set, reaches the PerfilesKt branch;
        // any other kind would too.
        return when (kind) {
            0 ->
                FichaKt.lambdaC1_HandlingLinkLauncher_AnclasFunciones(
                    app as App,
                    first as String,
                    second as String,
                    third as String,
                    payload as JSONObject,
                    size,
                    extra as String,
                    firstState as MutableState<*>,
                    secondState as MutableState<*>,
                    thirdState as MutableState<*>,
                    p1,
                    p2,
                )

            else ->
                PerfilesKt.lambdaCartelPerfiles_MIS_PERFILES(
                    app as Medidas,
                    first as ComposableLambdaImpl,
                    second as ComposableLambdaImpl,
                    firstState as MutableState<*>,
                    secondState as MutableState<*>,
                    thirdState as MutableState<*>,
                    third as ComposableLambdaImpl,
                    size,
                    extra as ScrollState,
                    payload as ComposableLambdaImpl,
                    p1,
                    p2,
                )
        }
    }
}
