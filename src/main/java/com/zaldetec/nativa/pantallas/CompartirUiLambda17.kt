/*
 * Callable that takes a Composer and renders one row. It calls FilaCatalogo when variante is 0 and
 * FilaSeguida otherwise, giving both the same app, conf, catalogo, accion and indice.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Seguida
import com.zaldetec.nativa.ui.App

class CompartirUiLambda17(
	private val app:App,
	private val conf:ConfCatalogos,
	private val catalogo:Catalogo,
	private val accion:(Seguida)->Unit,
	private val indice:Int,
	// 0: fila de catálogo, otro valor: fila de seguida
	private val variante:Int
):Function2<Composer,Int,Any?>{
	
	/**
	 * The Composer and change mask pass through unchanged, and the result is whatever the chosen
	 * row function returns.
	 */
	override fun invoke(composer:Composer,cambiados:Int):Any?{
		when(this.variante){
			0->{
				return FilaCatalogo(this.app,this.conf,this.catalogo,this.accion,this.indice,composer,cambiados)
			}
			else->{
				return FilaSeguida(this.app,this.conf,this.catalogo,this.accion,this.indice,composer,cambiados)
			}
		}
	}
}
