/*
 * Holds four untyped slots, a flag and two ints, and replays them into one of four screen
 * recompositions when called with a Composer and an Int. Each constructor decides which value goes
 * into which slot, and invoke reverses that mapping with casts, so a constructor and its branch
 * must agree on slot order. The typed constructors fix classId at 2 for the start list and at 1
 * for the explore button. The general constructor takes classId from the caller: 0 gives the Tipo
 * entry and any other value gives the section.
 */
package com.zaldetec.nativa.nav

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.pantallas.recomposeExplorarBoton
import com.zaldetec.nativa.pantallas.recomposeInicioLista
import com.zaldetec.nativa.pantallas.recomposeSeccion
import com.zaldetec.nativa.ui.App

// classId selects which content this instance runs.
internal class NavComposeFlaggedContent private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val flag: Boolean,
    private val fourth: Any?,
    private val firstInt: Int,
    private val secondInt: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * content goes into the third slot and label into the fourth, which is the order in which
     * branch 2 passes them to recomposeInicioLista.
     */
    constructor(
        app: App,
        list: List<String>,
        flag: Boolean,
        content: Function2<String, Int, Unit>,
        label: Function1<Int, String>,
        firstInt: Int,
        secondInt: Int
    ) : this(
        2,
        app,
        list,
        content,
        flag,
        label,
        firstInt,
        secondInt
    )

    /**
     * texto always lands in the third slot, which both branch 0 and the default branch read back
     * as a String.
     */
    constructor(first: Any?, second: Any?, texto: String, flag: Boolean, fourth: Any?, firstInt: Int, secondInt: Int, classId: Int) : this(
        classId,
        first,
        second,
        texto,
        flag,
        fourth,
        firstInt,
        secondInt
    )

    /**
     * The order is reordered here: vector goes to the first slot, otroTexto to the second and
     * texto to the third. Branch 1 reads them back so that recomposeExplorarBoton receives texto,
     * then the vector, then otroTexto.
     */
    constructor(texto: String, vector: ImageVector, flag: Boolean, otroTexto: String, action: Function0<Unit>, firstInt: Int, secondInt: Int) : this(
        1,
        vector,
        otroTexto,
        texto,
        flag,
        action,
        firstInt,
        secondInt
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> recomposeTipoEntry(
                first as Tipo,
                second as Modifier,
                third as String,
                flag,
                fourth as Function3<String, Composer, Int, Unit>,
                firstInt,
                secondInt,
                p1 as Composer,
                p2 as Int
            )
            1 -> {
                val str = second as String
                recomposeExplorarBoton(
                    third as String,
                    first as ImageVector,
                    flag,
                    str,
                    fourth as Function0<Unit>,
                    firstInt,
                    secondInt,
                    p1 as Composer,
                    p2 as Int
                )
            }
            2 -> recomposeInicioLista(
                first as App,
                second as List<String>,
                flag,
                third as Function2<String, Int, Unit>,
                fourth as Function1<Int, String>,
                firstInt,
                secondInt,
                p1 as Composer,
                p2 as Int
            )
            else -> recomposeSeccion(
                first as App,
                second as Catalogo,
                third as String,
                flag,
                fourth as Catalogo,
                firstInt,
                secondInt,
                p1 as Composer,
                p2 as Int
            )
        }
    }
}
