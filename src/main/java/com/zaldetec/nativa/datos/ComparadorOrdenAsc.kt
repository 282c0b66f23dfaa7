/*
 * Orders JSON entries by their "orden" integer, smallest first. A missing "orden" counts as 0.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class ComparadorOrdenAsc : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(a.optInt("orden"), b.optInt("orden"))
    }
}
