package com.zaldetec.nativa.reproductor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RepetibleGestureHandler(private val toque: Toque, private val fDelegate: State<() -> Unit>) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() {
		coroutineScope {
			return@coroutineScope awaitEachGesture {
				// The touch is consumed, so the screen under the button doesn't take it as a tap.
				awaitFirstDown().consume()
				toque.si = true
				// Fires once on press; reading value on each call picks up the latest lambda.
				fDelegate.value()
				// Keeps repeating the action while the pointer stays down
				val job = launch {
					// Repeats start after 450 ms, then every 150 ms: a 1 s hold calls at 0, 450,
					// 600, 750, 900 ms.
					delay(450)
					while (true) {
						fDelegate.value()
						delay(150)
					}
				}
				waitForUpOrCancellation(PointerEventPass.Main)?.consume()
				// Runs on release or cancellation alike, so repeats stop with the gesture.
				job.cancel()
			}
		}
	}
}
