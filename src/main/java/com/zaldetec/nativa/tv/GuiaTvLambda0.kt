/*
 * Wraps one guide programme row's values into a three-argument callable that renders the row
 * later, with invoke choosing the renderer by classId. With classId 0 the first argument must be a
 * ColumnScope, and the values go to guiaTvColumna. Any other id expects a Capa and calls
 * guiaTvCapaPrograma. Both calls get the eleven stored values in constructor order, followed by
 * the scope or Capa, the composer and the Int.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

// Composable lambda #0
class GuiaTvLambda0 constructor(
    @JvmField val guia: ProgramaGuia,
    @JvmField val hora: Long,
    @JvmField val canal: FilaCanal,
    @JvmField val primero: Boolean,
    @JvmField val ultimo: Boolean,
    @JvmField val activo: Boolean,
    @JvmField val app: App,
    @JvmField val ids: LongArray,
    @JvmField val indice: Int,
    @JvmField val titulo: String,
    @JvmField val subtitulo: String,
    @JvmField val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? = when (classId) {
        // The Composer may be null and is only cast, never checked. The trailing Int passes
        // through unchanged, and an argument of the wrong type makes its cast throw.
        0 -> {
            val scope = p1 as ColumnScope
            val composer = p2 as Composer?
            val intValue = p3 as Int
            guiaTvColumna(
                guia,
                hora,
                canal,
                primero,
                ultimo,
                activo,
                app,
                ids,
                indice,
                titulo,
                subtitulo,
                scope,
                composer,
                intValue
            )
        }
        else -> {
            val capa = p1 as Capa
            val composer = p2 as Composer?
            val intValue = p3 as Int
            guiaTvCapaPrograma(
                guia,
                hora,
                canal,
                primero,
                ultimo,
                activo,
                app,
                ids,
                indice,
                titulo,
                subtitulo,
                capa,
                composer,
                intValue
            )
        }
    }
}
