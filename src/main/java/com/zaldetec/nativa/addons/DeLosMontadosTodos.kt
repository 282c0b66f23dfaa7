/*
 * Forwards add-on results to Enlaces.deLosMontadosMeter, together with the shared set, add-on,
 * name, EnVivo state and a false flag. It keeps only JSONObjects with a non-empty "url"; optString
 * also gives "" when the key is absent, so those objects are dropped as well.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonDeLaApp
import org.json.JSONObject

private class DeLosMontadosTodos(
    private val puestos: HashSet<String>, private val a: AddonDeLaApp, private val nombre: String,
    private val v: Enlaces.EnVivo,
) {
    suspend operator fun invoke(list: List<JSONObject>) {
        Enlaces.deLosMontadosMeter(
            puestos, a, nombre, v,
            list.filter { it.optString("url").isNotEmpty() }, false,
        )
    }
}
