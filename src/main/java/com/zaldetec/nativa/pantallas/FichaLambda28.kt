/*
 * Lets several screens share one no-argument callback type when each needs only the App and a
 * JSONObject; the id picks the target function, and both values are forwarded unchanged.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0
import org.json.JSONObject

// classId selects which lambda body, possibly from another screen, this instance runs.
class FichaLambda28(private val app: App, private val json: JSONObject, private val classId: Int) : Function0<Any> {
  override fun invoke(): Any = when (classId) {
    0 -> fichaAppJsonAction(app, json)
    1 -> ajustesAppJsonAction(app, json)
    2 -> buscarBibliotecaAppJsonAction(app, json)
    3 -> coleccionesAppJsonAction(app, json)
    4 -> fichaAppJsonSecondaryAction(app, json)
    else -> fichaAppJsonTertiaryAction(app, json)
  }
}
