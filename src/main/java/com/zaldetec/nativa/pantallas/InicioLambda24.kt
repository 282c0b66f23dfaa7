/*
 * Presents fourteen captured values as a function of a RowScope receiver, a Composer and an Int,
 * and forwards them together to a single function in InicioKt.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

/**
 * Has no classId, so every call reaches the same target, with the captured values first in field
 * order and the receiver, Composer and Int appended last.
 */
public final class InicioLambda24(
    val filas: List<*>,
    val opcion: Boolean,
    val indice: Int,
    val fila: FilaDeInicio,
    val posicion: Int,
    val coroutineScope: CoroutineScope,
    val accion: Function0<*>,
    val mutableState: MutableState<*>,
    val otraAccion: Function0<*>,
    val texto: String,
    val otroTexto: String,
    val alElegir: Function1<*, *>,
    val opcion1: Boolean,
    val app: App
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(receptor: Any?, composerArg: Any?, cambios: Any?): Any? {
        val scope = receptor as RowScope
        val composer = composerArg as Composer
        val intValue = cambios as Int
        return InicioKt.`$r8$lambda$eeCz5qOr8tfLampQ3_mu6lPCsNY`(filas, opcion, indice, fila, posicion, coroutineScope,
            accion, mutableState, otraAccion, texto, otroTexto, alElegir, opcion1, app, scope, composer, intValue)
    }
}
