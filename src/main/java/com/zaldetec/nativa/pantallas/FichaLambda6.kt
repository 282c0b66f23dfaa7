/*
 * Wraps two composable calls as one three-argument function taking a FlowRowScope, a Composer and
 * an Int. The captured strings, boolean and JSON object are passed ahead of those three, in field
 * order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import org.json.JSONObject

// Despacha al contenido de la fila elegido por classId.
class FichaLambda6(
    s: String,
    s1: String,
    s2: String,
    z: Boolean,
    json: JSONObject,
    i: Int
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Set from the last constructor parameter: 0 picks fichaChipsGeneros and any other value picks
     * fichaChipsReparto.
     */
    val classId: Int = i
    val first: String = s
    val second: String = s1
    val third: String = s2
    val enabled: Boolean = z
    val json: JSONObject = json

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        return when (classId) {
            0 -> {
                // Each branch casts all three arguments itself, so a wrong type throws before its
                // target runs.
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                fichaChipsGeneros(first, second, third, enabled, json, scope, composer, intValue)
            }
            else -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                fichaChipsReparto(first, second, third, enabled, json, scope, composer, intValue)
            }
        }
    }
}
