/*
 * Captures two untyped slots, a Float and a third slot, and replays them as one of four
 * recompositions when called with a Composer and an Int. The constructors fix the slot order and
 * classId, and invoke casts each slot back, so the two must stay in step. classId 0 gives the
 * GrupoUi recomposition, 1 a settings section, 2 a settings field backed by a
 * MutableState<String>, and anything else the welcome screen.
 */
package com.zaldetec.nativa.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.zaldetec.nativa.pantallas.recomposeAjustesCampo
import com.zaldetec.nativa.pantallas.recomposeAjustesSeccion
import com.zaldetec.nativa.pantallas.recomposeBienvenida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

// classId selects which content this instance runs.
internal class NavComposeScaledContent private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val value: Float,
    private val third: Any?,
) : Function2<Any?, Any?, Any?> {
    constructor(modifier: Modifier, grupo: GrupoUi, value: Float, content: Function3<Modifier, Composer, Int, Unit>) : this(
        0,
        modifier,
        grupo,
        value,
        content
    )

    /**
     * Puts medidas in the first slot and app in the third, and always selects the default branch
     * through classId 3. That branch then passes grupo, value, medidas and app in that order.
     */
    constructor(grupo: GrupoUi, value: Float, medidas: Medidas, app: App) : this(
        3,
        medidas,
        grupo,
        value,
        app
    )

    /**
     * texto always goes into the second slot, which branches 1 and 2 read as a String. The first
     * slot must be a Medidas for branch 1 and a String for branch 2, and the third must be an App
     * or a MutableState<String>.
     */
    constructor(first: Any?, value: Float, texto: String, third: Any?, classId: Int) : this(
        classId,
        first,
        texto,
        value,
        third
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> recomposeGrupoUiWithGap(
                first as Modifier,
                second as GrupoUi,
                value,
                third as Function3<Modifier, Composer, Int, Unit>,
                p1 as Composer,
                p2 as Int
            )
            1 -> recomposeAjustesSeccion(
                first as Medidas,
                value,
                second as String,
                third as App,
                p1 as Composer,
                p2 as Int
            )
            2 -> {
                val mutableState = third as MutableState<String>
                recomposeAjustesCampo(
                    first as String,
                    value,
                    second as String,
                    mutableState,
                    p1 as Composer,
                    p2 as Int
                )
            }
            else -> recomposeBienvenida(
                second as GrupoUi,
                value,
                first as Medidas,
                third as App,
                p1 as Composer,
                p2 as Int
            )
        }
    }
}
