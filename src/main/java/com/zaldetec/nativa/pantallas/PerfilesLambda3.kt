/*
 * Captures a profile, an App, a state, a coroutine scope and an Animatable as a no-argument
 * function that forwards them, in one fixed order, to one of three functions chosen by kind.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

class PerfilesLambda3 private constructor(
    val perfil: Perfil,
    val app: App,
    val state: MutableState<*>,
    val scope: CoroutineScope,
    val animatable: Animatable<*, *>,
    val kind: Int
) : () -> Any? {
    /**
     * The three public constructors differ only in parameter order, and that order selects the
     * kind: (perfil, app, state, scope) gives 0, (perfil, app, scope, state) gives 2 and (app,
     * perfil, scope, state) gives 1.
     */
    constructor(
        perfil: Perfil,
        app: App,
        state: MutableState<*>,
        scope: CoroutineScope,
        animatable: Animatable<*, *>
    ) : this(perfil, app, state, scope, animatable, 0)

    constructor(
        perfil: Perfil,
        app: App,
        scope: CoroutineScope,
        state: MutableState<*>,
        animatable: Animatable<*, *>
    ) : this(perfil, app, state, scope, animatable, 2)

    constructor(
        app: App,
        perfil: Perfil,
        scope: CoroutineScope,
        state: MutableState<*>,
        animatable: Animatable<*, *>
    ) : this(perfil, app, state, scope, animatable, 1)

    override fun invoke(): Any? = when (kind) {
        0 -> perfilesLambda3A(perfil, app, state, scope, animatable)
        1 -> perfilesLambda3B(perfil, app, state, scope, animatable)
        else -> perfilesLambda3C(perfil, app, state, scope, animatable)
    }
}
