/*
 * Backs two unrelated callbacks with one class by storing four untyped slots whose meaning depends
 * on classId. The private primary constructor leaves the two secondary constructors as the only
 * way to create an instance, and each of them fixes classId and the slot order. invoke then casts
 * the slots back to the types that constructor took, picks the receiver scope and forwards
 * everything with app and numero.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Seguida
import com.zaldetec.nativa.ui.App

// Shared holder for two lambdas; the captured objects mean different things per classId.
public final class InicioLambda113 private constructor(
    val classId: Int,
    val app: App,
    val primero: Any?,
    val segundo: Any?,
    val tercero: Any?,
    val cuarto: Any?,
    val numero: Int
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Sets classId 1. numero comes first here but is stored last, and the receiver must later be a
     * FlowRowScope.
     */
    constructor(numero: Int, list: List<*>, app: App, seguida: Seguida, catalogos: ConfCatalogos, conf: ColeccionConf) :
        this(1, app, list, seguida, catalogos, conf, numero)

    /**
     * Sets classId 0, keeping the argument order for the slots, with a ColumnScope receiver
     * expected later.
     */
    constructor(app: App, fondo: TrailerFondo, obra: Obra, accion: Function0<*>, state: MutableState<*>, numero: Int) :
        this(0, app, fondo, obra, accion, state, numero)

    override fun invoke(receptor: Any?, composerArg: Any?, cambios: Any?): Any? {
        // Only the secondary constructors create instances, so in practice the else branch means
        // classId 1.
        return when (classId) {
            0 -> {
                val fondo = primero as TrailerFondo
                val obra = segundo as Obra
                val accion = tercero as Function0<*>
                val state = cuarto as MutableState<*>
                val scope = receptor as ColumnScope
                val composer = composerArg as Composer
                val intValue = cambios as Int
                InicioKt.`$r8$lambda$5cSDmW9R0Kbr6prrNXNDmtu16yo`(app, fondo, obra, accion, state, numero,
                    scope, composer, intValue)
            }
            else -> {
                val list = primero as List<*>
                val seguida = segundo as Seguida
                val catalogos = tercero as ConfCatalogos
                val conf = cuarto as ColeccionConf
                val scope = receptor as FlowRowScope
                val composer = composerArg as Composer
                val intValue = cambios as Int
                EditorColeccionKt.`$r8$lambda$_thmGNRD2d3bm2L_KfzWJ1JW_Fg`(numero, list, app, seguida, catalogos,
                    conf, scope, composer, intValue)
            }
        }
    }
}
