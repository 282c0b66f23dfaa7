/*
 * A function value that maps a JSON entry to its key string through Sincro.claveAddon.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class JuntaClave : (JSONObject) -> String {
    override fun invoke(e: JSONObject): String {
        return Sincro.claveAddon(e)
    }
}
