/*
 * Sorts JSON objects in ascending order of their integer "order" field.
 */
package com.zaldetec.nativa.catalogo

import java.util.Comparator

import org.json.JSONObject

private class OrdenPorOrder : Comparator<JSONObject> {
    override fun compare(o: JSONObject, o1: JSONObject): Int {
        // A missing or non-coercible "order" counts as 0 through optInt, so such objects sort as
        // order 0.
        return compareValues(o.optInt("order"), o1.optInt("order"))
    }
}
