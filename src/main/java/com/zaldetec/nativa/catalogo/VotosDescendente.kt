/*
 * Orders JSON objects so that those with more votes come first.
 */
package com.zaldetec.nativa.catalogo

import kotlin.comparisons.compareValues

import org.json.JSONObject

/** El comparador "más votos primero". */
class VotosDescendente : Comparator<JSONObject> {
    /**
     * Negating both counts sorts higher "vote_count" first (120 before 5); a missing key counts as
     * 0.
     */
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(-a.optInt("vote_count"), -b.optInt("vote_count"))
}
