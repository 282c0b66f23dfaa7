/*
 * Dispatches a String argument by classId. A value of 0 goes to seleccionarCanalGuia and any other
 * value goes to seleccionarCanalPantalla, both with the same app and list.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

internal class GuiaTvLambda(
	private val app: App,
	private val list: List<*>,
	private val classId: Int
) : Function1<Any?, Any?> {
	override fun invoke(p1: Any?): Any = when (this.classId) {
		0 -> seleccionarCanalGuia(this.app, this.list, p1 as String)
		else -> seleccionarCanalPantalla(this.app, this.list, p1 as String)
	}
}
