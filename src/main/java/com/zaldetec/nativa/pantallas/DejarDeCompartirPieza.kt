/*
 * Suspending routine that stops sharing a piece over the network, then clears comp, saves the
 * catalogs, runs alCambiar, closes the top screen and shows a notice.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.catalogo.Compartida
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.CompartirRed
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

public suspend fun dejarDeCompartirPieza(pieza:Compartir.Pieza,app:App,conf:ConfCatalogos,alCambiar:()->Unit,comp:MutableState<Compartida?>,error:MutableState<String?>,ocupado:MutableState<Boolean>){try{
	// If this call throws, none of the later steps run and comp keeps its value.
	CompartirRed.dejarDeCompartir(pieza)
	comp.value = null
	guardarCatalogos(app,conf)
	alCambiar()
	app.cerrarEncima()
	app.avisar("Ya no se comparte. Quien la seguía se queda con la última versión.")
}catch(e:Exception){
	// A null or empty message falls back to the default text, and ocupado is reset whether or not
	// the steps succeed.
	error.value = e.message?.takeIf{it.isNotEmpty()}?:"No se ha podido. Prueba otra vez."
}finally{
	ocupado.value = false
}}
