/*
 * Routes one Function1 object to one of seven lambda bodies by classId. The captured f0 and the
 * argument p1 are each cast to the types that body expects.
 */
package com.zaldetec.nativa.catalogo

import org.json.JSONObject

// Shared lambda with one captured value; the id picks which body runs.
class TmdbLambda0(
    private val classId: Int,
    private val f0: Any?
) : Function1<Any?, Any?> {
    /**
     * If classId and the values do not match, a ClassCastException is thrown. Every id other than
     * 0 to 5 reaches the Fichas body.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> Tmdb.lambdaMapaJson(f0 as (Map<String, Any?>), p1 as (JSONObject))
        1 -> LibreSimilaresPos1.lambdaMapaEntero(f0 as (Map<String, Any?>), p1 as (Int))
        2 -> Catalogos.lambdaFuncionObra(f0 as (Any?) -> Any?, p1 as (Obra))
        3 -> Catalogos.lambdaMapaCatalogo(f0 as (LinkedHashMap<String, Any?>), p1 as (Catalogo))
        4 -> Libre.lambdaJsonTexto(f0 as (JSONObject), p1 as (String))
        5 -> SinopsisLimpia.lambdaListaCoincidencia(f0 as (ArrayList<*>), p1 as (MatchResult))
        else -> Tmdb.Fichas.lambdaFichasTexto(f0 as (Tmdb.Fichas), p1 as (String))
    }
}
