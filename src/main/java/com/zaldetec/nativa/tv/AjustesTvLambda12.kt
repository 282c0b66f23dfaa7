/*
 * Composable content that captures a list, the app and a FuenteTv. The parameter order of the
 * constructor sets kind. Kind 0 expects a ColumnScope and kind 1 a RowScope, with the Composer and
 * Int passed through unchanged.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

/** Composable content that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda12 private constructor(
    val kind: Int,
    val list: List<Any?>,
    val app: App,
    val tv: FuenteTv,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * With the app first, kind is 1, so the RowScope body gets (app, tv, list).
     */
    constructor(app: App, tv: FuenteTv, list: List<Any?>) : this(1, list, app, tv)

    /**
     * With the list first, kind is 0, so the ColumnScope body gets (list, app, tv).
     */
    constructor(list: List<Any?>, app: App, tv: FuenteTv) : this(0, list, app, tv)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> `$r8$lambda$VEQn0nlJL9JHrRSjRhflQCNqrl0`(list, app, tv, p1 as ColumnScope, p2 as Composer, p3 as Int)
        else -> `$r8$lambda$VnQWDy6DeFeRI6499vXP6CkSTH4`(app, tv, list, p1 as RowScope, p2 as Composer, p3 as Int)
    }
}
