/*
 * Captures an Obra, its JSONObject and a flag for a Composer callback: kind 0 calls
 * obraJsonContent, and other kinds call obraJsonRestart with the same values.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Obra
import org.json.JSONObject

public class SeccionesObraJsonLambda(
    private val obra: Obra,
    private val json: JSONObject,
    private val flag: Boolean,
    private val changed: Int,
    private val kind: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int): Unit {
        when (kind) {
            0 -> obraJsonContent(obra, json, flag, changed, composer, flags)
            else -> obraJsonRestart(obra, json, flag, changed, composer, flags)
        }
    }
}
