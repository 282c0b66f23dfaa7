/*
 * Composable content that takes a layout scope, the Composer and an Int. The two constructors
 * store the same four values and differ only in parameter order, and that order alone sets kind to
 * 0 or 1. Kind 0 treats its scope as a FlowRowScope, any other kind as a ColumnScope.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

/** Composable content that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda11 private constructor(
    val kind: Int,
    val tv: FuenteTv,
    val app: App,
    val text: String,
    val fuente: EstadoFuente,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * The order (tv, app, text, fuente) selects kind 0, the FlowRowScope body.
     */
    constructor(tv: FuenteTv, app: App, text: String, fuente: EstadoFuente) : this(0, tv, app, text, fuente)

    /**
     * The order (tv, text, fuente, app) selects kind 1, the ColumnScope body.
     */
    constructor(tv: FuenteTv, text: String, fuente: EstadoFuente, app: App) : this(1, tv, app, text, fuente)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> `$r8$lambda$7MGiKhiwSUB0e757lJivN2l426g`(tv, app, text, fuente, p1 as FlowRowScope, p2 as Composer, p3 as Int)
        else -> `$r8$lambda$3XWoMjUQHbA5ECAnMwbsRgvUUmk`(tv, text, fuente, app, p1 as ColumnScope, p2 as Composer, p3 as Int)
    }
}
