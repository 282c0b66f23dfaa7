package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/**
 * Función de dos argumentos sobre una lista capturada: lectura por posición
 * y longitud, o contenido de ajustes, según `caso`.
 */
class VerAbrirYaTamanoLambda6(private val list: List<*>, private val caso: Int) : Function2<Any?, Any?, Any?> {
    /**
     * p1 and p2 mean a position and a length for caso 0, and a Composer and an Int otherwise.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (caso) {
        0 -> VerAbrirYaTamano.leerDePartes(list, p1 as Long, p2 as Int)
        else -> ComposableSingletons_AjustesKt.contenidoLista(list, p1 as Composer, p2 as Int)
    }
}
