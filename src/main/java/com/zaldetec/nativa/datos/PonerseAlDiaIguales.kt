/*
 * A function value that checks two lists of JSON entries for equality through Sincro.iguales and
 * returns the result.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class PonerseAlDiaIguales : (List<JSONObject>, List<JSONObject>) -> Boolean {
    override fun invoke(a: List<JSONObject>, b: List<JSONObject>): Boolean {
        return Sincro.iguales(a, b)
    }
}
