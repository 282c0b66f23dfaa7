/*
 * A one-argument callback around a single captured value. For 0 it is an int state updated from a
 * nullable Int, for 1 a tap action given an Offset, and for any other id a State used to handle a
 * key event.
 */
package com.zaldetec.nativa.reproductor

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

class PantallaReproductorLambda30(
    val classId: Int,
    val captured: Any,
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (classId) {
        0 -> updateIndex(captured as MutableIntState, argument as Int?)
        1 -> ListaTapHandler.onTap(captured as Function0<*>, argument as Offset)
        else -> handleKeyEvent(captured as State<*>, argument as KeyEvent)
    }
}
