/*
 * Composable content with three untyped slots plus the app. Each constructor fills the slots with
 * different types and fixes kind from 0 to 2. invoke casts the slots back to the types that kind
 * implies and takes a ColumnScope, a RowScope or a Capa as its receiver.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

/** Composable content that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda13 private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val app: App,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Stores otherText in first and text in second, the reverse of the parameter order. The kind 2
     * branch passes second before first, so the body gets (text, otherText) in the constructor's
     * order. Example: constructor("a", "b") stores first="b", second="a", and the body gets "a",
     * then "b".
     */
    constructor(app: App, text: String, otherText: String, callback: Function1<*, *>) :
            this(2, otherText, text, callback, app)

    /**
     * Kind 1 holds the callback and two states. Its body receives a RowScope.
     */
    constructor(app: App, callback: Function1<*, *>, state: MutableState<Any?>, otherState: MutableState<Any?>) :
            this(1, callback, state, otherState, app)

    /**
     * Kind 0 holds a two-argument content function, a text and an action. Its body receives a
     * ColumnScope.
     */
    constructor(content: Function2<*, *, *>, text: String, action: Function0<*>, app: App) :
            this(0, content, text, action, app)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            0 -> `$r8$lambda$cMAxM_1_QOR_uD_k8EKL_a_52LU`(first as Function2<*, *, *>, second as String, third as Function0<*>, app, p1 as ColumnScope, p2 as Composer, p3 as Int)
            1 -> `$r8$lambda$z7IjQUELtoU_tgPfF8UnR_0IlVE`(app, first as Function1<*, *>, second as MutableState<Any?>, third as MutableState<Any?>, p1 as RowScope, p2 as Composer, p3 as Int)
            else -> `$r8$lambda$GEeq6mNeDJfLwPCCEk1b16eu3AY`(second as String, first as String, app, third as Function1<*, *>, p1 as Capa, p2 as Composer, p3 as Int)
        }
    }
}
