package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

import org.json.JSONObject

/** Composable content that captures an app, a JSON object and a state; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda323(
    val app: App,
    val json: JSONObject,
    val state: MutableState<*>,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * classId 0 runs jsonEntryContent and every other value runs jsonEntryContentVariant. All
     * three captures are passed to either one in the same order.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> jsonEntryContent(app, json, state, composer, intValue)
            else -> jsonEntryContentVariant(app, json, state, composer, intValue)
        }
    }
}
