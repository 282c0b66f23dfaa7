/*
 * Sets up drag handling for the guide. Each gesture start zeroes the shared one-element remainder
 * array, and every drag delta then goes to a GuiaTvDragLambda built from the same fields, so
 * vertical accumulation begins fresh with each gesture. Ending or cancelling a drag does nothing,
 * so the time and row position stay where the last delta put them.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GuiaTvDragHandler(
	private val resto: FloatArray,
	private val densidad: Float,
	private val atras: Long,
	private val delante: Long,
	private val span: Long,
	private val caben: Int,
	private val altoFila: Float,
	private val porSegA: State<Float>,
	private val idsA: State<LongArray>
) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() = detectDragGestures(
		onDrag = GuiaTvDragLambda(
			this@GuiaTvDragHandler.resto,
			this@GuiaTvDragHandler.densidad,
			this@GuiaTvDragHandler.atras,
			this@GuiaTvDragHandler.delante,
			this@GuiaTvDragHandler.span,
			this@GuiaTvDragHandler.caben,
			this@GuiaTvDragHandler.altoFila,
			this@GuiaTvDragHandler.porSegA,
			this@GuiaTvDragHandler.idsA
		),
		onDragEnd = { },
		onDragCancel = { },
		onDragStart = { reiniciarResto(this@GuiaTvDragHandler.resto, it) }
	)

}

private fun reiniciarResto(resto: FloatArray, it: Offset) {
	resto[0] = 0f
}
