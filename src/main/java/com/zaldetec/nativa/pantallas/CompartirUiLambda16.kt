/*
 * Callable that holds the shared arguments for two content functions and runs one of them with a
 * Composer. With variante 0 it calls ContenidoCompartir using a Medidas; otherwise it calls
 * ContenidoSeguir using a Compartida. The two public constructors choose the variant, and invoke
 * passes the Composer and the change mask through unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.catalogo.Compartida
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

/**
 * Only this private constructor sets variante. Because dato can hold either type, its meaning
 * depends entirely on variante.
 */
class CompartirUiLambda16 private constructor(
	private val primeraMedida:Float,
	private val segundaMedida:Float,
	// Medidas cuando variante es 0, Compartida en otro caso
	private val dato:Any,
	private val pieza:Compartir.Pieza,
	private val app:App,
	private val primerEstado:MutableState<String>,
	private val conf:ConfCatalogos,
	private val alCambiar:()->Unit,
	private val segundoEstado:MutableState<Boolean>,
	private val tercerEstado:MutableState<Boolean>,
	private val cuartoEstado:MutableState<Boolean>,
	private val quintoEstado:MutableState<Boolean>,
	private val variante:Int
):Function2<Composer,Int,Any?>{
	
	/**
	 * Builds variant 0 and stores medidas in dato. Its parameter order differs from the private
	 * constructor's, so the delegation reorders the arguments.
	 */
	constructor(
		primeraMedida:Float,
		segundaMedida:Float,
		primerEstado:MutableState<String>,
		segundoEstado:MutableState<Boolean>,
		tercerEstado:MutableState<Boolean>,
		cuartoEstado:MutableState<Boolean>,
		quintoEstado:MutableState<Boolean>,
		pieza:Compartir.Pieza,
		conf:ConfCatalogos,
		app:App,
		medidas:Medidas,
		alCambiar:()->Unit
	):this(primeraMedida,segundaMedida,medidas,pieza,app,primerEstado,conf,alCambiar,segundoEstado,tercerEstado,cuartoEstado,quintoEstado,0)
	
	/**
	 * Builds variant 1 and stores compartida in dato. Any variante other than 0 selects
	 * ContenidoSeguir.
	 */
	constructor(
		primeraMedida:Float,
		segundaMedida:Float,
		compartida:Compartida,
		app:App,
		pieza:Compartir.Pieza,
		conf:ConfCatalogos,
		alCambiar:()->Unit,
		primerEstado:MutableState<String>,
		segundoEstado:MutableState<Boolean>,
		tercerEstado:MutableState<Boolean>,
		cuartoEstado:MutableState<Boolean>,
		quintoEstado:MutableState<Boolean>
	):this(primeraMedida,segundaMedida,compartida,pieza,app,primerEstado,conf,alCambiar,segundoEstado,tercerEstado,cuartoEstado,quintoEstado,1)
	
	override fun invoke(composer:Composer,cambiados:Int):Any?{
		when(this.variante){
			0->{
				// The cast matches because only the first public constructor produces variante 0
				// with a Medidas. Here segundaMedida goes last, while ContenidoSeguir receives it
				// second.
				return ContenidoCompartir(this.primeraMedida,this.dato as Medidas,this.pieza,this.app,this.primerEstado,this.conf,this.alCambiar,this.segundoEstado,this.tercerEstado,this.cuartoEstado,this.quintoEstado,this.segundaMedida,composer,cambiados)
			}
			else->{
				return ContenidoSeguir(this.primeraMedida,this.segundaMedida,this.dato as Compartida,this.app,this.pieza,this.conf,this.alCambiar,this.primerEstado,this.segundoEstado,this.tercerEstado,this.cuartoEstado,this.quintoEstado,composer,cambiados)
			}
		}
	}
}
