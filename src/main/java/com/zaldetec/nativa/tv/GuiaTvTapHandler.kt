/*
 * Maps a tap to a guide row and acts on it. The vertical position picks a row counted from the
 * first visible one, and taps outside the id list are ignored. On the channel column the tap opens
 * that channel. Anywhere else the horizontal position becomes a time after EstadoGuia.t0 that is
 * passed to pulsar.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zaldetec.nativa.ui.App

internal class GuiaTvTapHandler(
	private val densidad: Float,
	private val altoFila: Float,
	private val app: App,
	private val grupo: String,
	private val nombre: String,
	private val idsA: State<LongArray>,
	private val anchoCanalA: State<Float>,
	private val porSegA: State<Float>,
	private val ids: LongArray,
	private val encima: DirectoAbierto?
) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() = detectTapGestures(
		onTap = { ofs ->
			val fila = EstadoGuia.ventana.primero + (ofs.y / densidad / altoFila).toInt()
			val ids = idsDe(idsA)
			if (fila in ids.indices) {
				EstadoGuia.fila = fila
				//  Un toque sobre la columna de canales abre el canal; en la rejilla, elige la hora.
				if (ofs.x / densidad < anchoCanalDe(anchoCanalA)) abrirCanal(
					app,
					idsDe(idsA),
					fila,
					grupo,
					nombre
				)
				else {
					// Example: x of 300 px, densidad 3, a channel width of 40 and porSeg 0.5 give
					// t0 plus 120.
					EstadoGuia.t = EstadoGuia.t0 + ((ofs.x / densidad - anchoCanalDe(anchoCanalA)) / porSegDe(porSegA)).toLong()
					pulsar(this@GuiaTvTapHandler.ids, encima, app, grupo, nombre, fila)
				}
			}
		}
	)

}
