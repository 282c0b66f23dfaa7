/*
 * Packs three different composable lambdas into one Function3 with five untyped capture slots.
 * Each public constructor fixes kind and decides which argument goes in which slot. invoke then
 * casts the slots and the three call arguments back to the types the chosen target needs.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

/** Tres lambdas en una clase: [kind] elige cuál se invoca y cómo se leen las capturas. */
class AjustesTvLambda77 private constructor(val kind: Int, val app: App, val primera: kotlin.Any?, val segunda: kotlin.Any?, val tercera: kotlin.Any?, val cuarta: kotlin.Any?, val quinta: kotlin.Any?) : Function3<Any?, Any?, Any?, Any?> {

  /**
   * Kind 0 puts marca first, then the four states in the order ajustesBarraAbre takes them.
   */
  constructor(app: App, abre: MutableState<Boolean>, segundoEstado: MutableState<Boolean>, tercerEstado: MutableState<Boolean>, cuartoEstado: MutableState<Boolean>, marca: BooleanArray) : this(0, app, marca, abre, segundoEstado, tercerEstado, cuartoEstado)

  /**
   * Kind 1 stores estado in segunda and ids in tercera, not in parameter order, and listaColumna
   * reads them back from those slots.
   */
  constructor(lista: MiLista, ids: LongArray, ventana: VentanaLista, app: App, estado: MutableState<Boolean?>, indice: MutableIntState) : this(1, app, lista, estado, ids, ventana, indice)

  constructor(primerTexto: String, alElegir: (id: String) -> kotlin.Unit, segundoTexto: String, app: App, primeraLista: List<Int>, segundaLista: List<Int>) : this(2, app, primerTexto, alElegir, segundoTexto, primeraLista, segundaLista)

  override operator fun invoke(p1: kotlin.Any?, p2: kotlin.Any?, p3: kotlin.Any?): kotlin.Any? {
    when (kind) {
      // Each cast must match the slot layout its constructor wrote, or invoke throws
      // ClassCastException.
      0 -> return ajustesBarraAbre(app, primera as BooleanArray, segunda as MutableState<Boolean>, tercera as MutableState<Boolean>, cuarta as MutableState<Boolean>, quinta as MutableState<Boolean>, p1 as RowScope, p2 as Composer, p3 as Int)
      1 -> return listaColumna(primera as MiLista, tercera as LongArray, cuarta as VentanaLista, app, segunda as MutableState<Boolean?>, quinta as MutableIntState, p1 as ColumnScope, p2 as Composer, p3 as Int)
      else -> return pantallaFila(primera as String, segunda as (String) -> kotlin.Unit, tercera as String, app, cuarta as List<Int>, quinta as List<Int>, p1 as RowScope, p2 as Composer, p3 as Int)
    }
  }
}
