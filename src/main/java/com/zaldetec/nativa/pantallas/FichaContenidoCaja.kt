package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.Medidas
import org.json.JSONArray

/**
 * Contenido de caja compartido por varias pantallas; [tipo] elige cuál se dibuja
 * y con qué tipos se leen [origen] y [destino].
 */
class FichaContenidoCaja(
   val tipo: Int,
   val origen: Any,
   val destino: Any,
) : Function4<BoxScope, Boolean, Composer, Int, Unit> {

   /**
    * Any [tipo] other than 0 or 1 draws a work cell, so origen and destino must then be Medidas
    * and Obra.
    */
   override fun invoke(caja: BoxScope, enfocado: Boolean, composer: Composer, changed: Int) {
      when (tipo) {
         0 -> celdaFicha(origen as JSONArray, destino as MutableIntState, caja, enfocado, composer, changed)
         1 -> celdaColeccion(origen as DeUnTipo, destino as Medidas, caja, enfocado, composer, changed)
         else -> celdaObra(origen as Medidas, destino as Obra, caja, enfocado, composer, changed)
      }
   }
}
