/*
 * Shared Compose building blocks for the app's screens: buttons, a text field with keyboard and
 * voice input, a checkbox, chips, tags, a dropdown selector, text helpers and images. Most
 * interactive pieces wrap their drawing in Enfocable, which receives the label, click and focus
 * callbacks, while the visual style comes from aspecto or inline colors from Piel. Sizes pass
 * through aEscala and tamLetra, so LocalEscala scales every icon and font from one place. Campo
 * keeps its text in a remembered TextFieldValue state that it shares with a CampoActivoImpl
 * registered in the navigator, and typing and dictation both write that same state. Texto is the
 * common text renderer, and TextoQueCabe measures shrinking copies of its style to pick the
 * largest that fits.
 */
package com.zaldetec.nativa.ui

import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.zaldetec.nativa.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Tmdb
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Enfocable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zaldetec.nativa.nav.CampoActivo
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.LocalNav
import kotlinx.coroutines.delay
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntRect
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.nav.Navegador
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Lock
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.painterResource
import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.runtime.DisposableEffect
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.TextUnit

/** Sombra negra translúcida, desplazada un punto hacia abajo y con desenfoque 3. */
private val SOMBRA = Shadow(Color(0x99000000), Offset(0f, 1f), 3f)

/** Hueco horizontal del ancho dado. */
@Composable
internal fun Ancho(ancho: Dp) {
    Spacer(Modifier.width(ancho))
}

/**
 * Botón enfocable con icono y/o texto según [estilo]. Sin [habilitado] se atenúa; [ajustarTv] reduce
 * el relleno en TV y [ocupaTodo] lo extiende a todo el ancho.
 */
@Composable
fun Boton(
    texto: String,
    alPulsar: () -> Unit,
    icono: ImageVector? = null,
    estilo: Estilo = Estilo.NORMAL,
    etiqueta: String = texto,
    colorTexto: Color? = null,
    habilitado: Boolean = true,
    alMantener: (() -> Unit)? = null,
    alEnfocar: (() -> Unit)? = null,
    ajustarTv: Boolean = false,
    ocupaTodo: Boolean = false,
    colorIcono: Color? = null,
    modifier: Modifier = Modifier,
    lineas: Int = 1,
    valores: PaddingValues? = null,
    activo: Boolean = true,
) {
    // aspecto maps the style to fill, letter color, border, font size, weight, padding and corner
    // radius, and everything below reads from ap.
    val ap = aspecto(estilo)
    val m = LocalMedidas.current
    // TENUE con cristal activo y sin color propio (o con el rosa): letra blanca e icono rosa.
    val letraBlanca = estilo == Estilo.TENUE && (colorTexto == null || colorTexto == Piel.ROSA) && Cristal.activo
    // An explicit colorTexto wins over the style's letter color except when letraBlanca applies;
    // for example TENUE with colorTexto null while Cristal.activo is true gives white text.
    val colorLetra = if (letraBlanca) Color.White else colorTexto ?: ap.letra
    // These three styles draw only the icon, and texto then becomes the icon's contentDescription
    // instead of visible text.
    val esIcono = estilo in listOf(Estilo.ICONO, Estilo.REDONDO, Estilo.MARCA)
    // En TV: 80 % del relleno lateral y 60 % del vertical.
    val rellenoEfectivo = valores
        ?: if (ajustarTv && m.tv) PaddingValues(ap.relleno.calculateLeftPadding(LayoutDirection.Ltr) * 0.8f, ap.relleno.calculateTopPadding() * 0.6f, ap.relleno.calculateRightPadding(LayoutDirection.Ltr) * 0.8f, ap.relleno.calculateBottomPadding() * 0.6f)
        else ap.relleno

    // A disabled button is dimmed to 35 % and passed enfocable = false; alMantener is wired to
    // Enfocable's alMenu, and sobreAcento is set only for the ROSA style.
    Enfocable(
        etiqueta,
        modifier = modifier.then(if (!habilitado) Modifier.alfa(0.35f) else Modifier),
        radio = ap.radio,
        enfocable = habilitado,
        alPulsar = alPulsar,
        alEnfocar = alEnfocar,
        alMenu = alMantener,
        sobreAcento = estilo == Estilo.ROSA,
    ) { enFoco ->
        val base = (if (ocupaTodo) Modifier.fillMaxWidth() else Modifier)
            .then(
                if (estilo in listOf(Estilo.NORMAL, Estilo.CONTORNO, Estilo.REDONDO))
                    Modifier.controlOCristal(RoundedCornerShape(ap.radio), ap.fondo, ap.borde)
                else if (estilo == Estilo.ROSA && ap.fondo != null)
                    Modifier.encendidoOCristal(RoundedCornerShape(ap.radio), ap.fondo)
                // Resto: fondo y borde propios del aspecto, si los tiene.
                else Modifier
                    .then(if (ap.fondo != null) Modifier.background(ap.fondo, RoundedCornerShape(ap.radio)) else Modifier)
                    .then(if (ap.borde != null) Modifier.border(1.dp, ap.borde, RoundedCornerShape(ap.radio)) else Modifier)
            )
            .padding(rellenoEfectivo)
        // base picks the surface. NORMAL, CONTORNO and REDONDO go through controlOCristal, and
        // ROSA with a fill goes through encendidoOCristal. With ocupaTodo, icon and text are
        // centered in the full width with 8 dp between them; otherwise they start at the left.
        Row(
            modifier = base,
            horizontalArrangement = Arrangement.spacedBy(8.dp, if (ocupaTodo) Alignment.CenterHorizontally else Alignment.Start),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon-only styles get a fixed size (REDONDO 22, MARCA 28, ICONO 24). With text, the
            // icon is the font size plus 3, so NORMAL's 13 gives 16, and the result is multiplied
            // by the interface scale.
            if (icono != null) {
                val tamIcono = if (esIcono) when (estilo) {
                    Estilo.REDONDO -> 22f
                    Estilo.MARCA -> 28f
                    else -> 24f
                } else ap.tam + 3f
                // Tint priority is colorIcono first, then pink when letraBlanca is on, then the
                // letter color.
                Icon(
                    icono,
                    contentDescription = if (esIcono) texto else null,
                    modifier = Modifier.size(aEscala(tamIcono)).brinco(icono),
                    tint = colorIcono ?: if (letraBlanca) Piel.ROSA else colorLetra,
                )
            }
            // Shadows are dropped for BLANCO and ROSA, and multi-line labels are centered.
            // sobreRosa is set for ROSA without a custom color, or for letraBlanca, which makes
            // Texto use sombraSobreRosa instead of SOMBRA.
            if (!esIcono) Texto(texto, ap.tam, colorLetra, ap.peso, lineas = lineas, sombra = estilo != Estilo.BLANCO && estilo != Estilo.ROSA,
                alineacion = if (lineas > 1) TextAlign.Center else null,
                sobreRosa = (estilo == Estilo.ROSA && colorTexto == null) || letraBlanca)
        }
    }
}

/**
 * Wraps content in a box capped at 2000 dp wide, with content aligned to the top-left.
 */
@Composable
fun CajaRellena(modifier: Modifier = Modifier, contenido: @Composable() (() -> Unit)) {
    Box(modifier = modifier.widthIn(max = 2000.dp), contentAlignment = Alignment.TopStart) {
        contenido()
    }
}

/**
 * Focusable text field that takes no touches or typing until it is entered. Entering registers it
 * with the navigator and sets escribiendo, which opens the keyboard. With voz, the menu action and
 * taps can start voice dictation. With usarCaja, an extra focus target for dictation sits at the
 * field's right edge.
 */
@Composable
fun Campo(
    etiqueta: String, valor: String, alCambiar: (String) -> Unit,
    modificador: Float = 420f, guia: String? = null, permitirEscribir: Boolean = false,
    soloLectura: Boolean = false, caracteres: Int? = null, texto: String = etiqueta,
    icono: ImageVector? = null, descripcion: String? = null,
    alPulsar: (() -> Unit)? = null, alEntrar: (() -> Unit)? = null,
    escribiendoAlEmpezar: Boolean = false,
    conDibujo: Boolean = true, voz: Boolean = !permitirEscribir && !soloLectura,
    esTv: Boolean = false,
    dictarAlEmpezar: Boolean = false, alDictarAlEmpezar: (() -> Unit)? = null,
    secreto: Boolean = false, numerico: Boolean = false,
) {
    val nav = LocalNav.current
    val app = LocalApp.current
    val medidas = LocalMedidas.current
    // usarCaja requires the esTv argument, voz and a TV measure set all at once; only then is the
    // field measured and the dictation target added.
    val usarCaja = esTv && voz && medidas.tv
    // The cursor starts at the end of the initial valor.
    val valorEstado = remember {
        mutableStateOf(TextFieldValue(valor, TextRange(valor.length)))
    }
    var valorCampo by valorEstado
    // A new valor from the caller resyncs the field only while the navigator has no active field,
    // so while any field is being edited an outside change is not pushed in. On resync the cursor
    // moves to the end of the text.
    if (valorCampo.text != valor && nav.campo == null) {
        valorCampo = TextFieldValue(valor, TextRange(valor.length))
    }
    // escribiendo is the editing flag. It is passed as state to CampoActivoImpl, the tap handler,
    // the key handler and campoDictar, so any of them can end editing.
    val escribiendoEstado = remember { mutableStateOf(false) }
    var escribiendo by escribiendoEstado
    var enfocado by remember { mutableStateOf(false) }
    val pedirFoco = remember { FocusRequester() }
    val entorno = LocalFocusManager.current
    val vista = LocalView.current
    val ctx = LocalContext.current
    // SinCapturas stays composed only while a writable field holds focus; when it leaves
    // composition, its effect decrements the count again.
    if (permitirEscribir && enfocado) {
        SinCapturas()
    }

    // Remembered once. It reads and writes the valorCampo state directly, so nav always sees
    // the current text and cursor.
    val activo = remember {
        // Because remember has no keys here, the alCambiar and alEntrar captured are the ones from
        // the first composition.
        CampoActivoImpl(valorEstado, alCambiar, nav, entorno, app, vista, null, escribiendoEstado, ctx, alEntrar)
    }
    // Filled by Enfocable through alRegistrado; it stays null until then, and entrar does nothing
    // while it is null.
    val elementoEstado = remember { mutableStateOf<ElementoUi?>(null) }
    var elemento by elementoEstado
    // Al dejar la pantalla, el campo deja de ser el activo del navegador.
    DisposableEffect(activo) { onDispose { if (nav.campo === activo) nav.campo = null } }
    // Mientras se escribe: pide el foco, abre el teclado y sale del campo
    // cuando el teclado, ya mostrado, se oculta.
    LaunchedEffect(escribiendo) {
        // The effect is keyed on escribiendo, so setting it to false also cancels the polling loop
        // below.
        if (!escribiendo) return@LaunchedEffect
        // requestFocus can throw when the requester is not attached yet; the exception is
        // swallowed and the keyboard is still requested.
        try {
            pedirFoco.requestFocus()
        } catch (_: Exception) {
        }
        teclado(ctx, vista, true)
        // hubo records that the keyboard was seen at least once. Only a visible-to-hidden change
        // ends editing, so the field is not left while the keyboard is still opening. Insets are
        // polled every 60 ms; for example, a keyboard visible from 120 ms and closed at 900 ms
        // triggers salir on the next tick.
        var hubo = false
        while (escribiendo) {
            delay(60)
            val tecladoVisible = ViewCompat.getRootWindowInsets(vista)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            when {
                tecladoVisible -> hubo = true
                hubo -> {
                    activo.salir()
                    return@LaunchedEffect
                }
            }
        }
    }
    // delMando is compared with System.currentTimeMillis below, so it holds a millisecond time,
    // with 0 meaning no request; it also keys the effect that reacts to it.
    val delMando = com.zaldetec.nativa.ui.Dictado.delMando
    // Dictated text obeys the same limit and digit filter as typed text before it is stored and reported.
    val arranqueDictado = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
        campoAlDictado(caracteres, { t ->
            val d = if (numerico) t.filter { it.isDigit() } else t
            campoPonerTexto(valorEstado, TextFieldValue(d, TextRange(d.length)))
            alCambiar(d)
        }, alPulsar, valorEstado, resultado)
    }

    // Focuses the field's element if the navigator is elsewhere, hands the active field to
    // nav.entrarCampo, then sets escribiendo, which starts the keyboard effect.
    fun entrar() {
        // Does nothing until Enfocable has reported its element through alRegistrado.
        val el = elemento ?: return
        if (nav.foco !== el) nav.enfocar(el)
        nav.entrarCampo(activo, el)
        escribiendo = true
    }

    // campoDictar ends editing first if escribiendo is on, then launches the recognizer.
    fun dictar() = campoDictar(activo, etiqueta, arranqueDictado, app, escribiendoEstado)

    // The 300 ms delay gives Enfocable time to report its element; if it still has not, entrar
    // returns without entering. Auto-editing is skipped when dictation on start is requested.
    LaunchedEffect(Unit) {
        if (escribiendoAlEmpezar && !dictarAlEmpezar) {
            delay(300)
            entrar()
        }
    }
    // After 400 ms the callback runs, the element is focused if known, and dictation starts even
    // when no element has been registered yet.
    LaunchedEffect(dictarAlEmpezar) {
        if (!dictarAlEmpezar) return@LaunchedEffect
        delay(400)
        alDictarAlEmpezar?.invoke()
        val el = elemento
        if (el != null && nav.foco !== el) nav.enfocar(el)
        dictar()
    }
    // Dictado pedido desde el mando hace poco: lo abre en el campo que se está escribiendo.
    LaunchedEffect(delMando) {
        // Acts only on a real request, for a voice field on a TV, while this very field is being
        // edited.
        if (delMando == 0L || !voz || !medidas.tv || !escribiendo || nav.campo !== activo) return@LaunchedEffect
        // Requests older than 2000 ms are ignored. A request at time t seen at t+300 ms waits 1500
        // ms and dictates at about t+1800 ms, but only if this field is still the one being
        // edited.
        if (System.currentTimeMillis() - delMando > 2000) return@LaunchedEffect
        delay(1500)
        if (escribiendo && nav.campo === activo) dictar()
    }
    val rosa = Piel.ROSA
    // The size is set directly in sp, so unlike tamLetra it is not multiplied by LocalEscala nor
    // divided by the system font scale.
    val escalaTv = if (conDibujo && medidas.escala != 1f) 16f else 15f
    // Slot 1 receives the field's layout coordinates on every positioning pass.
    var bordeCampo = remember { arrayOfNulls<androidx.compose.ui.layout.LayoutCoordinates>(2) }
    var cajaCx by remember { mutableStateOf<androidx.compose.ui.unit.IntRect?>(null) }
    // The field's local bounds are widened by 12 px on each side. A field 200 px wide gives a box
    // spanning -12..212.
    val campo2 = if (usarCaja) Modifier.onGloballyPositioned { c ->
        bordeCampo[1] = c
        // Only the size is read, so the rectangle is recomputed on every layout and stays relative
        // to the field.
        cajaCx = bordeCampo[1]?.size?.let { b ->
            androidx.compose.ui.unit.IntRect(-12, -12, b.width + 12, b.height + 12)
        }
    } else Modifier
    // Holds the field and, when usarCaja is on, the dictation target laid over its right side.
    Box(campo2, contentAlignment = Alignment.TopStart) {
        // A click enters editing, the menu action dictates when voz is on, and alRegistrado stores
        // the element that entrar and the dictation effects focus.
        Enfocable(
            texto,
            radio = 12.dp,
            alPulsar = { entrar() },
            alMenu = if (voz) ({ dictar() }) else null,
            alRegistrado = { elemento = it },
        ) { enfocadoNav ->
            val ver = remember { mutableStateOf(false) }
            // The width is modificador in plain dp (420 by default), not scaled. The tap handler
            // is keyed only on voz, so it is rebuilt only when voz changes; it gets the shared
            // states so it can read and change editing and the element.
            Row(
                modifier = Modifier.width(modificador.dp)
                    .pointerInput(voz, TapCampoHandler(app, nav, voz, activo, etiqueta, arranqueDictado, escribiendoEstado, false, ver, elementoEstado))
                    .padding(horizontal = 24.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leading icon is tinted pink and carries descripcion for accessibility.
                if (icono != null) {
                    Image(
                        icono, contentDescription = descripcion, colorFilter = ColorFilter.tint(rosa),
                        modifier = Modifier.padding(end = 12.dp),
                    )
                }
                // Takes all the row width left after the optional icon.
                Box(Modifier.weight(1f)) {
                    // The field is enabled only if it is writable, not read-only and being edited,
                    // and it is read-only whenever editing is off. The cursor is transparent
                    // unless the field is both being edited and focused. The text turns pink under
                    // navigator focus. Numeric wins over password for the keyboard type, yet
                    // secreto still masks the text. The Done action calls activo.intro.
                    BasicTextField(
                        value = valorCampo,
                        // The limit, and digits only on a numeric field (soloLectura fields are disabled, see enabled).
                        onValueChange = { candidato -> campoCambiarValor(caracteres, numerico, alCambiar, valorEstado, candidato) },
                        // Fuera de la escritura el campo no toma toques: los recibe TapCampoHandler, que entra en él.
                        enabled = permitirEscribir && !soloLectura && escribiendo,
                        readOnly = !escribiendo,
                        singleLine = true,
                        cursorBrush = SolidColor(if (escribiendo && enfocado) rosa else Color.Transparent),
                        textStyle = TextStyle(color = if (enfocadoNav) rosa else Color.White, fontSize = escalaTv.sp),
                        keyboardActions = KeyboardActions(onDone = { activo.intro() }),
                        keyboardOptions = KeyboardOptions(keyboardType = if (numerico) KeyboardType.Number else if (secreto) KeyboardType.Password else KeyboardType.Text),
                        visualTransformation = if (secreto) PasswordVisualTransformation() else VisualTransformation.None,
                        modifier = Modifier.fillMaxWidth()
                            .onPreviewKeyEvent(CampoKeyHandler(vista, nav, escribiendoEstado))
                            .focusRequester(pedirFoco).onFocusChanged {
                                // enfocado mirrors Compose focus; it drives the cursor color and
                                // whether SinCapturas is composed.
                                enfocado = it.isFocused
                            },
                        decorationBox = { caja ->
                            val hayTexto = valorCampo.annotatedString.text.isNotBlank()
                            Box {
                                // The hint shows only outside editing and when the text is blank,
                                // so text of only spaces also shows it; guia takes precedence over
                                // etiqueta.
                                if (!hayTexto && !escribiendo) {
                                    BasicText(guia ?: etiqueta, style = TextStyle(color = rosa, fontSize = escalaTv.sp))
                                }
                                // The real input is drawn over the hint inside the same box.
                                caja()
                            }
                        },
                    )
                }
            }
        }
        // Copying the delegated state to a local lets the null check below smart-cast it.
        val caja = cajaCx
        if (usarCaja && caja != null) {
            val densidad = LocalDensity.current
            // The target's top-left is the right edge and top of the widened box, and its side is
            // the box height. A field 200 by 48 px gives a box from -12 to 212 and -12 to 60, so
            // the target sits at (212, -12) and is 72 px square, converted to dp.
            Box(Modifier.offset { IntOffset(caja.right, caja.top) }) {
                Enfocable(
                    "Dictar",
                    radio = 10.dp,
                    alPulsar = { dictar() },
                ) {
                    // Empty square that only gives the Enfocable its size and focus highlight.
                    with(densidad) { Box(Modifier.size(caja.height.toDp())) }
                }
            }
        }
    }
}

// Dictado por voz del campo: si el campo ya está en edición se sale de él, y se lanza el
// reconocedor fijado; si no hay uno fijado o falla, se prueba con el reconocedor del sistema.
internal fun campoDictar(
    c: CampoActivo, aviso: String, lanza: ManagedActivityResultLauncher<Intent, ActivityResult>,
    app: App, useState: MutableState<Boolean>
) {
    // A field in editing leaves it before the recognizer opens.
    if (useState.value) c.salir()
    // Asks for free-form speech in the app's language, or the device locale tag when Idiomas.app()
    // is empty, with the translated aviso as the prompt.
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
    // A fixed recognizer component is tried first on a copy of the intent; if launching it throws,
    // control falls through to the plain intent.
    val comp = Dictado.fijado()
    if (comp != null) {
        try {
            lanza.launch(Intent(i).setComponent(comp))
            return
        } catch (_: Exception) {
        }
    }
    // If no activity can take the plain intent either, the launch exception becomes a message to
    // the user through app.avisar.
    try { lanza.launch(i) } catch (_: Exception) {
        app.avisar("Este dispositivo no tiene dictado por voz.")
    }
}


// Entra al campo: enfoca su elemento si el navegador tiene otro, lo marca en edición
// y lo registra como campo activo.
internal fun campoEntrar(nav: Navegador, c: CampoActivo, enfocado: MutableState<ElementoUi?>,
    abierto: MutableState<Boolean>) {
    // Focus moves only when a registered element differs from the current focus by equality. The
    // editing flag is set before the field becomes nav.campo.
    val raiz = campoElemento(enfocado)
    if (raiz != null && nav.foco != raiz) {
        nav.enfocar(raiz)
    }
    abierto.value = true
    nav.campo = c
}


/**
 * Thin accessors that read or replace a whole MutableState value.
 */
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
    // Takes the first transcript, trimmed; a cancelled result or one without data yields null, and
    // then nothing is stored and no callback runs.
    var s = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        ?.trim()
    if (!s.isNullOrEmpty()) {
        // take keeps at most temText characters: with a limit of 10, "buscar películas" becomes
        // "buscar pel", and the cursor goes to its end.
        if (temText != null) s = s.take(temText)
        campoPonerTexto(campo, TextFieldValue(s, TextRange(s.length)))
        // doModo runs after the text is stored, and onDone only after doModo.
        doModo(s)
        onDone?.invoke()
    }
}

private fun campoAlPosicionar(
    rectas: Array<LayoutCoordinates?>,
    rectMic: MutableState<IntRect?>,
    it: LayoutCoordinates
) {
    // Slot 0 holds the field box's coordinates; storing it and remeasuring keeps the mic rectangle
    // relative to the latest box.
    rectas[0] = it; medirMic(rectas, rectMic)
}

private fun campoAlEntrar(nav: Navegador, c: CampoActivo, enfocado: MutableState<ElementoUi?>, abierto: MutableState<Boolean>) {
    // Delegates unchanged to campoEntrar.
    campoEntrar(nav, c, enfocado, abierto)
}

private fun campoAlDictar(
    c: CampoActivo,
    aviso: String,
    lanza: ManagedActivityResultLauncher<Intent, ActivityResult>,
    app: App,
    st: MutableState<Boolean>
) {
    // Delegates unchanged to campoDictar.
    campoDictar(c, aviso, lanza, app, st)
}

private fun campoAlElemento(
    raiz: MutableState<ElementoUi?>,
    e: ElementoUi
) {
    // Stores the element reported for the field.
    campoPonerElemento(raiz, e)
}

// Piezas del campo de texto: foco, textos e iconos, el boton de mostrar/ocultar,
// el boton del microfono y su medicion, el filtrado del valor y el teclado.

// Solo deja enfocar el campo mientras puedeFocus esta activo.
private fun FocusProperties.campoFoco(puedeFocus: MutableState<Boolean>) {
    // canFocus takes the state's value at the moment focus properties are evaluated.
    canFocus = puedeFocus.value
}

// Etiqueta del campo en color tenue con el tamano de letra indicado.
@Composable
private fun CampoEtiqueta(etiqueta: String, tam: Float) {
    // Translated label in the muted color, with its size passed through tamLetra.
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
    // A click flips oculto; both the icon and its translated description follow the current value.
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
    // With medir on, each layout stores the mic's coordinates in slot 1 and recomputes its
    // rectangle against the box in slot 0.
    Icon(
        Icons.Rounded.Mic,
        Traducir.t("Dictar"),
        Modifier.clip(CircleShape)
            .clickable { dictar() }
            .then(
                if (medir) {
                    Modifier.onGloballyPositioned {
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
    // Small translated helper text at 11 before scaling.
    Text(Traducir.t(texto), color = Piel.TENUE, fontSize = tamLetra(11f))
}

// La accion del teclado confirma el campo.
private fun KeyboardActionScope.campoIntro(intro: () -> Unit) {
    // Runs the given confirm action from the keyboard action.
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
    // The length cut happens before the digit filter: with a limit of 3, "a12b3" is cut to "a12"
    // and then filtered to "12".
    var texto = if (maxCaracteres != null) nuevo.annotatedString.text.take(maxCaracteres) else nuevo.annotatedString.text
    if (soloDigitos) {
        texto = texto.filter { it.isDigit() }
    }
    // Selection and composition ranges are carried over from the editor's candidate value.
    valor.value = TextFieldValue(AnnotatedString(texto), nuevo.selection, nuevo.composition)
    // The caller always receives the cut and filtered text.
    alCambiar(texto)
}

// Mensaje del campo.
@Composable
private fun CampoMensaje(texto: String) {
    // Translated message at 12 before scaling, in the default text color.
    Text(Traducir.t(texto), fontSize = tamLetra(12f))
}

// Posicion del hueco del microfono.
private fun Density.campoPosicionMic(rect: IntRect): IntOffset = rect.topLeft

// Hueco con el tamano medido del microfono.
@Composable
private fun BoxScope.CampoHuecoMic(density: Density, rect: IntRect) {
    // Sizes the placeholder from the rectangle's pixel size converted to dp.
    Box(Modifier.size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() }))
}

// Guarda la posicion y el tamano del microfono relativos a la caja del campo.
private fun medirMic(coordenadas: Array<LayoutCoordinates?>, rectMic: MutableState<IntRect?>) {
    // Nothing is measured until the box coordinates exist.
    val caja = coordenadas[0] ?: return
    val mic = coordenadas[1]
    // Both layouts must still be attached. The mic's position inside the box is truncated to whole
    // pixels, so (180.6, 8.2) becomes (180, 8), paired with the mic's own size.
    if (mic != null && caja.isAttached && mic.isAttached) {
        val posicion = caja.localPositionOf(mic, Offset.Zero)
        rectMic.value = IntRect(IntOffset(posicion.x.toInt(), posicion.y.toInt()), mic.size)
    }
}

// Muestra u oculta el teclado en pantalla para la vista dada.
internal fun teclado(context: Context, view: View, mostrar: Boolean) {
    // Without an input method manager it returns quietly. Showing is done for the view, and hiding
    // goes through the view's window token.
    val imm = context.getSystemService(InputMethodManager::class.java) ?: return
    if (mostrar) {
        imm.showSoftInput(view, 0)
        return
    }
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/** Casilla con check + etiqueta. */
@Composable
fun Casilla(
    texto: String,
    marcado: Boolean,
    alCambiar: (Boolean) -> Unit,
    ancho: Dp? = null,
    etiqueta: String = texto,
    activo: Boolean = true,
    /** true = este toggle es solo local: se pinta sin marca, con el texto
     * tenue y un candado detrás. */
    local: Boolean = false
) {
    // A click reports the opposite of marcado; an inactive box is dimmed to 35 % and activo is
    // passed in the fourth position.
    Enfocable(
        etiqueta,
        if (activo) Modifier else Modifier.alfa(0.35f),
        8.dp,
        activo,
        onClick = { alCambiar(!marcado) }
    ) {
        // A fixed width is applied only when ancho is given.
        Row(
            Modifier
                .let { m -> ancho?.let { m.width(it) } ?: m }
                .padding(start = 8.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // local overrides marcado: with marcado and local both true, the box is drawn empty
            // with a muted tint, the text is muted and the lock icon follows.
            val icono = if (marcado && !local) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank
            Icon(
                icono,
                null,
                Modifier.size(aEscala(22f)),
                tint = if (marcado && !local) Piel.ROSA else Piel.TENUE
            )
            Texto(texto, tamano = 14f, color = if (local) Piel.TENUE else Piel.TEXTO)
            if (local) Icon(Icons.Default.Lock, null, Modifier.size(aEscala(16f)), tint = Piel.TENUE)
        }
    }
}

/** Filtro tipo pill. */
@Composable
fun Chip(
    texto: String,
    sel: Boolean,
    alClic: () -> Unit,
    icono: ImageVector? = null,
    etiqueta: String = texto,
    /** Si se pasa, el chip se rellena con este color (esté o no
     * seleccionado). Sin él: rosa si está seleccionado. */
    colorActivo: Color? = null,
    activo: Boolean = true,
    iconoFinal: ImageVector? = null,
    compacto: Boolean = false,
    conBorde: Boolean = true,
    soloIcono: Boolean = false
) {
    // The fill uses colorActivo first, then pink when selected, then translucent white.
    val fondo = colorActivo ?: if (sel) Piel.ROSA else Color(0x22FFFFFF)
    // Seleccionado con el rosa por defecto: se resalta y el texto va en blanco.
    val resaltado = sel && colorActivo == null
    // Text is white on the default pink, the app background color on a custom fill, and the normal
    // text color otherwise.
    val colorTexto = when {
        resaltado -> Color.White
        colorActivo != null -> Piel.FONDO
        else -> Piel.TEXTO
    }
    // The fifth argument repeats the resaltado condition.
    Enfocable(
        etiqueta,
        if (!activo) Modifier.alfa(0.35f) else Modifier,
        8.dp,
        activo,
        sel && colorActivo == null,
        alClic
    ) {
        // A radius of 999 dp rounds the ends into a pill. The border appears only when conBorde is
        // set, the chip is unselected and no custom color is given. Compact padding is 10 by 4 dp
        // instead of 14 by 7.
        Row(
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(fondo)
                .then(
                    if (conBorde && !sel && colorActivo == null)
                        Modifier.border(1.dp, Piel.TEXTO.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                    else Modifier
                )
                .padding(
                    horizontal = if (compacto) 10.dp else 14.dp,
                    vertical = if (compacto) 4.dp else 7.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (icono != null) Icon(icono, null, Modifier.size(aEscala(13f)), tint = colorTexto)
            // Highlighted chips use a font size of 13 instead of 12.
            if (!soloIcono) Texto(texto, tamano = if (resaltado) 13f else 12f, color = colorTexto)
            if (iconoFinal != null) Icon(iconoFinal, null, Modifier.size(aEscala(13f)), tint = colorTexto)
        }
    }
}

/**Piezas reutilizables.*/

@Composable
private fun chipContent(
    activo: Boolean,
    alerta: Color?,
    fondo: Color,
    compacto: Boolean,
    pendiente: Boolean,
    fg: Color,
    icono: ImageVector?,
    etiqueta: String,
    multilinea: Boolean,
    aguaTexto: Boolean,
    iconoFinal: ImageVector?,
    conCristal: Boolean
) {
    // The frame is chosen in order: with an alerta color, a plain rounded fill; when active,
    // encendidoOCristal; otherwise controlOCristal.
    val base = Modifier
    val marco = when {
        alerta != null -> base.background(fondo, RoundedCornerShape(8.dp))
        activo -> base.encendidoOCristal(RoundedCornerShape(8.dp), fondo)
        else -> base.controlOCristal(RoundedCornerShape(8.dp), fondo)
    }.then(
        if (compacto) Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        else Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
    )

    Row(
        modifier = marco,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compacto) 5.dp else 6.dp)
    ) {
        // A pending state shows a spinner in place of the leading icon.
        when {
            pendiente -> CircularProgressIndicator(
                modifier = Modifier.size(aEscala(if (compacto) 12f else 14f)),
                strokeWidth = 2.dp, color = fg
            )
            icono != null -> Icon(
                imageVector = icono, contentDescription = null,
                modifier = Modifier.size(aEscala(if (compacto) 14f else 16f)), tint = fg
            )
        }
        // The label is kept to one line, semibold, and one size smaller when compact.
        Texto(
            texto = etiqueta,
            tamano = if (compacto) 12f else 13f,
            color = fg,
            peso = FontWeight.SemiBold,
            maxLineas = 1,
        )
        // The trailing icon is 16 before scaling, whether compact or not.
        if (iconoFinal != null) {
            Icon(
                imageVector = iconoFinal, contentDescription = null,
                modifier = Modifier.size(aEscala(16f)), tint = fg
            )
        }
    }
}

/**
 * Small tag on a rounded fill. Its sizes are plain dp and sp, so unlike Chip it does not follow
 * the interface scale.
 */
@Composable
fun Etiqueta(
    texto: String,
    color: Color = Piel.TEXTO,
    fondo: Color = Color(0x33FFFFFF),
    icono: ImageVector? = null,
    pendiente: Boolean = false
) {
    Row(
        modifier = Modifier
            .background(fondo, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        when {
            // The spinner takes precedence over the icon.
            pendiente -> CircularProgressIndicator(
                modifier = Modifier.size(12.dp), strokeWidth = 1.8.dp, color = color
            )
            icono != null -> Icon(icono, null, Modifier.size(14.dp), tint = color)
        }
        // The text is translated and kept to one line.
        Text(
            text = Traducir.t(texto),
            color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
fun Hueco(alto: Dp) = Spacer(Modifier.height(alto))

@Composable
fun Logo(tam: Dp) {
    // Draws the app symbol drawable, square at the given size, with no accessibility description.
    Image(
        painter = painterResource(R.drawable.simbolo),
        contentDescription = null,
        modifier = Modifier.size(tam)
    )
}

@Composable
fun Nota(
    texto: String,
    tamano: Float = 12f,
    color: Color = Piel.TENUE,
    modifier: Modifier = Modifier
) {
    // Muted, translated text at 12 by default, drawn with Texto's default shadow.
    Texto(texto, tamano, color, modifier = modifier)
}

@Composable
fun Raya() {
    // One-pixel-thick divider in the border color.
    HorizontalDivider(thickness = 1.dp, color = Piel.BORDE)
}

@Composable
fun Selector(
    prefijo: String, opciones: List<String>, elegido: Int,
    alCambiar: (Int) -> Unit, anchoDp: Float? = null, grande: Boolean = true,
    etiqueta: String? = null, enabled: Boolean = true,
) {
    // app.lista receives the prefix, the options, the current index and alCambiar, which is what
    // lets the user change the choice.
    val app = LocalApp.current
    // An out-of-range index shows an empty value: elegido 5 with three options gives "".
    val texto = etiqueta ?: opciones.getOrElse(elegido) { "" }
    // Radio de las esquinas; con grande = true el control es más compacto.
    val radio = if (grande) 10.dp else 12.dp
    // The focus label combines prefix and value, as in "Idioma: Español"; a disabled selector is
    // dimmed to 35 %.
    Enfocable(
        "$prefijo: $texto",
        if (enabled) Modifier else Modifier.alfa(0.35f),
        radio,
        enabled,
        onClick = { app.lista(prefijo, opciones, elegido, alElegir = alCambiar) },
    ) { _ ->
        Row(
            (if (anchoDp != null) Modifier.width(aEscala(anchoDp)) else Modifier)
                .controlOCristal(RoundedCornerShape(radio), Color(0x22FFFFFF), Piel.BORDE)
                .padding(
                    if (grande) PaddingValues(10.dp, 1.dp, 4.dp, 1.dp)
                    else PaddingValues(12.dp, 7.dp, 6.dp, 7.dp)
                ),
            horizontalArrangement = Arrangement.spacedBy(if (grande) 2.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The large variant stacks the prefix at 9 over the value at 12; the small one shows
            // only the value at 13. The weight fills only with a fixed width, so otherwise the row
            // hugs its text.
            if (grande) {
                Column(
                    Modifier.weight(1f, fill = anchoDp != null).padding(vertical = 3.dp)
                ) {
                    Texto(
                        prefijo,
                        9f,
                        Piel.TENUE,
                        lineas = 1
                    )
                    Texto(
                        texto, 12f, Piel.TEXTO,
                        FontWeight.SemiBold, lineas = 1
                    )
                }
            } else {
                Box(Modifier.weight(1f, fill = anchoDp != null)) {
                    Texto(
                        texto, 13f, Piel.TEXTO,
                        FontWeight.SemiBold, lineas = 1
                    )
                }
            }
            // The dropdown arrow is 18 for the large variant and 22 for the small one, before
            // scaling.
            Icon(
                Icons.Rounded.ArrowDropDown, null,
                Modifier.size(aEscala(if (grande) 18f else 22f)),
                tint = Piel.TENUE
            )
        }
    }
}

/** Mientras está compuesto, cuenta la ventana de la actividad en [SinCapturasCuenta]; al salir,
 *  la descuenta. */
@Composable
private fun SinCapturas() {
    // When no Activity is found in the chain, the window is null and null is still passed for both
    // +1 and -1, so the calls stay paired.
    val view = LocalView.current
    DisposableEffect(Unit) {
        // Se recorre la cadena de ContextWrapper hasta dar con la actividad.
        val window = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.window
        SinCapturasCuenta.poner(window, +1)
        onDispose { SinCapturasCuenta.poner(window, -1) }
    }
}

/** Fuente de los títulos grandes en negrita (ver [Texto]). */
val OUTFIT = FontFamily(
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_semibold, FontWeight.SemiBold),
)

/** Texto de la app: tamaño escalado, sombra opcional, traducción y banderas. Los títulos grandes en
 * negrita pasan a [OUTFIT] SemiBold. */
@Composable
fun Texto(
    texto: String,
    tam: Float = 14f,
    color: Color = Piel.TEXTO,
    peso: FontWeight? = null,
    modifier: Modifier = Modifier,
    maxLineas: Int = Int.MAX_VALUE,
    sombra: Boolean = true,
    alineacion: TextAlign? = null,
    cursiva: Boolean = false,
    altoLinea: Float? = null,
    sobreRosa: Boolean = false,
    desbordar: Boolean = false,
    traducir: Boolean = true,
    minLineas: Int = 1,
    banderas: Boolean = false,
    lineas: Int = maxLineas,
    tamano: Float = tam,
    alMedir: (TextLayoutResult) -> Unit = {},
) {
    // Bold or heavier text whose scaled size reaches 17 switches to OUTFIT SemiBold. Titulo's 20
    // at scale 1 qualifies, while a Bold 13 needs a scale of about 1.31 (13 × 1.31 = 17.03) to
    // qualify.
    val titulo = LocalEscala.current * tamano >= 17f && peso != null && peso.weight >= 700
    // Returns null when banderas is off, which sends rendering to the plain path at the end.
    val conBanderas = if (banderas) Banderas.conBanderas(texto, traducir) else null
    // Shadow precedence is sobreRosa first, ignoring sombra; otherwise SOMBRA unless the
    // lightweight or no-shadow performance flags are set. Line height defaults to 1.43 times the
    // size, so 14 gives 20.02 before tamLetra.
    val estilo = TextStyle(
        color = color,
        fontSize = tamLetra(tamano),
        fontWeight = if (titulo) FontWeight.SemiBold else peso,
        fontFamily = if (titulo) OUTFIT else null,
        shadow = if (sobreRosa) {
            sombraSobreRosa()
        } else if (sombra && !Rendimiento.ligero && !Rendimiento.sinSombrasDePrueba) {
            SOMBRA
        } else {
            null
        },
        fontStyle = if (cursiva) FontStyle.Italic else null,
        letterSpacing = with(LocalDensity.current) { 0.15.dp.toSp() },
        lineHeight = tamLetra((altoLinea ?: 1.43f) * tamano),
        localeList = Traducir.locales(),
    )
    // Sin ajuste de línea, el texto desborda en vez de cortarse con puntos suspensivos.
    val corte = if (desbordar) TextOverflow.Visible else TextOverflow.Ellipsis
    if (conBanderas != null) {
        // The flag path draws the prepared annotated text with its inline content. minLines is
        // clamped to lineas, so minLineas 3 with lineas 1 becomes 1.
        Text(
            conBanderas.first,
            modifier,
            textAlign = alineacion,
            overflow = corte,
            softWrap = !desbordar,
            maxLines = lineas,
            minLines = if (minLineas > lineas) lineas else minLineas,
            inlineContent = conBanderas.second,
            onTextLayout = alMedir,
            style = estilo,
        )
        return
    }
    // With traducir false the text is drawn as given, as Cap does after translating it itself.
    Text(
        if (traducir) Traducir.t(texto) else texto,
        modifier,
        textAlign = alineacion,
        overflow = corte,
        softWrap = !desbordar,
        maxLines = lineas,
        minLines = if (minLineas > lineas) lineas else minLineas,
        onTextLayout = alMedir,
        style = estilo,
    )
}

/** Texto que se achica en pasos de 0.05 (hasta [minimo] × [tam]) hasta caber en el espacio disponible;
 * si ningún nivel cabe, usa el más chico. */
@Composable
fun TextoQueCabe(
    texto: String,
    tam: Float,
    color: Color = Piel.TEXTO,
    peso: FontWeight? = null,
    maxLineas: Int = 2,
    minimo: Float = 0.6f,
    modifier: Modifier = Modifier,
) {
    // The constraints from BoxWithConstraints give the width and height the text has to fit in.
    BoxWithConstraints(modifier) {
        val measurer = rememberTextMeasurer()
        val escala = LocalEscala.current
        val traducido = Traducir.t(texto)
        // The steps go from 1 down by 0.05, and the 0.001 tolerance keeps a value like 0.5999 from
        // dropping the last step: minimo 0.6 gives nine steps, from 1.0 to 0.6.
        val niveles = remember(minimo) {
            generateSequence(1f) { it - 0.05f }.takeWhile { it >= minimo - 0.001f }.toList()
        }
        // Each step's style follows Texto's title rule for its own size, so smaller steps can fall
        // back from OUTFIT.
        val estilos = niveles.map { nivel ->
            val t = nivel * tam
            val titulo = t * escala >= 17f && peso != null && peso.weight >= 700
            TextStyle(
                fontSize = tamLetra(t),
                fontWeight = if (titulo) FontWeight.SemiBold else peso,
                fontFamily = if (titulo) OUTFIT else null,
                letterSpacing = with(LocalDensity.current) { 0.15.dp.toSp() },
                lineHeight = tamLetra(t * 1.43f),
                localeList = Traducir.locales(),
            )
        }
        val anchoMax = constraints.maxWidth
        val altoMax = constraints.maxHeight
        // Each style is measured at the available width with maxLineas, in order; the first one
        // with no visual overflow whose height fits the maximum wins.
        val factor = remember(traducido, estilos, anchoMax, altoMax, maxLineas) {
            val i = estilos.indexOfFirst { estilo ->
                val r = measurer.measure(
                    traducido,
                    estilo,
                    maxLines = maxLineas,
                    constraints = Constraints(maxWidth = anchoMax),
                )
                !r.hasVisualOverflow && r.size.height <= altoMax
            }
            // If no step fits, the smallest one is used.
            if (i >= 0) niveles[i] else niveles.last()
        }
        // The untranslated text is passed on because Texto translates it again. With tam 20 and a
        // winning step of 0.8, Texto draws at 16.
        Texto(texto, factor * tam, color, peso, maxLineas = maxLineas)
    }
}

/** Título que ya muestra la pantalla contenedora: [TituloParte] con icono no lo repite. */
val LocalSinTitulo: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

@Composable
fun Titulo(texto: String, tam: Float = 20f, color: Color = Piel.TEXTO) {
    // Bold, so at 20 and scale 1 Texto's title rule turns it into OUTFIT SemiBold.
    Texto(texto, tam, color, FontWeight.Bold)
}

/** Título de sección; con icono va en fila con el icono rosa delante. */
@Composable
fun TituloParte(texto: String, icono: ImageVector? = null) {
    // Only the icon form is skipped when its text equals LocalSinTitulo; the plain form is always
    // drawn.
    if (icono != null && texto == LocalSinTitulo.current) return
    if (icono == null) {
        Texto(texto, 13f, Piel.TEXTO, FontWeight.Bold)
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icono, contentDescription = null, modifier = Modifier.size(aEscala(20f)), tint = Piel.ROSA)
            Texto(texto, 17f, Piel.TEXTO, FontWeight.Bold)
        }
    }
}

/** Medida en dp multiplicada por la escala actual de la interfaz. */
@Composable
fun aEscala(valor: Float): Dp = (LocalEscala.current * valor).dp

/**
 * Alias of alpha that keeps the app's own naming.
 */
fun Modifier.alfa(valor: Float): Modifier = alpha(valor)

@Composable
private fun aspecto(estilo: Estilo): Aspecto = when (estilo) {
    Estilo.ROSA -> Aspecto(
        fondo = Piel.ROSA, letra = Color.White, borde = null,
        tam = 14f, peso = FontWeight.SemiBold,
        relleno = PaddingValues(horizontal = 20.dp, vertical = 10.dp), radio = 8.dp,
    )
    Estilo.NORMAL -> Aspecto(
        fondo = Color(0x33FFFFFF), letra = Piel.TEXTO, borde = null,
        tam = 13f, peso = FontWeight.Bold,
        relleno = PaddingValues(start = 14.dp, top = 10.dp, end = 16.dp, bottom = 10.dp), radio = 10.dp,
    )
    Estilo.BLANCO -> Aspecto(
        fondo = Color.White, letra = Piel.FONDO, borde = null,
        tam = 16f, peso = FontWeight.Bold,
        relleno = PaddingValues(start = 22.dp, top = 16.dp, end = 26.dp, bottom = 16.dp), radio = 10.dp,
    )
    // Sin fondo, texto blanco y borde claro translúcido.
    Estilo.CONTORNO -> Aspecto(
        fondo = null, letra = Color.White,
        borde = Color(0x88FFFFFF),
        tam = 15f, peso = FontWeight.SemiBold,
        relleno = PaddingValues(start = 18.dp, top = 16.dp, end = 20.dp, bottom = 16.dp), radio = 10.dp,
    )
    // Secundario suave (texto/borrado): sólo texto rosa, sin fondo.
    Estilo.TENUE ->         Aspecto(fondo = null, letra = Piel.ROSA, borde = null,    tam = 14f, peso = FontWeight.SemiBold,
        relleno = PaddingValues(horizontal = 12.dp, vertical = 8.dp),  radio = 8.dp)
    // Botones de solo icono: sin fondo, icono blanco.
    Estilo.ICONO -> Aspecto(
        fondo = null, letra = Color.White, borde = null,
        tam = 0f, peso = null,
        relleno = PaddingValues(8.dp), radio = 30.dp,
    )
    // Botón de icono sobre foto: fondo oscuro translúcido, icono blanco.
    Estilo.REDONDO -> Aspecto(
        fondo = Color(0x66000000), letra = Color.White, borde = null,
        tam = 0f, peso = null,
        relleno = PaddingValues(8.dp), radio = 30.dp,
    )
    // Botón de MARCA: sólo el símbolo en rosa, sin fondo ni borde.
    Estilo.MARCA -> Aspecto(
        fondo = null, letra = Piel.ROSA, borde = null,
        tam = 0f, peso = null,
        relleno = PaddingValues(6.dp), radio = 30.dp,
    )
}

/**
 * Desvanece el borde inferior del contenido hasta la transparencia a lo largo de [alto]
 * (máscara DstIn sobre una capa fuera de pantalla). Con [activo] en false no hace nada.
 */
fun Modifier.fundidoAbajo(alto: Dp, activo: Boolean = true): Modifier {
    // The offscreen layer makes the DstIn gradient mask only this content instead of whatever is
    // drawn behind it.
    if (!activo) return this
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // The band is clamped to the content height. With a 300 px height and alto of 100 px,
            // the band runs from 200 to 300: fully kept at 200, 55 % at 250, transparent at 300.
            val altoPx = alto.toPx().coerceAtMost(size.height)
            val inicio = size.height - altoPx
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    0.5f to Color.Black.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                    startY = inicio,
                    endY = size.height,
                ),
                topLeft = Offset(0f, inicio),
                size = Size(size.width, altoPx),
                blendMode = BlendMode.DstIn,
            )
        }
}

/**
 * Same offset and blur as SOMBRA, but in Piel.OSCURO, for text drawn on pink.
 */
fun sombraSobreRosa(): Shadow = Shadow(color = Piel.OSCURO, offset = Offset(0f, 1f), blurRadius = 3f)

/** Tamaño de letra escalado, sin el factor de letra del sistema. */
@Composable
fun tamLetra(valor: Float): TextUnit {
    val densidad = LocalDensity.current
    // Dividing by fontScale cancels the system font setting. At scale 1, valor 14 and fontScale
    // 1.3, this gives 14 × 1.05 / 1.3 ≈ 11.31 sp, which the system then draws at 14.7.
    return (LocalEscala.current * valor * 1.05f / densidad.fontScale).sp
}

/** Rótulo pequeño en mayúsculas (el tipo de la obra: «Película», «Serie»…). */
@Composable
fun Cap(texto: String, color: Color = Piel.TENUE) {
    // The text is translated before uppercasing, so traducir = false keeps Texto from translating
    // the uppercased string again.
    Texto(Traducir.t(texto).uppercase(), 12f, color, FontWeight.Bold, lineas = 1, traducir = false)
}

/** El logo del título (de TMDB), hasta el 70 % del ancho; los logos oscuros van en blanco. */
@Composable
fun LogoTitulo(logo: Logo) {
    // The 0.5 floor keeps tall, narrow logos from dividing into huge heights.
    val ratio = logo.aspecto.toFloat().coerceAtLeast(0.5f)
    // Width is 70 % of the parent and height is capped at 90 scaled; the ratio sets the box, so a
    // 0.5 ratio at full height is half as wide as tall. Dark logos are tinted plain white.
    AsyncImage(
        model = Tmdb.imagen(logo.ruta, "w500", true),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth(0.7f).heightIn(max = aEscala(90f)).aspectRatio(ratio),
        alignment = Alignment.CenterStart,
        contentScale = ContentScale.Fit,
        colorFilter = if (logo.oscuro) ColorFilter.tint(Color.White) else null,
    )
}

/** El título grande de la cabecera de una ficha. */
@Composable
fun TituloHero(texto: String, maxLines: Int = 2) {
    // The size comes from the device measure set, and ExtraBold lets Texto's title rule apply once
    // the scaled size reaches 17.
    Texto(texto, LocalMedidas.current.tituloGrande, Piel.TEXTO, FontWeight.ExtraBold, lineas = maxLines)
}

/** Barra fina de progreso (de 0 a 1) en rosa sobre blanco translúcido. */
@Composable
fun Progreso(progreso: Float, modifier: Modifier = Modifier) {
    // The height comes from the caller's modifier. Out-of-range values are clamped, so 1.4 fills
    // the bar and -0.2 leaves it empty.
    Box(modifier.fillMaxWidth().clip(FormaApp.chico).background(Color.White.copy(0.22f))) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(progreso.coerceIn(0f, 1f)).background(Piel.ROSA))
    }
}

/** Formas de la app. */
object FormaApp {
    /** Esquinas de las piezas chicas (barras de progreso). */
    val chico = RoundedCornerShape(2.dp)
}

/** Direcciones de las imágenes de la app (ver [Tmdb.imagen]). */
object ImagenApp {
    /**
     * Returns null whenever Tmdb.imagen does, passing false where LogoTitulo passes true.
     */
    fun url(ruta: String?, tamano: String): String? = Tmdb.imagen(ruta, tamano, false)
}
