package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

/**
 * Contenido de fila compartido por dos pantallas: con [tipo] 0 es el de la ficha,
 * con [tipo] 1 el de una fila de la biblioteca (y [nav] guarda entonces la lista).
 */
class FichaContenidoFila : Function3<RowScope, Composer, Int, Unit> {
   /**
    * Fixed by the constructor: 0 means [nav] holds an App, 1 means it holds the list.
    */
   val tipo: Int
   val atrasVisible: Boolean
   val nav: Any
   val quienAtras: String
   val etiquetaAtras: String
   val dirty: Int

   /**
    * Both constructors take the same scalar values in different orders; only the App or ArrayList
    * argument decides which one applies.
    */
   constructor(nav: App, quienAtras: String, etiquetaAtras: String, dirty: Int, atrasVisible: Boolean) {
      this.tipo = 0
      this.atrasVisible = atrasVisible
      this.nav = nav
      this.quienAtras = quienAtras
      this.etiquetaAtras = etiquetaAtras
      this.dirty = dirty
   }

   constructor(quienAtras: String, lista: ArrayList<*>, atrasVisible: Boolean, dirty: Int, etiquetaAtras: String) {
      this.tipo = 1
      this.quienAtras = quienAtras
      this.nav = lista
      this.atrasVisible = atrasVisible
      this.dirty = dirty
      this.etiquetaAtras = etiquetaAtras
   }

   override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
      when (tipo) {
         // The cast matches what the constructor stored for this [tipo], so it cannot fail.
         0 -> contenidoBotonAtras(atrasVisible, nav as App, quienAtras, etiquetaAtras, dirty, scope, composer, changed)
         else -> contenidoFilaBiblioteca(quienAtras, nav as ArrayList<*>, atrasVisible, dirty, etiquetaAtras, scope, composer, changed)
      }
   }
}
