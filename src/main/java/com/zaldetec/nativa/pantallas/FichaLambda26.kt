/*
 * Wraps a no-argument callback that captures four strings, a JSONObject, the App and one
 * MutableState, and on each call passes them unchanged to one of two screen functions.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0
import org.json.JSONObject

// classId selects which of the two lambda bodies this instance runs.
class FichaLambda26(private val first: String, private val second: String, private val third: String, private val fourth: String, private val json: JSONObject, private val app: App, private val state: MutableState<*>, private val classId: Int) : Function0<Any> {
  override fun invoke(): Any = when (classId) {
    // Only id 0 reaches the primary action; any other id falls to the secondary one.
    0 -> fichaStringsJsonAction(first, second, third, fourth, json, app, state)
    else -> fichaStringsJsonSecondaryAction(first, second, third, fourth, json, app, state)
  }
}
