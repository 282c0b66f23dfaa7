/*
 * Orders JSON entries by their "cuando" long value, largest first. A missing "cuando" counts as 0,
 * so such entries sort last.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class ComparadorCuandoDescAplicar : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(b.optLong("cuando"), a.optLong("cuando"))
    }
}
