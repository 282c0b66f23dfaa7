package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.nav.Grupo
import com.zaldetec.nativa.ui.App

/**
 * Enfoca la fila «más» de la sección [nombre] tras dejar pasar dos fotogramas.
 * Prefiere la última hoja con ese nombre dentro de [fila]; si no hay, la última
 * con ese nombre, y si tampoco, la que dé la búsqueda por nombre del navegador.
 */
suspend fun enfocarTrasVerMas(app: App, nombre: String, fila: Grupo?) {
    // Two frames pass first so the rows just added can be in the navigator tree when it is
    // searched.
    withFrameNanos { }
    withFrameNanos { }
    val raiz = app.nav.motor.raiz
    val nuevas = raiz?.hojas()?.filter { it.nombre == nombre }.orEmpty()
    // The parent is matched by identity (===). With no root, nuevas is empty and the search falls
    // through to buscar.
    val nueva = (if (fila != null) nuevas.lastOrNull { it.padre === fila } else null)
        ?: nuevas.lastOrNull()
        ?: app.nav.buscar(nombre)
    nueva?.let {
        app.nav.enfocar(it)
    }
}
