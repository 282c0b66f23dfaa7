package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Dónde estabas en la pantalla: la subsección, el elemento enfocado, el filtro, la columna y
 * los carriles plegados. Vive fuera del `@Composable` en un `object`: la recomposición no lo
 * borra; se pierde solo si el proceso muere.
 */
object Abierto {
    /** La subsección abierta. */
    var sub by mutableStateOf("disponibles")

    /** Clave del elemento que tenía el foco, o null. */
    var rueda by mutableStateOf<String?>(null)

    /** Token del filtro abierto, o null. */
    var filtros by mutableStateOf<String?>(null)

    /** Columna o carril abierto, o null. */
    var col by mutableStateOf<String?>(null)

    /** Carriles plegados. Un `object` sobrevive a la recomposición, no al proceso. */
    var plegados by mutableStateOf(setOf<String>())
}
