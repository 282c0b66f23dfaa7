package com.zaldetec.nativa.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.nav.CampoActivo
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.Navegador
import java.util.Locale

// Dictado por voz del campo: si el campo ya está en edición se sale de él, y se lanza el
// reconocedor fijado; si no hay uno fijado o falla, se prueba con el reconocedor del sistema.
internal fun campoDictar(
    c: CampoActivo, aviso: String, lanza: ManagedActivityResultLauncher<Intent, ActivityResult>,
    app: App, useState: MutableState<Boolean>
) {
    if (campoEditando(useState)) c.salir()
    // The language is the app's language, or the device locale's tag when that is empty.
    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        .putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            Idiomas.app().ifEmpty { Locale.getDefault().toLanguageTag() }
        )
        .putExtra(RecognizerIntent.EXTRA_PROMPT, Traducir.t(aviso))
    val comp = Dictado.fijado()
    if (comp != null) {
        try {
            // Intent(i) copies the request, so the fallback below still launches i without a
            // component. If the fixed recognizer cannot be launched, the exception is swallowed
            // and the system recognizer is tried.
            lanza.launch(Intent(i).setComponent(comp))
            return
        } catch (_: Exception) {
        }
    }
    // This is reached when no recognizer is fixed or the fixed one failed. The notice is shown
    // only if the plain request also fails.
    try { lanza.launch(i) } catch (_: Exception) {
        app.avisar("Este dispositivo no tiene dictado por voz.", voz = true)
    }
}


// Entra al campo: enfoca su elemento si el navegador tiene otro, lo marca en edición
// y lo registra como campo activo.
internal fun campoEntrar(nav: Navegador, c: CampoActivo, enfocado: MutableState<ElementoUi?>,
    abierto: MutableState<Boolean>) {
    val raiz = campoElemento(enfocado)
    // The element is focused only when it differs from the current focus.
    if (raiz != null && nav.foco != raiz) {
        nav.enfocar(raiz)
    }
    campoPonerEditando(abierto, true)
    nav.campo = c
}


internal fun campoTexto(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun campoElemento(state: MutableState<ElementoUi?>): ElementoUi? {
    return state.value
}

private fun campoPonerElemento(state: MutableState<ElementoUi?>, value: ElementoUi?) {
    state.value = value
}

internal fun campoPonerTexto(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun campoRectMic(state: MutableState<IntRect>): IntRect {
    return state.value
}

private fun campoPonerRectMic(state: MutableState<IntRect>, value: IntRect) {
    state.value = value
}

// Resultado del dictado: toma la primera transcripción, la recorta al máximo si lo hay
// y la deja en el campo con el cursor al final.
private fun campoAlDictado(temText: Int?, doModo: (String) -> Unit, onDone: (() -> Unit)?, campo: MutableState<TextFieldValue>, res: ActivityResult) {
    // Only the first transcription is used, after trimming. A null, missing or blank result leaves
    // the field untouched and skips doModo and onDone.
    var s = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        ?.trim()
    if (!s.isNullOrEmpty()) {
        // The cap is applied after trimming, e.g. "hola mundo" with 4 gives "hola". take needs
        // temText to be at least zero.
        if (temText != null) s = s.take(temText)
        // The collapsed range puts the cursor after the last character.
        campoPonerTexto(campo, TextFieldValue(s, TextRange(s.length)))
        doModo(s)
        onDone?.invoke()
    }
}

private fun campoAlPosicionar(
    rectas: Array<LayoutCoordinates?>,
    rectMic: MutableState<IntRect>,
    it: LayoutCoordinates
) {
    // Slot 0 holds the field's coordinates, and the mic rectangle is measured again each time they
    // change.
    rectas[0] = it; campoMedirMic(rectas, rectMic)
}

private fun campoAlEntrar(nav: Navegador, c: CampoActivo, enfocado: MutableState<ElementoUi?>, abierto: MutableState<Boolean>) {
    campoEntrar(nav, c, enfocado, abierto)
}

private fun campoAlDictar(
    c: CampoActivo,
    aviso: String,
    lanza: ManagedActivityResultLauncher<Intent, ActivityResult>,
    app: App,
    st: MutableState<Boolean>
) {
    campoDictar(c, aviso, lanza, app, st)
}

private fun campoAlElemento(
    raiz: MutableState<ElementoUi?>,
    e: ElementoUi
) {
    campoPonerElemento(raiz, e)
}
