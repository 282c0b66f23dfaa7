/*
 * Passes one argument to one of nineteen static bodies in several objects, first casting it to the
 * type that body expects (Reader, MatchResult, CabeceraM3u, Int, String or MiLista). A null or
 * wrongly typed argument throws at the cast before any body runs. Any classId outside 0 to 17,
 * negatives included, falls through to Tv.lambdaTexto with a String.
 */
package com.zaldetec.nativa.tv

import java.io.Reader

// Función de un argumento compartida: classId elige qué cuerpo de lambda se ejecuta.
class TvLambda0(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> Tv.lambdaLeerTexto(p0 as Reader)
            1 -> LeerListas.lambdaValorCoincidencia(p0 as MatchResult)
            2 -> LeerListas.lambdaSelectorCabecera(p0 as CabeceraM3u)
            3 -> LeerListas.lambdaFiltroCabecera(p0 as CabeceraM3u)
            4 -> LeerM3u.lambdaCabecera(p0 as CabeceraM3u)
            // Ids 5 and 14 both reach a lambdaIndice, each in a different object, and only the id
            // tells them apart.
            5 -> ListaVentanaKt.lambdaIndice(p0 as Int)
            6 -> MiLista.lambdaTexto(p0 as String)
            7 -> MiLista.lambdaTextoFiltro(p0 as String)
            8 -> MiLista.lambdaTextoClave(p0 as String)
            9 -> MisListas.lambdaNombre(p0 as String)
            10 -> MisListas.lambdaNombreFiltro(p0 as String)
            11 -> MisListas.lambdaNombreClave(p0 as String)
            12 -> MisListasUiKt.lambdaClaveLista(p0 as MiLista)
            13 -> PantallaTvKt.lambdaTexto(p0 as String)
            14 -> PantallaTvKt.lambdaIndice(p0 as Int)
            15 -> Stalker.lambdaLeerRespuesta(p0 as Reader)
            16 -> Stalker.lambdaLeerLista(p0 as Reader)
            17 -> Stalker.lambdaLeerEnlace(p0 as Reader)
            else -> Tv.lambdaTexto(p0 as String)
        }
    }
}
