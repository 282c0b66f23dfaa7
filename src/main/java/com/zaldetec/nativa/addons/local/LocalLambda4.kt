package com.zaldetec.nativa.addons.local

import java.io.File

private class LocalLambda4(private val classId: Int) : kotlin.jvm.functions.Function1<Any, Any?> {
    /**
     * Dispatches on classId and casts the argument to the type that the chosen handler expects:
     * Local.Guardado for ids 0–4 and 6, File for 5, and String from 7 up.
     */
    override operator fun invoke(p0: Any): Any? = when (classId) {
        0 -> Local.revisarGuardado(p0 as Local.Guardado)
        1 -> pausarSiBajando(p0 as Local.Guardado)
        2 -> com.zaldetec.nativa.addons.local.pausarGuardado(p0 as Local.Guardado)
        3 -> com.zaldetec.nativa.addons.local.seguirGuardado(p0 as Local.Guardado)
        4 -> Local.filtrarGuardado(p0 as Local.Guardado)
        5 -> Local.tratarFichero(p0 as File)
        6 -> Local.comprobarGuardado(p0 as Local.Guardado)
        // An argument of the wrong type fails here with ClassCastException.
        7 -> LocalFichas.tratarTexto(p0 as String)
        else -> LocalFichas.revisarTexto(p0 as String)
    }
}
