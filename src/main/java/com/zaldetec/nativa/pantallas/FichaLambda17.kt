/*
 * Binds an App and a text into a no-argument function; each call runs one of eighteen functions
 * chosen by kind, passing both values and returning that function's result.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class FichaLambda17(
    private val app: App,
    private val text: String,
    private val kind: Int,
) : Function0<Any?> {
    /**
     * Takes text before app and only reorders them into the primary constructor, so both argument
     * orders build the same object.
     */
    constructor(
        text: String,
        app: App,
        kind: Int,
    ) : this(app, text, kind)

    /**
     * Any kind outside 0 to 16, such as 17 or -1, falls through to the QuitarAddonKt branch
     * instead of failing.
     */
    override fun invoke(): Any? =
        when (kind) {
            0 -> FichaKt.lambdaFichaConTexto(app, text)
            1 -> EnvioDlnaEnviarDeSiempre1.lambdaAgruparPorCadena_plegarLasRepeticiones(app, text)
            2 -> AjustesCatalogosKt.lambdaCatalogoConTexto(app, text)
            3 -> AjustesKt.lambdaAjustesConTexto(app, text)
            4 -> AjustesSeguimientoKt.lambdaSeguimientoConTexto(app, text)
            5 -> AjustesTelegramKt.lambdaTelegramPrimerAjuste(app, text)
            6 -> AjustesTelegramKt.lambdaTelegramSegundoAjuste(app, text)
            7 -> AjustesTelegramKt.lambdaTelegramTercerAjuste(app, text)
            8 -> AjustesTelegramKt.lambdaTelegramCuartoAjuste(app, text)
            9 -> AjustesTelegramKt.lambdaTelegramQuintoAjuste(app, text)
            10 -> AjustesTelegramKt.lambdaTelegramSextoAjuste(app, text)
            11 -> AjustesTelegramKt.lambdaTelegramSeptimoAjuste(app, text)
            12 -> ColeccionDentroKt.lambdaColeccionConTexto(app, text)
            13 -> EnTeleBasica.lambdaRefrescar_recargar(app, text)
            14 ->
                EnTeleCanal.lambdaQuePlana_noSirveSoltarHorizontal(
                    app,
                    text,
                )

            15 -> InicioKt.lambdaStatsResumen_numerosDelPura(app, text)
            16 -> MandoTeleKt.lambdaLabelUpnp_PantallaVaAlTV(app, text)
            else -> QuitarAddonKt.lambdaListaNipIndice_UnPasoPorToque(app, text)
        }
}
