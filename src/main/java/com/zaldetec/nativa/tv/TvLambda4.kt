/*
 * Each instance captures nothing and, when called, returns the result of the body its classId
 * selects. Any id outside 0 to 17 runs Tv.lambdaEstaActiva.
 */
package com.zaldetec.nativa.tv

// Función sin argumentos compartida: classId elige qué cuerpo de lambda se ejecuta.
class TvLambda4(val classId: Int) : Function0<Any?> {
    /**
     * The result is typed Any?, so callers must cast it to whatever the chosen body returns.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> Tv.lambdaEstaDisponible()
            1 -> PantallaTvKtPropiaAnonymous.lambdaPropia()
            2 -> AgendaTvKt.lambdaEstadoAgenda()
            3 -> AgendaTvKt.lambdaEstadoFiltro()
            4 -> Bajar.lambdaCliente()
            5 -> BaseTv.lambdaDisponible()
            6 -> BaseTv.lambdaCrear()
            7 -> EncimaDelDirectoKt.lambdaEstadoMenu()
            8 -> EncimaDelDirectoKt.lambdaEstadoSeleccion()
            9 -> MisListasUiKt.lambdaEstadoDialogo()
            // Ids 10 to 13 reach four separate bodies in PantallaTvKt, and each id maps to exactly
            // one of them.
            10 -> PantallaTvKt.lambdaEstadoPestana()
            11 -> PantallaTvKt.lambdaEstadoBusqueda()
            12 -> PantallaTvKt.lambdaEstadoFoco()
            13 -> PantallaTvKt.lambdaEstadoGuia()
            14 -> ReproductorTvKt.lambdaEstadoControles()
            15 -> ReproductorTvKt.lambdaEstadoVolumen()
            16 -> ReproductorTvKt.lambdaEstadoBrillo()
            17 -> ReproductorTvKt.lambdaEstadoZapeo()
            else -> Tv.lambdaEstaActiva()
        }
    }
}
