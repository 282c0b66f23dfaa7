/*
 * Routes a Function1 without captured values to one of thirty bodies in the catalogo, motor and
 * nav packages, chosen by classId.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.motor.DatosTorrent
import com.zaldetec.nativa.motor.LeerTorrent
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.ReglasBufer
import com.zaldetec.nativa.motor.ReglasTorrent
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.Navegador
import org.json.JSONObject

// Shared lambda without captured values; the id picks which body runs.
class TmdbLambda1(private val classId: Int) :
    Function1<Any?, Any?> {
    /**
     * Each branch casts p1 to the type its body takes. A mismatched value throws
     * ClassCastException before the body runs, and a null cast to a non-null type throws as well.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> Tmdb.lambdaJson1(p1 as (JSONObject))
        // Ids 1 to 3 each pass an IndexedValue to a different ElegirFichaTvdb body.
        1 -> ElegirFichaTvdb.lambdaIndexado1(p1 as (IndexedValue<*>))
        2 -> ElegirFichaTvdb.lambdaIndexado2(p1 as (IndexedValue<*>))
        3 -> ElegirFichaTvdb.lambdaIndexado3(p1 as (IndexedValue<*>))
        4 -> ElegirTvdb.lambdaTexto(p1 as (String))
        5 -> Libre.lambdaEntero(p1 as (Int))
        6 -> ParecidasLibres.lambdaEntero(p1 as (Int))
        7 -> Proveedores.lambdaTexto1(p1 as (String))
        8 -> Proveedores.lambdaFuente(p1 as (Proveedores.Fuente))
        9 -> Proveedores.lambdaByte(p1 as (Byte))
        10 -> Proveedores.lambdaTexto2(p1 as (String))
        11 -> Renovar.lambdaJson(p1 as (JSONObject))
        12 -> SinopsisLimpia.lambdaCoincidencia(p1 as (MatchResult))
        // The eight Tmdb JSON bodies are split between id 0 and ids 13 to 19.
        13 -> Tmdb.lambdaJson2(p1 as (JSONObject))
        14 -> Tmdb.lambdaJson3(p1 as (JSONObject))
        15 -> Tmdb.lambdaJson4(p1 as (JSONObject))
        16 -> Tmdb.lambdaJson5(p1 as (JSONObject))
        17 -> Tmdb.lambdaJson6(p1 as (JSONObject))
        18 -> Tmdb.lambdaJson7(p1 as (JSONObject))
        19 -> Tmdb.lambdaJson8(p1 as (JSONObject))
        20 -> DatosTorrent.lambdaTexto(p1 as (String))
        // The argument is passed without a cast, so this branch itself never fails on the type of
        // p1; the same holds for id 26.
        21 -> LeerTorrent.lambdaValor(p1)
        22 -> MotorNativo.lambdaEntero(p1 as (Int))
        23 -> MotorNativo.lambdaByte1(p1 as (Byte))
        24 -> MotorNativo.lambdaByte2(p1 as (Byte))
        25 -> MotorNativo.lambdaPar(p1 as (Pair<*, *>))
        26 -> ReglasBufer.lambdaValor(p1)
        27 -> ReglasTorrent.lambdaTexto(p1 as (String))
        // Any id outside 0 to 28, including negative ones, falls through to the Navegador body
        // that follows.
        28 -> Navegador.lambdaElemento1(p1 as (Elemento))
        else -> Navegador.lambdaElemento2(p1 as (Elemento))
    }
}
