/*
 * Maps a numeric selector to one of thirty top-level handlers so a single stateless Function1
 * class can stand in for many callbacks; invoke casts the one argument to the type that handler
 * takes and returns its result.
 */
package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter.RouteInfo

class EnTeleEnviarLambda24(val `$p`: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
      // Selectors 1–23, 28 and the else branch take a Long; 0 takes a Hallada, 24 an Opcion, 25
      // and 27 a String, 26 a RouteInfo. A mismatched argument throws ClassCastException, and any
      // selector above 28 lands on enfocarTrasPintarSegundoFrame.
      return when (`$p`) {
         0 -> lambdaHallada(p1 as ListaTeles.Hallada)
         1 -> enfocarLuegoPrimerFrame(p1 as Long)
         2 -> enfocarLuegoSegundoFrame(p1 as Long)
         3 -> playMaxPrimerFrame(p1 as Long)
         4 -> playMaxSegundoFrame(p1 as Long)
         5 -> conEscalonadoFrame(p1 as Long)
         6 -> hastaElFinalPrimerFrame(p1 as Long)
         7 -> hastaElFinalSegundoFrame(p1 as Long)
         8 -> enfocarAddonLuegoPrimerFrame(p1 as Long)
         9 -> enfocarAddonLuegoSegundoFrame(p1 as Long)
         10 -> launch2PrimerFrame(p1 as Long)
         11 -> launch2SegundoFrame(p1 as Long)
         12 -> bienvenidaPrimerFrame(p1 as Long)
         13 -> bienvenidaSegundoFrame(p1 as Long)
         14 -> pantallaBibliotecaPrimerFrame(p1 as Long)
         15 -> pantallaBibliotecaSegundoFrame(p1 as Long)
         16 -> pantallaBuscarPrimerFrame(p1 as Long)
         17 -> pantallaBuscarSegundoFrame(p1 as Long)
         18 -> pantallaDosTiposPrimerFrame(p1 as Long)
         19 -> pantallaDosTiposSegundoFrame(p1 as Long)
         20 -> pantallaColeccionPrimerFrame(p1 as Long)
         21 -> pantallaColeccionSegundoFrame(p1 as Long)
         22 -> pantallaSagasPrimerFrame(p1 as Long)
         23 -> pantallaSagasSegundoFrame(p1 as Long)
         24 -> lambdaOpcion(p1 as ListaTeles.Opcion)
         25 -> airPlayBuscarTexto(p1 as String)
         26 -> basicaBuscarRuta(p1 as RouteInfo)
         27 -> dlnaEnviarDeSiempreTexto(p1 as String)
         28 -> enfocarTrasPintarPrimerFrame(p1 as Long)
         else -> enfocarTrasPintarSegundoFrame(p1 as Long)
      }
   }
}
