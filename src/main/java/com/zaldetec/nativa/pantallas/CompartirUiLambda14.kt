/*
 * Callable with no arguments that calls abrirCompartida when variante is 0 and cerrarCompartida
 * for any other value, using the same app and compartida for both.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Compartida
import com.zaldetec.nativa.ui.App

class CompartirUiLambda14(
	private val app:App,
	private val compartida:Compartida,
	// 0: abrir, otro valor: cerrar
	private val variante:Int
):Function0<Any?>{
	
	override fun invoke():Any?{
		when(variante){
			0->{
				return abrirCompartida(app,compartida)
			}
			else->{
				return cerrarCompartida(app,compartida)
			}
		}
	}
}
