/*
 * Binds an App and a QueVer into a no-argument function that runs one of thirteen functions spread
 * over FichaKt, InicioKt and MarcasKt, chosen by kind, and returns its result.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class FichaLambda24(
    private val app: App,
    private val ver: QueVer,
    private val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (kind) {
            0 -> FichaKt.lambdaFichaSerie_amarillito(app, ver)
            1 -> FichaKt.lambdaFgImaxGo_PlusSinOrdenConElPlus(app, ver)
            2 -> FichaKt.lambdaFgGenEnv_LosCamposSinUsar(app, ver)
            3 -> FichaKt.lambdaFgRiskIpGo_ErroresInt(app, ver)
            4 -> FichaKt.lambdaFgImaxSubTorrentGo_peticionAImaxSiSoloSiHaySesion(app, ver)
            5 -> FichaKt.lambdaFgImaxSubEmbeberGo_mismosguardas(app, ver)
            6 -> FichaKt.lambdaFgImaxSubirGo_subirtorrent(app, ver)
            7 -> FichaKt.lambdaFgImaxGo_siendovoy(app, ver)
            8 -> InicioKt.lambdaInicio_plantilla(app, ver)
            9 -> InicioKt.lambdaTileImagen_recargaEnVuelo(app, ver)
            10 -> InicioKt.lambdaEtiquetaCapitulo_linea(app, ver)
            11 -> InicioKt.lambdaTrailer_nombreParaAbrir(app, ver)
            else -> MarcasKt.lambdaCDingaui_lessConfianza(app, ver)
        }
}
