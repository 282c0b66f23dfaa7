package com.zaldetec.nativa.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp

// Piezas del campo de texto: foco, textos e iconos, el boton de mostrar/ocultar,
// el boton del microfono y su medicion, el filtrado del valor y el teclado.

// Solo deja enfocar el campo mientras puedeFocus esta activo.
private fun FocusProperties.campoFoco(puedeFocus: MutableState<Boolean>) {
    canFocus = puedeFocus.value
}

// Etiqueta del campo en color tenue con el tamano de letra indicado.
@Composable
private fun CampoEtiqueta(etiqueta: String, tam: Float) {
    Text(Traducir.t(etiqueta), color = Piel.TENUE, fontSize = tamLetra(tam))
}

// Icono decorativo del campo en color tenue.
@Composable
private fun CampoIcono(icono: ImageVector) {
    Icon(icono, contentDescription = null, tint = Piel.TENUE)
}

// Boton para mostrar u ocultar el texto del campo.
@Composable
private fun CampoBotonOcultar(oculto: MutableState<Boolean>) {
    Icon(
        if (oculto.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        Traducir.t(if (oculto.value) "Ocultar" else "Mostrar"),
        Modifier.clip(CircleShape)
            .clickable { oculto.value = !oculto.value }
            .padding(8.dp),
        tint = Piel.TENUE,
    )
}

// Boton del microfono; si medir es true registra su posicion respecto a la caja del campo.
@Composable
private fun CampoBotonDictar(
    medir: Boolean,
    coordenadas: Array<LayoutCoordinates?>,
    rectMic: MutableState<IntRect?>,
    dictar: () -> Unit,
) {
    Icon(
        Icons.Rounded.Mic,
        Traducir.t("Dictar"),
        Modifier.clip(CircleShape)
            .clickable { dictar() }
            .then(
                if (medir) {
                    Modifier.onGloballyPositioned {
                        // The coordinates are stored before measuring so that medirMic sees the
                        // latest microphone layout.
                        coordenadas[1] = it
                        medirMic(coordenadas, rectMic)
                    }
                } else {
                    Modifier
                }
            )
            .padding(8.dp),
        tint = Piel.TENUE,
    )
}

// Texto de ayuda bajo el campo.
@Composable
private fun CampoAyuda(texto: String) {
    Text(Traducir.t(texto), color = Piel.TENUE, fontSize = tamLetra(11f))
}

// La accion del teclado confirma el campo.
private fun KeyboardActionScope.campoIntro(intro: () -> Unit) {
    intro()
}

// Aplica el limite de caracteres y, si se piden, deja solo digitos antes de guardar el valor.
private fun campoCambiarValor(
    maxCaracteres: Int?,
    soloDigitos: Boolean,
    alCambiar: (String) -> Unit,
    valor: MutableState<TextFieldValue>,
    nuevo: TextFieldValue,
) {
    // The limit is applied before the digit filter, so the text can end up shorter than the limit:
    // with a limit of 4, "12ab34" becomes "12ab" and then "12".
    var texto = if (maxCaracteres != null) nuevo.annotatedString.text.take(maxCaracteres) else nuevo.annotatedString.text
    if (soloDigitos) {
        texto = texto.filter { it.isDigit() }
    }
    // The value is rebuilt from the filtered text, which drops any styling, but the selection and
    // composition are kept from the new value.
    valor.value = TextFieldValue(AnnotatedString(texto), nuevo.selection, nuevo.composition)
    // The callback receives the text after limiting and filtering, not the text that was typed.
    alCambiar(texto)
}

// Mensaje del campo.
@Composable
private fun CampoMensaje(texto: String) {
    Text(Traducir.t(texto), fontSize = tamLetra(12f))
}

// Posicion del hueco del microfono.
private fun Density.campoPosicionMic(rect: IntRect): IntOffset = rect.topLeft

// Hueco con el tamano medido del microfono.
@Composable
private fun BoxScope.CampoHuecoMic(density: Density, rect: IntRect) {
    // The measured pixel size is converted to dp so the hole matches the microphone's footprint.
    Box(Modifier.size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() }))
}

// Guarda la posicion y el tamano del microfono relativos a la caja del campo.
private fun medirMic(coordenadas: Array<LayoutCoordinates?>, rectMic: MutableState<IntRect?>) {
    // Slot 0 holds the field's box and slot 1 holds the microphone. Nothing is measured until the
    // box has been positioned.
    val caja = coordenadas[0] ?: return
    val mic = coordenadas[1]
    // Both coordinates must be attached before one can be placed relative to the other.
    if (mic != null && caja.isAttached && mic.isAttached) {
        val posicion = caja.localPositionOf(mic, Offset.Zero)
        // The position is truncated to whole pixels, so 12.7 becomes 12. The size is the
        // microphone's own size in pixels.
        rectMic.value = IntRect(IntOffset(posicion.x.toInt(), posicion.y.toInt()), mic.size)
    }
}

// Muestra u oculta el teclado en pantalla para la vista dada.
internal fun teclado(context: Context, view: View, mostrar: Boolean) {
    // If no input method service is available, nothing happens.
    val imm = context.getSystemService(InputMethodManager::class.java) ?: return
    if (mostrar) {
        imm.showSoftInput(view, 0)
        return
    }
    // Hiding works through the window token of the given view.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
