/*
 * Packages an elemento and a navegador into one-argument handlers for a disposable effect, a tap
 * or a long press, picked by classId. The two public constructors differ in that one fixes classId
 * to 0 and the other takes it from the caller. invoke casts its single argument to the type that
 * the chosen handler needs.
 */
package com.zaldetec.nativa.nav

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Offset

// classId selects which callback this instance runs.
internal class NavComposeElementoCallback private constructor(
    private val classId: Int,
    private val elemento: ElementoUi,
    private val navegador: Navegador,
) : Function1<Any?, Any?> {
    constructor(elemento: ElementoUi, navegador: Navegador) : this(
        0,
        elemento,
        navegador
    )

    constructor(navegador: Navegador, elemento: ElementoUi, classId: Int) : this(
        classId,
        elemento,
        navegador
    )

    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> elementoDisposableEffect(
                elemento,
                navegador,
                p1 as DisposableEffectScope
            )
            // Only 1 picks the tap handler. Any classId other than 0 or 1 reaches the long-press
            // branch, and both of these branches expect an Offset.
            1 -> onElementoTap(
                navegador,
                elemento,
                p1 as Offset
            )
            else -> onElementoLongPress(
                navegador,
                elemento,
                p1 as Offset
            )
        }
    }
}
