/*
 * Callable with no arguments that passes app and four states of any type to confirmarDejar when
 * variante is 0, or to confirmarCambio for any other value. The states keep their constructor
 * order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

class CompartirUiLambda34(
	private val app:App,
	private val primerEstado:MutableState<*>,
	private val segundoEstado:MutableState<*>,
	private val tercerEstado:MutableState<*>,
	private val cuartoEstado:MutableState<*>,
	// 0: confirmar dejar, otro valor: confirmar cambio
	private val variante:Int
):Function0<Any?>{
	
	override fun invoke():Any?{
		when(variante){
			0->{
				return confirmarDejar(app,primerEstado,segundoEstado,tercerEstado,cuartoEstado)
			}
			else->{
				return confirmarCambio(app,primerEstado,segundoEstado,tercerEstado,cuartoEstado)
			}
		}
	}
}
