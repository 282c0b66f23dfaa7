package com.zaldetec.nativa.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zaldetec.nativa.nav.CampoActivo
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.LocalNav
import kotlinx.coroutines.delay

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
) {
    val nav = LocalNav.current
    val app = LocalApp.current
    val medidas = LocalMedidas.current
    // The separate dictation box needs a TV call site, voice enabled and TV metrics together.
    val usarCaja = esTv && voz && medidas.tv
    var valorCampo by remember {
        mutableStateOf(TextFieldValue(valor, TextRange(valor.length)))
    }
    // An outside value replaces the local one only while no field is active in nav, so typing in
    // progress is never overwritten by a late parent update.
    if (valorCampo.text != valor && nav.campo == null) {
        valorCampo = TextFieldValue(valor, TextRange(valor.length))
    }
    var escribiendo by remember { mutableStateOf(false) }
    var enfocado by remember { mutableStateOf(false) }
    val pedirFoco = remember { FocusRequester() }
    val entorno = LocalFocusManager.current
    val vista = LocalView.current
    val ctx = LocalContext.current
    if (permitirEscribir && enfocado) {
        SinCapturas()
    }

    // Muestra u oculta el teclado del sistema para la vista dada.
    fun teclado(contexto: Context, destino: View, mostrar: Boolean) {
        val imm = contexto.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        if (mostrar) imm.showSoftInput(destino, 0) else imm.hideSoftInputFromWindow(destino.windowToken, 0)
    }

    // Remembered once. Its valor reads and writes valorCampo state directly, so nav always sees
    // the current text and cursor.
    val activo = remember {
        object : CampoActivo {
            override var valor: TextFieldValue
                get() = valorCampo
                set(nuevo) {
                    valorCampo = nuevo
                    alCambiar(nuevo.text)
                }

            override fun salir(destino: ElementoUi?) {
                escribiendo = false
                entorno.clearFocus()
                teclado(ctx, vista, false)
                if (destino != null) nav.enfocar(destino)
            }

            override fun enviar() {
                salir()
                alEntrar?.invoke()
            }
        }
    }
    var elemento by remember { mutableStateOf<ElementoUi?>(null) }
    // Mientras se escribe: pide el foco, abre el teclado y sale del campo
    // cuando el teclado, ya mostrado, se oculta.
    LaunchedEffect(escribiendo) {
        if (!escribiendo) return@LaunchedEffect
        // requestFocus throws if the requester is not yet attached. The error is swallowed so the
        // keyboard is still requested.
        try {
            pedirFoco.requestFocus()
        } catch (_: Exception) {
        }
        teclado(ctx, vista, true)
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
    val delMando = com.zaldetec.nativa.ui.Dictado.delMando
    val arranqueDictado = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { resultado ->
        val dicho = resultado?.lastPathSegment ?: return@rememberLauncherForActivityResult
        // Dictated text obeys the same limit as typed text before it is stored and reported.
        val nuevo = caracteres?.let { dicho.take(it) } ?: dicho
        valorCampo = TextFieldValue(nuevo, TextRange(nuevo.length))
        alCambiar(nuevo)
        alPulsar?.invoke()
    }

    fun entrar() {
        // Does nothing until Enfocable has reported its element through alElemento.
        val el = elemento ?: return
        if (nav.foco !== el) nav.enfocar(el)
        nav.entrarCampo(activo, el)
        escribiendo = true
    }

    fun dictar() {
        // Leaves typing first, so the field is unfocused and the keyboard hidden before dictation
        // opens.
        if (escribiendo) activo.salir()
        app.dictar(etiqueta, arranqueDictado)
    }

    LaunchedEffect(Unit) {
        // Dictation on start takes precedence over typing on start. The delay gives alElemento
        // time to run; if elemento is still null, entrar does nothing.
        if (escribiendoAlEmpezar && !dictarAlEmpezar) {
            delay(300)
            entrar()
        }
    }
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
        // Acts only for a remote request while this TV field with voice is the active one in nav.
        if (delMando == 0L || !voz || !medidas.tv || !escribiendo || nav.campo !== activo) return@LaunchedEffect
        // Requests older than 2 s are ignored. For example, a request stamped 2500 ms ago does
        // nothing.
        if (System.currentTimeMillis() - delMando > 2000) return@LaunchedEffect
        // State is checked again after the wait, because typing may have ended or another field
        // may have become active.
        delay(1500)
        if (escribiendo && nav.campo === activo) dictar()
    }
    val rosa = Piel.ROSA
    // 16 sp when drawing at a non-unit scale, otherwise 15 sp.
    val escalaTv = if (conDibujo && medidas.escala != 1f) 16f else 15f
    var bordeCampo = remember { arrayOfNulls<androidx.compose.ui.layout.LayoutCoordinates>(2) }
    var cajaCx by remember { mutableStateOf<androidx.compose.ui.unit.IntRect?>(null) }
    // Window bounds are widened by 12 px on each side. A field spanning 100..300 horizontally
    // gives a box spanning 88..312.
    val campo2 = if (usarCaja) Modifier.onGloballyPositioned { c ->
        bordeCampo[1] = c
        cajaCx = bordeCampo[1]?.boundsInWindow()?.let { b ->
            androidx.compose.ui.unit.IntRect(b.left.toInt() - 12, b.top.toInt() - 12, b.right.toInt() + 12, b.bottom.toInt() + 12)
        }
    } else Modifier
    Box(campo2, contentAlignment = Alignment.TopStart) {
        Enfocable(
            etiqueta = texto,
            redondeo = 12.dp,
            alPulsar = { entrar() },
            alSalir = if (voz) ({ dictar() }) else null,
            decor = true,
            alElemento = { elemento = it },
        ) { enfocadoNav ->
            Row(
                modifier = Modifier.width(modificador.dp).padding(horizontal = 24.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icono != null) {
                    Image(
                        icono, contentDescription = descripcion, colorFilter = ColorFilter.tint(rosa),
                        modifier = Modifier.padding(end = 12.dp),
                    )
                }
                Box(Modifier.weight(1f)) {
                    BasicTextField(
                        value = valorCampo,
                        onValueChange = { candidato ->
                            val cortado = caracteres?.let { lim ->
                                if (candidato.annotatedString.text.length <= lim) candidato
                                else candidato.annotatedString.text.take(lim).let {
                                    TextFieldValue(it, TextRange(minOf(candidato.selection.end, it.length)))
                                }
                            } ?: candidato
                            if (!soloLectura) alCambiar(cortado.annotatedString.text)
                            valorCampo = cortado
                        },
                        enabled = permitirEscribir && !soloLectura,
                        readOnly = !escribiendo,
                        singleLine = true,
                        cursorBrush = SolidColor(if (escribiendo && enfocado) rosa else Color.Transparent),
                        textStyle = TextStyle(color = if (enfocadoNav) rosa else Color.White, fontSize = escalaTv.sp),
                        keyboardActions = KeyboardActions(onDone = { activo.enviar() }),
                        modifier = Modifier.fillMaxWidth()
                            .focusRequester(pedirFoco).onFocusChanged {
                                enfocado = it.isFocused
                            },
                        decorationBox = { caja ->
                            val hayTexto = valorCampo.annotatedString.text.isNotBlank()
                            Box {
                                // The hint shows only when the text is blank and the field is not
                                // being typed in.
                                if (!hayTexto && !escribiendo) {
                                    BasicText(guia ?: etiqueta, style = TextStyle(color = rosa, fontSize = escalaTv.sp))
                                }
                                caja()
                            }
                        },
                    )
                }
            }
        }
        val caja = cajaCx
        if (usarCaja && caja != null) {
            val densidad = LocalDensity.current
            // The dictation target sits at the widened box's right edge and is a square whose side
            // equals the box height.
            Box(Modifier.offset { IntOffset(caja.right, caja.top) }) {
                Enfocable(
                    etiqueta = "Dictar",
                    redondeo = 10.dp,
                    alPulsar = { dictar() },
                    registrar = false,
                ) {
                    with(densidad) { Box(Modifier.size(caja.height.toDp())) }
                }
            }
        }
    }
}
