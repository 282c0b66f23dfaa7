/*
 * Builds a no-argument callback that holds a coroutine scope and a focus requester and, on invoke,
 * passes both to one of three ReproductorTvKt functions. Selectors 0 and 1 pick the first two, and
 * any other value falls to the third.
 */
package com.zaldetec.nativa.tv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class `ReproductorTvKt$$ExternalSyntheticLambda7`(scope: CoroutineScope, requester: FocusRequester, i: Int) : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: CoroutineScope = scope
    @JvmField val `f$1`: FocusRequester = requester

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$wAqM3FfRzOxDebxwjfwYbLjSPk4`(`f$0`, `f$1`)
            1 -> ReproductorTvKt.`$r8$lambda$bxOeYMqoyDFi4XBNErQ0LJT327g`(`f$0`, `f$1`)
            else -> ReproductorTvKt.`$r8$lambda$HTe95ej6FjhgYeC9oCL8O7Ch0LE`(`f$0`, `f$1`)
        }
    }
}
