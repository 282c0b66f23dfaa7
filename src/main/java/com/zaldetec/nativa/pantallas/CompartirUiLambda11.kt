/*
 * Wraps four captured values so that invoking it with a Composer calls EtiquetaCompartir, passing
 * them in a different order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class CompartirUiLambda11(private val color:Int,private val tamano:Long,private val texto:String,private val peso:Int):Function2<Composer,Int,Any?>{
	override fun invoke(composer:Composer,cambiados:Int):Any?{
		return EtiquetaCompartir(texto,tamano,color,peso,composer,cambiados)
	}
}
