/*
 * A function value that derives an entry's key string through Sincro.claveAddon.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class AplicarClaveVale : (JSONObject) -> String {
    override fun invoke(e: JSONObject): String {
        return Sincro.claveAddon(e)
    }
}
