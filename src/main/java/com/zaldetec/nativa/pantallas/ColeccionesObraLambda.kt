/*
 * Wraps an Obra and its JSON as a three-argument lambda: the constructor's argument order fixes
 * whether it draws the work inside a FlowRow scope or a BoxWithConstraints scope, passing the
 * Composer and Int straight through.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Obra
import org.json.JSONObject

/** Contenido de una obra con su JSON: en fila (FlowRow) o en caja (BoxWithConstraints), según el constructor. */
class ColeccionesObraLambda private constructor(
    private val clase: Int,
    private val obra: Obra,
    private val json: JSONObject,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Order (obra, json) picks the row form, tag 0.
     */
    constructor(obra: Obra, json: JSONObject) : this(0, obra, json)

    /**
     * Reversed order (json, obra) picks the box form, tag 1.
     */
    constructor(json: JSONObject, obra: Obra) : this(1, obra, json)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (clase) {
        // The casts throw ClassCastException if the scope passed does not match the constructor
        // used.
        0 -> filaObra(obra, json, p1 as FlowRowScope, p2 as Composer, p3 as Int)
        else -> cajaObra(json, obra, p1 as BoxWithConstraintsScope, p2 as Composer, p3 as Int)
    }
}
