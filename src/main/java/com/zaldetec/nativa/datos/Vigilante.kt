package com.zaldetec.nativa.datos

import com.zaldetec.nativa.ui.Delante

/**
 * El vigilante de la app: un [Vigia] sobre el flujo de [Delante], con sus tiempos.
 */
object Vigilante : Vigia(delante = Delante.flujo) {
    const val A_LA_VEZ = 4
    const val CADUCA = 180000L
    const val HOLGURA = 2000L
    const val LATIDO = 30000L
    const val MARGEN = 1500L
    const val PRUEBA_SIN_RED = 600000L
    const val TIC = 30000L
    const val TOPE = 900000L
}
