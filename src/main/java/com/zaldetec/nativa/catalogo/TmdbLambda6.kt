package com.zaldetec.nativa.catalogo

import org.json.JSONObject

// Shared lambda with two captured strings; the id picks which body runs.
class TmdbLambda6(
    private val f0: String,
    private val f1: String,
    private val classId: Int
) : Function1<Any?, Any?> {
    /**
     * Only id 0 picks the Tmdb body; every other id runs ElegirFichaTvdb.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> Tmdb.lambdaTextosJson(f0, f1, p1 as (JSONObject))
        else -> ElegirFichaTvdb.lambdaTextosIndexado(f0, f1, p1 as (IndexedValue<*>))
    }
}
