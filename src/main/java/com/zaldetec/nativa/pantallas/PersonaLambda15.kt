/*
 * Zero-argument action that holds an app and a work that may be null. classId 0 runs the primary
 * action on the work, and any other value runs the secondary one.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class PersonaLambda15 : Function0<Any?> {
    private val classId: Int
    private val app: App
    private val persona: ObraDePersona?

    constructor(app: App, persona: ObraDePersona?, classId: Int) {
        this.classId = classId
        this.app = app
        this.persona = persona
    }

    override fun invoke(): Any? {
        when (classId) {
            0 -> return accionPrincipalObra(app, persona)
            else -> return accionSecundariaObra(app, persona)
        }
    }
}
