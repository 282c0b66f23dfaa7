/*
 * Turns a Perfil and an App into a no-argument action that runs one of six profile actions, chosen
 * by classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App

class AjustesLambda409(
    private val perfil: Perfil,
    private val app: App,
    private val classId: Int
) : Function0<Unit> {
    /**
     * Lets callers pass app first; it only swaps the two arguments into the primary constructor.
     */
    constructor(app: App, perfil: Perfil, classId: Int) : this(perfil, app, classId)

    override operator fun invoke() {
        // classId 0 to 4 each map to a specific action; any other value runs perfilesAction5.
        when (classId) {
            0 -> ajustesPerfilAction(perfil, app)
            
            1 -> perfilesAction1(perfil, app)
            
            2 -> perfilesAction2(perfil, app)
            
            3 -> perfilesAction3(perfil, app)
            
            4 -> perfilesAction4(perfil, app)
            
            
            else -> perfilesAction5(perfil, app)
            
        }
    }
}
