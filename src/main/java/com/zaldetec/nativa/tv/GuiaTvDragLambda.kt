/*
 * Turns each drag delta into guide movement. Horizontal motion shifts EstadoGuia.t0, kept between
 * atras and delante minus span. Vertical motion builds up in resto until it covers whole rows, and
 * each whole row moves the first visible row by one.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.State
import kotlin.ranges.coerceIn

internal class GuiaTvDragLambda(
	private val resto: FloatArray,
	private val densidad: Float,
	private val atras: Long,
	private val delante: Long,
	private val span: Long,
	private val caben: Int,
	private val altoFila: Float,
	private val porSegA: State<Float>,
	private val idsA: State<LongArray>
) : Function2<Any?, Any?, Unit> {
	override fun invoke(p1: Any?, p2: Any?): Unit {
		val change = p1 as androidx.compose.ui.input.pointer.PointerInputChange
		val dragAmount = p2 as androidx.compose.ui.geometry.Offset
		change.consume()
		//  El arrastre horizontal mueve la hora; el vertical acumula filas a desplazar.
		EstadoGuia.t0 = (EstadoGuia.t0 - (dragAmount.x / densidad / porSegDe(this.porSegA)).toLong()).coerceIn(
			this.atras,
			maxOf(this.atras, this.delante - this.span)
		)
		this.resto[0] -= dragAmount.y / densidad
		// Highest allowed first row, which is zero when there are fewer than caben ids.
		val tope = maxOf(0, idsDe(this.idsA).size - this.caben)
		// Example: with altoFila 40 and resto 95, the guide moves forward two rows and keeps 15
		// for later drags.
		while (this.resto[0] >= this.altoFila) {
			this.resto[0] -= this.altoFila
			EstadoGuia.ventana.primero = (EstadoGuia.ventana.primero + 1).coerceAtMost(tope)
		}
		while (this.resto[0] <= -this.altoFila) {
			this.resto[0] += this.altoFila
			EstadoGuia.ventana.primero = (EstadoGuia.ventana.primero - 1).coerceAtLeast(0)
		}
		return Unit
	}
}
