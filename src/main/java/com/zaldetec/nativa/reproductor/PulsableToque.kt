/*
 * Pointer handler that, on each tap, sets toque.si to true and then calls the current action, so
 * the flag is already set when the action runs.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PulsableToque(private val toque: Toque, private val f: State<() -> Unit>) : PointerInputEventHandler {

        override suspend fun PointerInputScope.invoke() {
            detectTapGestures(onTap = {
                toque.si = true
                f.value.invoke()
            })
        }
    }
