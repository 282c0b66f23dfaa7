/*
 * A function value that compares two lists of JSON entries through Sincro.iguales and returns its
 * result.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class FotoIguales : (List<JSONObject>, List<JSONObject>) -> Boolean {
    override fun invoke(a: List<JSONObject>, b: List<JSONObject>): Boolean {
        return Sincro.iguales(a, b)
    }
}
