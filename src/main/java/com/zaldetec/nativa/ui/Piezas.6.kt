/*
 * Draws one outlined text field whose border, fill, keyboard type, masking and trailing control
 * are chosen from the caller's flags and shared states. Editing is gated by pidiendo. While it is
 * false, the field is read-only and a Box laid over it takes each completed tap and passes it to
 * alToque along with the same shared states. While it is true, the overlay is removed, and each
 * edit goes through alCambiarValor before it reaches valor. Hardware keys are intercepted before
 * the soft keyboard by interceptorTeclas, and the Done action calls activo.
 */
package com.zaldetec.nativa.ui

import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreInterceptKeyBeforeSoftKeyboard
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Navegador

/** Cuerpo visual del campo (borde, etiqueta, iconos, prefijo y toque). */
@Composable
private fun caja(
    borde: Color,
    ancho: Float,
    requester: FocusRequester,
    view: View,
    navegador: Navegador,
    pista: String?,
    icono: ImageVector?,
    password: Boolean,
    conAccion: Boolean,
    prefijo: String?,
    tam: Float,
    esNum: Boolean,
    maxLength: Int?,
    onChange: (String) -> Unit,
    enabled: Boolean,
    app: App,
    titulo: String?,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pidiendo: MutableState<Boolean>,
    valor: MutableState<TextFieldValue>,
    show: MutableState<Boolean>,
    coordenadas: Array<LayoutCoordinates?>,
    activo: () -> Unit,
    estadoAccion: MutableState<Boolean>,
    estadoToque: MutableState<Boolean>,
    caja: BoxScope,
    foco: Boolean,
) {
    // A null level selects the plain Piel border and a transparent fill. A non-null level selects
    // translucent white. For example, a tinte of 0.1 gives a fill alpha of 0.03 + 0.05 = 0.08.
    val nivel = Cristal.nivel()
    // Sin foco ni edición: borde discreto (blanquecino sobre vidrio). Si no, el borde recibido.
    val colorBorde = if (foco || pidiendo.value) {
        borde
    } else if (nivel != null) {
        Color.White.copy(alpha = 0.22f)
    } else {
        Piel.BORDE
    }
    // Relleno sutil del campo: un hilo de tinte del vidrio, o sin fondo fuera de él.
    val relleno =
        if (nivel != null) Color.White.copy(alpha = 0.03f + nivel.tinte * 0.5f)
        else Color.Transparent

    OutlinedTextField(
        value = valor.value,
        onValueChange = run {
            // The lambda is rebuilt only when maxLength, esNum or onChange changes. It does not
            // need valor as a key, because it reads the MutableState object at call time.
            val poner = remember(maxLength, esNum, onChange) {
                { sig: TextFieldValue -> alCambiarValor(maxLength, esNum, onChange, valor, sig) }
            }
            poner
        },
        modifier = Modifier
            .width(aEscala(ancho))
            .relieveDeCristal(RoundedCornerShape(12.dp), 8.dp)
            .focusRequester(requester)
            .focusProperties { campoFoco(pidiendo) }
            .onPreInterceptKeyBeforeSoftKeyboard(
                remember(view, navegador) {
                    // This is remembered only against view and navegador. The captured pidiendo is
                    // a state holder, so later changes to its value are still seen without
                    // rebuilding the interceptor.
                    interceptorTeclas(view, navegador, pidiendo)
                }
            ),
        enabled = enabled,
        readOnly = !pidiendo.value,
        textStyle = TextStyle(color = Piel.TEXTO, fontSize = tamLetra(tam)),
        label = { etiquetaCampo(titulo) },
        placeholder = if (pista == null) null else { { placeholderCampo(pista, tam) } },
        leadingIcon = if (icono == null) null else { { iconoCampo(icono) } },
        trailingIcon = when {
            // Password takes precedence over conAccion. When both are true, only the visibility
            // toggle is shown and the selector action is not.
            password -> { { iconoOcultar(show) } }
            conAccion -> {
                {
                    accionSelector(titulo, launcher, app, enabled, coordenadas, activo, pidiendo, estadoAccion)
                }
            }
            else -> null
        },
        prefix = if (prefijo == null) null else { { prefijoCampo(prefijo) } },
        visualTransformation = run { if (password && !show.value) { PasswordVisualTransformation() } else { VisualTransformation.None } },
        keyboardOptions = KeyboardOptions(
            keyboardType = run {
                // The two flags map to four keyboard types: numeric with password gives
                // NumberPassword, numeric alone gives Number, password alone gives Password, and
                // neither gives Text.
                if (esNum) { if (password) { KeyboardType.NumberPassword } else { KeyboardType.Number } } else { if (password) { KeyboardType.Password } else { KeyboardType.Text } }
            }
        ),
        keyboardActions = run {
            // Remembered without keys, so the same lambda instance is handed to KeyboardActions on
            // every recomposition.
            val alTerminar: KeyboardActionScope.() -> Unit = remember { { activo() } }
            KeyboardActions(onDone = alTerminar)
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Piel.TEXTO,
            unfocusedTextColor = Piel.TEXTO,
            focusedBorderColor = colorBorde,
            unfocusedBorderColor = colorBorde,
            focusedContainerColor = relleno,
            unfocusedContainerColor = relleno,
            cursorColor = Piel.ROSA,
            focusedLabelColor = Piel.TENUE,
            unfocusedLabelColor = Piel.TENUE,
        ),
    )
    // Fuera de edición, una capa sobre el campo recibe los toques.
    if (!pidiendo.value) {
        // Declared after the text field inside the same box, so it is drawn on top of it.
        // matchParentSize makes it cover exactly the field's area.
        Box(
            modifier = caja.matchParentSize().run {
                run {
                    val key1 = password
                    val key2 = conAccion
                    val key3 = enabled
                    // Gesture detection restarts only when password, conAccion or enabled changes.
                    // The other captured values are read from the first composition that set up
                    // this block.
                    pointerInput(key1, key2, key3) {
                        awaitEachGesture {
                            // Passing false means a down event already consumed by another handler
                            // still starts the gesture.
                            awaitFirstDown(false)
                            // This returns null when the gesture is cancelled or consumed, so only
                            // a completed press and release reaches alToque.
                            val up = waitForUpOrCancellation()
                            if (up != null) {
                                alToque(
                                    app, navegador, conAccion, activo, titulo,
                                    launcher, pidiendo, password, show, estadoToque,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}
