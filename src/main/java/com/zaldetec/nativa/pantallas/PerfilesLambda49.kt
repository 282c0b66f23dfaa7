/*
 * Wraps a profile, an App and a pick callback as a no-argument function that passes all three to
 * one of four functions by kind.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App

class PerfilesLambda49 private constructor(
    val perfil: Perfil,
    val app: App,
    val onPick: (Any?) -> Any?,
    val kind: Int
) : () -> Any? {
    constructor(
        perfil: Perfil,
        app: App,
        onPick: (Any?) -> Any?
    ) : this(perfil, app, onPick, 2)

    /**
     * The App-first constructor takes kind from the caller, and any value outside 0 to 2 falls to
     * the D function; the profile-first constructor always fixes kind 2.
     */
    constructor(
        app: App,
        perfil: Perfil,
        onPick: (Any?) -> Any?,
        kind: Int
    ) : this(perfil, app, onPick, kind)

    override fun invoke(): Any? = when (kind) {
        0 -> perfilesLambda49A(perfil, app, onPick)
        1 -> perfilesLambda49B(perfil, app, onPick)
        2 -> perfilesLambda49C(perfil, app, onPick)
        else -> perfilesLambda49D(perfil, app, onPick)
    }
}
