/*
 * Bundles a flag and three values into a three-argument composable callback. Each public
 * constructor reorders its arguments into primero, segundo and tercero and sets tipo. Invoke casts
 * them back for one of four content functions. Tipo 0 and 2 expect a FlowRowScope as the first
 * argument, while tipo 1 and 3 expect a Modifier.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.pantallas.elementoTelegram
import com.zaldetec.nativa.pantallas.filaFiltrosCatalogo
import com.zaldetec.nativa.pantallas.iconoAjusteCatalogo
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

/** Lambda compartida: [tipo] elige qué contenido se compone con los valores capturados. */
class FlujoContenidoLambda private constructor(
    val tipo: Int,
    val primero: Any?,
    val marca: Boolean,
    val segundo: Any?,
    val tercero: Any?
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Tipo 3 reaches the else branch, with the JSON object in segundo and the second text in
     * tercero.
     */
    constructor(texto: String, otroTexto: String, marca: Boolean, json: JSONObject) :
        this(3, texto, marca, json, otroTexto)

    constructor(lista: List<*>, marca: Boolean, app: App, funcion: Function0<*>) :
        this(0, lista, marca, app, funcion)

    /**
     * The list goes into primero even though it is the last parameter; tipo 2 moves it back to the
     * end when calling filaFiltrosCatalogo.
     */
    constructor(marca: Boolean, filtros: Filtros, funcion: Function1<*, *>, lista: List<*>) :
        this(2, lista, marca, filtros, funcion)

    constructor(marca: Boolean, texto: String, vector: ImageVector, otroTexto: String) :
        this(1, texto, marca, vector, otroTexto)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (tipo) {
            0 -> contenidoFilaFlujoListas(
                primero as List<*>, marca, segundo as App, tercero as Function0<*>,
                p1 as FlowRowScope, p2 as Composer, p3 as Int
            )
            // Marca comes first here, unlike tipo 3, where it follows the texts.
            1 -> iconoAjusteCatalogo(
                marca, primero as String, segundo as ImageVector, tercero as String,
                p1 as Modifier, p2 as Composer, p3 as Int
            )
            2 -> filaFiltrosCatalogo(
                marca, segundo as Filtros, tercero as Function1<*, *>, primero as List<*>,
                p1 as FlowRowScope, p2 as Composer, p3 as Int
            )
            else -> elementoTelegram(
                primero as String, segundo as JSONObject, tercero as String, marca,
                p1 as Modifier, p2 as Composer, p3 as Int
            )
        }
    }
}
