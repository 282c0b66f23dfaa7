/*
 * Runs one of two actions on the same captured App, Addons and AddonPuesto, chosen by classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.ui.App

/** Action on an addon slot; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda35(
    val app: App,
    val addons: Addons,
    val puesto: AddonPuesto,
    val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Both branches pass identical arguments; only 0 runs addonPuestoAction, and any other id
        // runs addonPuestoAltAction.
        when (classId) {
            0 -> {
                val addons = addons
                val puesto = puesto
                return addonPuestoAction(app, addons, puesto)
            }
            else -> {
                val addons = addons
                val puesto = puesto
                return addonPuestoAltAction(app, addons, puesto)
            }
        }
    }
}
