/*
 * A two-argument function with two different uses. Kind 0 is composable content that takes a
 * Composer and an Int. Kind 1 is a callback that takes a String and a Boolean. The holder and
 * extra slots change meaning with kind.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

import kotlin.jvm.internal.Ref

/** Two-argument callback that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda18 private constructor(
    val kind: Int,
    val holder: Any?,
    val app: App,
    val extra: Any?,
) : (Any?, Any?) -> Any? {
    /**
     * Kind 0 stores the list as holder and the FuenteTv as extra.
     */
    constructor(list: List<Any?>, app: App, tv: FuenteTv) : this(0, list, app, tv)
    /**
     * Kind 1 stores the ObjectRef as holder and the text as extra.
     */
    constructor(app: App, ref: Ref.ObjectRef<*>, text: String) : this(1, ref, app, text)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> `$r8$lambda$0Lt8rO8Dmo_9yDaAtNpvXKSwSVc`(holder as List<Any?>, app, extra as FuenteTv, p1 as Composer, p2 as Int)
        else -> `$r8$lambda$o_CYh34vT6BAOn1Xz8Due5JN1hk`(app, holder as Ref.ObjectRef<*>, extra as String, p1 as String, p2 as Boolean)
    }
}
