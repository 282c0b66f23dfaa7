/*
 * Packs one of several screen actions into a no-argument callback. Each specialised constructor
 * fixes tipo and files its arguments into the shared untyped fields. The five-argument constructor
 * takes tipo from the caller and is the only way to build kinds 3 and 4. invoke switches on tipo,
 * casts the fields back and hands them, with numero, to the matching handler, so a wrong pairing
 * fails only when the callback runs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.ui.App
import org.json.JSONArray

/**
 * Acción sin argumentos compartida por varias pantallas; [tipo] elige cuál se ejecuta
 * y con qué tipos se leen [origen], [destino] y [extra].
 */
class FichaAccion : Function0<Unit> {
   val tipo: Int
   val origen: Any
   val numero: Int
   val destino: Any
   val extra: Any

   constructor(numero: Int, canal: AirPlay.Canal, mapa: LinkedHashMap<*, *>, texto: String) {
      this.tipo = 1
      this.numero = numero
      this.origen = canal
      this.destino = mapa
      this.extra = texto
   }

   /**
    * The given tipo must match the casts in invoke; for example, tipo 3 expects a Filtros origen,
    * a String destino and a function extra.
    */
   constructor(numero: Int, tipo: Int, origen: Any, destino: Any, extra: Any) {
      this.tipo = tipo
      this.origen = origen
      this.numero = numero
      this.destino = destino
      this.extra = extra
   }

   constructor(catalogos: ConfCatalogos, numero: Int, texto: String, app: App) {
      this.tipo = 2
      this.origen = catalogos
      this.numero = numero
      this.extra = texto
      this.destino = app
   }

   constructor(texto: String, app: App, numero: Int, lista: List<*>) {
      this.tipo = 5
      this.origen = texto
      this.destino = app
      this.numero = numero
      this.extra = lista
   }

   constructor(array: JSONArray, app: App, estado: MutableIntState, numero: Int) {
      this.tipo = 0
      this.origen = array
      this.destino = app
      this.extra = estado
      this.numero = numero
   }

   override fun invoke() {
      // Any tipo outside 0 to 4 runs accionAjustes, and the tipo 5 constructor relies on this.
      when (tipo) {
         0 -> pulsarElementoFicha(origen as JSONArray, destino as App, extra as MutableIntState, numero)
         1 -> AirPlay.Sesion.atenderCanal(numero, origen as AirPlay.Canal, destino as LinkedHashMap<*, *>, extra as String)
         2 -> elegirCatalogo(origen as ConfCatalogos, numero, extra as String, destino as App)
         3 -> elegirFiltro(origen as Filtros, numero, destino as String, extra as Function1<*, *>)
         4 -> accionClavePendiente(origen as SnapshotStateList<*>, numero, destino as SnapshotStateList<*>, extra as ClavePendiente)
         else -> accionAjustes(origen as String, destino as App, numero, extra as List<*>)
      }
   }
}
