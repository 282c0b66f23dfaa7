/*
 * Exposes Sincro.claveAddon as a function value that maps a JSON entry to its key string.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class AplicarClaveAddon : (JSONObject) -> String {
    override fun invoke(e: JSONObject): String {
        return Sincro.claveAddon(e)
    }
}
