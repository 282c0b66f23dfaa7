/*
 * Callable with no arguments that runs accionSeguir when variante is 0 and accionDejar otherwise.
 * Both receive the same conf, catalogo, seguida, app and accion callback, and the chosen
 * function's result is returned.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Seguida
import com.zaldetec.nativa.ui.App

class CompartirUiLambda36(
	private val conf:ConfCatalogos,
	private val catalogo:Catalogo,
	private val seguida:Seguida,
	private val app:App,
	private val accion:(Seguida)->Unit,
	// 0: seguir, otro valor: dejar
	private val variante:Int
):Function0<Any?>{
	
	override fun invoke():Any?{
		when(variante){
			0->{
				return accionSeguir(conf,catalogo,seguida,app,accion)
			}
			else->{
				return accionDejar(conf,catalogo,seguida,app,accion)
			}
		}
	}
}
