/*
 * Captures the arguments for one of two restart-scope calls and replays them when invoked with a
 * Composer and a changed-bits Int. Each constructor fixes classId and spreads its values over the
 * shared fields subject, extra and callback, whose real types depend on classId. Invoke casts
 * those fields back, so each constructor and its branch must stay in step.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.pantallas.inicioCatalogoRestartScope
import dev.chrisbanes.haze.HazeState

// Lambda compartida: classId 0 usa HazeState y dos Function3, classId 1 usa Catalogo, String y Function1.
@Suppress("UNCHECKED_CAST")
class ArmazonKtExternalSyntheticLambda104 : Function2<Any?, Any?, Any?> {

    val classId: Int
    /**
     * Holds a Catalogo when classId is 1 and a HazeState when it is 0.
     */
    val subject: Any?
    val firstFlag: Boolean
    val secondFlag: Boolean
    val app: App
    /**
     * Holds a String for classId 1 and the content Function3 for classId 0.
     */
    val extra: Any?
    val callback: Function<*>

    constructor(
        catalogo: Catalogo,
        firstFlag: Boolean,
        secondFlag: Boolean,
        app: App,
        text: String,
        callback: Function1<*, *>,
    ) {
        this.classId = 1
        this.subject = catalogo
        this.firstFlag = firstFlag
        this.secondFlag = secondFlag
        this.app = app
        this.extra = text
        this.callback = callback
    }

    constructor(
        firstFlag: Boolean,
        app: App,
        secondFlag: Boolean,
        state: HazeState,
        content: Function3<*, *, *, *>,
        overlay: Function3<*, *, *, *>,
    ) {
        this.classId = 0
        this.firstFlag = firstFlag
        this.app = app
        this.secondFlag = secondFlag
        this.subject = state
        this.extra = content
        this.callback = overlay
    }

    /**
     * Casts to a Function type check only that the object is a Function3 or a Function1, and its
     * parameter types stay unchecked until the function runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val state = subject as HazeState
                val content = extra as Function3<Any?, Any?, Any?, Unit>
                val overlay = callback as Function3<Any?, Any?, Any?, Unit>
                val composer = p1 as Composer
                val changed = p2 as Int
                // Here app sits between the two flags, unlike the catalog branch, which passes
                // catalogo and both flags before app.
                armazonHazeRestartScope(firstFlag, app, secondFlag, state, content, overlay, composer, changed)
            }
            else -> {
                val catalogo = subject as Catalogo
                val text = extra as String
                val onSelect = callback as Function1<Any?, Unit>
                val composer = p1 as Composer
                val changed = p2 as Int
                inicioCatalogoRestartScope(catalogo, firstFlag, secondFlag, app, text, onSelect, composer, changed)
            }
        }
    }
}
