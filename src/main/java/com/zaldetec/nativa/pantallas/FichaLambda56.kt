/*
 * Captures an app, a text, a JSON object, a float and flags, then forwards them with the caller's
 * Composer and Int to one of two composable calls.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

// Despacha a la recomposición elegida por classId.
class FichaLambda56(
    app: App,
    s: String,
    json: JSONObject,
    f: Float,
    i: Int,
    i1: Int
) : (Any?, Any?) -> Any? {
    /**
     * Only 0 selects fichaTarjetaJson; every other value, 1 included, goes to fichaListaJson.
     */
    val classId: Int = i1
    val app: App = app
    val text: String = s
    val json: JSONObject = json
    val size: Float = f
    val flags: Int = i

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                fichaTarjetaJson(app, text, json, size, flags, composer, intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                fichaListaJson(app, text, json, size, flags, composer, intValue)
            }
        }
    }
}
