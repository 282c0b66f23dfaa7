package com.zaldetec.nativa.ui

import androidx.compose.animation.core.CubicBezierEasing

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import coil3.compose.LocalPlatformContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/** Tiempos y curvas compartidos por las animaciones de la app. */
object Animar {
    const val DESTELLO = 760
    /**
     * Half of DESTELLO (760 / 2 = 380). Unlike the other durations, this one is a long.
     */
    const val DESTELLO_ESPERA = 380L
    const val ENCIMA = 180
    const val FONDO = 520
    const val PANTALLA = 240
    const val PULSO = 240
    const val PULSO_HONDO = 0.035F
    /**
     * LLEGAR and PASO keep both control points at or below 1, so they do not overshoot. Only
     * POSARSE goes past 1.
     */
    val LLEGAR = CubicBezierEasing(0.2F, 0.8F, 0.2F, 1.0F)
    val PASO = CubicBezierEasing(0.25F, 0.6F, 0.25F, 1.0F)
    /** Curva con rebote: su primer punto de control pasa de 1. */
    val POSARSE = CubicBezierEasing(0.2F, 1.3F, 0.35F, 1.0F)

    /** Las animaciones se apagan en el modo ligero. */
    val activas: Boolean get() = !Rendimiento.ligero
}

internal var turnoDeLuz = 0L

// Punto desde el que crece la ventana al abrirse (ver [ventana]); null si no hay origen.
val LocalOrigenVentana = compositionLocalOf<Offset?> { null }

// Claves de las piezas que ya jugaron su luz en esta sesión: no vuelven a prender.
private val yaConLuz = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

// Cantidad guardada por clave: volver a entrar no vuelve a contar desde cero, sigue donde quedó.
internal val rellenos = ConcurrentHashMap<String, Float>()

// Scroll de la página que contiene la pieza; lo lee [profundidad].
val LocalDeslizado = compositionLocalOf<ScrollState?> { null }

val LocalAsoma = compositionLocalOf { false }

// Fondo/póster que se cruza suave al cambiar. Cruce con opacidades: lo de abajo se queda quieto
// y lo nuevo aparece encima.
// zoomArranque: la imagen nueva nace un poquito más grande y reposa.
@Composable
fun ImagenQueLlega(
    url: String?, modifier: Modifier = Modifier, zoomArranque: Boolean = false,
    duracion: Int = 520, alineacion: Alignment = Alignment.TopCenter, alpha: () -> Float = { 1f },
) {
    if (!Animar.activas) {                        // todo apagado: se queda la imagen normal
        url?.let { AsyncImage(model = it, contentDescription = null, modifier = modifier.graphicsLayer { this.alpha = alpha() }, alignment = alineacion, contentScale = ContentScale.Crop) }
        return
    }
    val fq = remember { FondoQueCambia() }
    val c = fq

    LaunchedEffect(url) {
        if (url == c.encima) return@LaunchedEffect
        // Terminar el cruce que iba a medias: el último que entró queda abajo y se va.
        if (c.encima != null && c.llega.value >= 0.5f) {
            c.debajo = c.encima
        }
        if (url == null) {
            c.debajo = null
            c.encima = null
            c.lista = null
            c.listas.clear()
            c.llega.snapTo(0f)
            return@LaunchedEffect
        }
        // The new url is the one already fully shown underneath. Promote it at full opacity with
        // no fade.
        val yaViste = c.debajo == url
        if (yaViste) {
            // Volvió a la versión de abajo: salta al tiro.
            c.debajo = null
            c.encima = url
            c.llega.snapTo(1f)
            c.lista = url
        } else {
            // Only the bottom url and the new one can still be drawn. Forget other loaded urls so
            // the set stays at two entries at most.
            c.listas.retainAll(setOfNotNull(c.debajo, url))
            c.encima = url
            c.llega.snapTo(0f)
            // Mostrarla recién cuando ya cargó entera: si no carga, la de abajo sigue ahí.
            c.lista = if (url in c.listas) url else null
        }
    }
    // This runs only when the top image has finished loading. The check against encima drops a
    // load that finished after the url had already changed. Clearing debajo at the end leaves only
    // one image composed.
    LaunchedEffect(c.lista) {
        val v = c.lista
        if (v != null && v == c.encima) {
            c.llega.animateTo(1f, tween(duracion, easing = Animar.LLEGAR)); c.debajo = null
        }
    }

    val context = LocalPlatformContext.current
    Box(modifier = modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
        listOfNotNull(c.debajo, c.encima).forEach { url ->
            key(url) {
                val request = remember(url) {
                    ImageRequest.Builder(context).data(url).crossfade(true).build()
                }
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        // Only the top layer fades. The bottom one stays at full opacity, so the
                        // picture never dims halfway through the cross.
                        val f = if (url == c.encima) c.llega.value else 1f
                        this.alpha = alpha() * f
                        if (zoomArranque && url == c.encima && f < 1f) {
                            // Apenas notorio: 4% → reposa, desde arriba-centro.
                            val s = 1.04f - f * 0.04f
                            scaleX = s; scaleY = s; transformOrigin = TransformOrigin(0.5f, 0.35f)
                        }
                    },
                    alignment = alineacion,
                    contentScale = ContentScale.Crop,
                    onSuccess = { c.listas += url; if (url == c.encima) c.lista = url },
                )
            }
        }
    }
}

// Tarjetas del móvil: las que están bajo el borde de la pantalla al aparecer quedan escondidas y
// "asoman" al subir por el scroll; una vez que asoman se quedan asomadas.
fun Modifier.alAsomar(): Modifier = composed {
    // Only phones hide cards below the edge; elsewhere the modifier adds nothing.
    if (!Animar.activas || !FormaActual.movil) return@composed this
    val vista = LocalView.current
    val dens = LocalDensity.current
    val salto = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    // 0 = esperando, 1 = escondida bajo el borde (lista para asomarse), 2 = listo (no se vuelve)
    var estado by remember { mutableIntStateOf(0) }
    val medirFila = with(dens) { 26.dp.toPx() }
    val hondo = with(dens) { 112.dp.toPx() }

    // Once revealed, the card stops measuring itself.
    val mirar = if (estado == 2) Modifier else Modifier.onGloballyPositioned { c ->
        val a = vista.height.toFloat()
        if (a > 0f && c.isAttached) {
            val y = c.localToWindow(Offset.Zero).y
            when (estado) {
                // y is the top of the card in window pixels. Example: view 2000 px, hondo 224 px
                // gives hide-below 1820.8 and reveal-above 1776. The gap keeps a card sitting near
                // the line from revealing at once.
                0 -> if (y > a - hondo * 0.8f) {
                    estado = 1
                    // onGloballyPositioned is not a coroutine, so the Animatable is driven through
                    // scope.
                    scope.launch { salto.snapTo(0f) }
                } else {
                    estado = 2
                }
                1 -> if (y < a - hondo) {
                    estado = 2
                    scope.launch { salto.animateTo(1f, tween(420, easing = Animar.LLEGAR)) }
                }
            }
        }
    }
    mirar.graphicsLayer {
        val s = salto.value
        if (s < 1f) {
            alpha = s
            translationY = medirFila * (1f - s)
            // Starts at 96.5% scale and reaches 100% at s = 1.
            val e = s * 0.035f + 0.965f
            scaleX = e; scaleY = e
        }
    }
}

// El fondo se encoge un pelito cuando ya no está en primer plano; de vuelta, regresa.
fun Modifier.alFondo(enFondo: Boolean): Modifier = composed {
    if (!Animar.activas) return@composed this
    val v by animateFloatAsState(
        if (enFondo) 1f else 0f,
        animationSpec = tween(
            if (enFondo) 340 else 280,
            easing = Animar.PASO,
        ),
        label = "al fondo",
    )
    graphicsLayer {
        if (v > 0f) {
            // Fully in the background the piece sits at 96.5%.
            val s = 1f - v * 0.035f
            scaleX = s; scaleY = s
        }
    }
}

// Un rebote chiquito cuando cambia [clave]. [activa]=false deja la pieza quieta.
fun Modifier.brinco(clave: Any?, activa: Boolean = true): Modifier = composed {
    if (!Animar.activas) return@composed this
    val escala = remember { Animatable(1f) }
    // The array holds the first key without triggering recomposition. It is never updated, so only
    // keys different from the first one bounce.
    val primera = remember { arrayOf(clave) }   // la clave con la que se pintó por primera vez
    LaunchedEffect(clave) {
        if (!activa) return@LaunchedEffect
        if (clave == primera[0]) return@LaunchedEffect
        // Shrink to 92%, overshoot to 102%, settle at 100%, for 250 ms in total.
        escala.animateTo(0.92f, tween(90, easing = Animar.PASO))
        escala.animateTo(1.02f, tween(70, easing = Animar.PASO))
        escala.animateTo(1f, tween(90, easing = Animar.PASO))
    }
    graphicsLayer {
        val s = escala.value
        if (s != 1f) { scaleX = s; scaleY = s }
    }
}

// Pase de luz diagonal sobre la pieza cuando cambia [leyendo].
fun Modifier.destello(leyendo: Boolean): Modifier = composed {
    if (!Animar.activas) return@composed this
    val brillo = remember { Animatable(-1f) }   // -1 = inactivo; 0..1 = el pase cruzando
    LaunchedEffect(leyendo) {
        if (leyendo) {
            brillo.snapTo(0f)
            // Four passes of 300 ms each with 110 ms gaps, about 1530 ms before the final 720 ms
            // pause.
            for (i in 0..3) {
                brillo.animateTo(0.01f, tween(10, easing = LinearEasing))
                brillo.animateTo(0.99f, tween(280, easing = Animar.PASO))
                // Values below 0 stop the drawing, so the strip vanishes between passes.
                brillo.animateTo(-1f, tween(10, easing = LinearEasing))
                if (i < 3) delay(110)
            }
            delay(720); brillo.snapTo(-1f)
        } else {
            brillo.snapTo(0f)
            brillo.animateTo(0.01f, tween(10, easing = LinearEasing))
            brillo.animateTo(0.99f, tween(300, easing = Animar.PASO))
            brillo.snapTo(-1f)
        }
    }
    drawWithContent {
        drawContent()
        val b = brillo.value
        if (b >= 0f) franjaDeLuz(b)
    }
}

// Entrada de una pieza según [modo]: 1 = crece desde 94%, 2 = se asienta desde 105%,
// 3 = se desliza [direccion] veces 40 dp (vertical u horizontal), otro = sube 10 dp.
fun Modifier.entrada(modo: Int, direccion: Int, vertical: Boolean, activa: Boolean): Modifier = composed {
    if (!Animar.activas || !activa) return@composed this
    val act = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        act.animateTo(1f, tween(420, easing = Animar.LLEGAR))
    }
    val densidad = LocalDensity.current
    val largo = with(densidad) { 40.dp.toPx() }
    val corto = with(densidad) { 10.dp.toPx() }
    // Clip only while animating, so content scaled above 100% or slid in does not spill out.
    graphicsLayer { clip = act.value < 1f }
        .graphicsLayer {
            val v = act.value
            if (v < 1f) {
                // Fully opaque from v ≈ 0.71 on.
                alpha = (1.4f * v).coerceAtMost(1f)
                when (modo) {
                    1 -> {
                        val s = v * 0.06f + 0.94f
                        scaleX = s; scaleY = s
                    }
                    2 -> {
                        val s = 1.05f - v * 0.05f
                        scaleX = s; scaleY = s
                    }
                    3 -> {
                        // The sign of direccion picks the side. Example: -1 starts 40 dp up or
                        // left.
                        val t = (1f - v) * direccion * largo
                        if (vertical) translationY = t else translationX = t
                    }
                    else -> translationY = (1f - v) * corto
                }
                // ModulateAlpha applies alpha to each draw call instead of an offscreen layer.
                compositingStrategy = CompositingStrategy.ModulateAlpha
            }
        }
}

// Franja de luz inclinada que atraviesa la pieza de izquierda a derecha; [u] va de 0 a 1.
// [alpha] = la fuerza del brillo; [radio] = redondeado del dibujo.
private fun DrawScope.franjaDeLuz(u: Float, color: Color = Color.White, alpha: Float = 0.19f, radio: Float = 0f) {
    val w = size.width; val h = size.height
    val ancho = w * 0.42f
    // The strip starts fully off the left edge and ends fully off the right. Example: w = 100
    // gives ancho = 42, so xIni runs from -42 to 142.
    val xIni = -ancho + u * (w + 2f * ancho)
    val yBot = h * 0.35f
    val yTop = 0f
    // brillo con pico en medio recorrido
    val pico = (1f - abs(2f * u - 1f)).coerceIn(0f, 1f)
    val aa = alpha * (0.35f + 0.65f * pico)
    val brush = Brush.linearGradient(
        0f to Color.Transparent,
        0.5f to color.copy(alpha = aa),
        1f to Color.Transparent,
        start = Offset(xIni, yBot),      // cola (abajo)
        end = Offset(xIni + ancho, yTop)  // punta (arriba), inclinada a la derecha
    )
    if (radio <= 0f) drawRect(brush) else drawRoundRect(brush, cornerRadius = CornerRadius(radio))
}

// Una "llegadita" suave: un solo valor (0→1) guía opacidad, posición y un toquecito de escala.
// [distancia] = qué tan abajo arranca; [escala]<1 → crece desde un poco más chica.
// Si [animar]=false se queda quieta.
fun Modifier.llegada(
    disparo: Any? = Unit, distancia: Dp = 0.dp, duracion: Int = 240,
    demora: Int = 0, escala: Float = 1f, animar: Boolean = true,
    easing: Easing = Animar.LLEGAR,
): Modifier = composed {
    if (!Animar.activas || !animar) return@composed this
    // A new disparo creates a fresh Animatable at 0, so the arrival plays again.
    val act = remember(disparo) { Animatable(0f) }
    LaunchedEffect(disparo) {
        if (demora > 0) delay(demora.toLong())
        act.animateTo(1f, tween(duracion, easing = easing))
    }
    val distPx = with(LocalDensity.current) { distancia.toPx() }
    graphicsLayer {
        val v = act.value
        if (v != 1f) {
            // Fully opaque once v ≈ 0.67, so the fade finishes before the motion does.
            alpha = (1.5f * v).coerceAtMost(1f)
            translationY = (1f - v) * distPx
            if (escala != 1f) {
                // Example: escala 0.9 grows from 90% at v = 0 to 100% at v = 1.
                val s = (1f - escala) * v + escala
                scaleX = s; scaleY = s
            }
            compositingStrategy = CompositingStrategy.ModulateAlpha
        }
    }
}

// Un pase de luz al llegar la pieza; con [clave] solo se juega una vez por sesión.
fun Modifier.luzAlLlegar(
    clave: String? = null, espera: Long = 420L, color: Color = Color.White,
    alpha: Float = 0.19f, radio: Dp = 0.dp,
): Modifier = composed {
    if (!Animar.activas) return@composed this
    // remember keeps the first answer. Without it, the next recomposition would call add again,
    // get false, and cut off the pass that is still playing. With a clave, only the first
    // composition of that key in the process plays the light.
    val toca = remember(clave) { clave == null || yaConLuz.add(clave) }
    if (!toca) return@composed this
    val brillo = remember { Animatable(-1f) }   // -1 = inactivo; 0..1 = el pase cruzando
    val radioPx = with(LocalDensity.current) { radio.toPx() }
    LaunchedEffect(Unit) {
        delay(espera)
        brillo.snapTo(0f)
        brillo.animateTo(1f, tween(560, easing = LinearEasing))
        brillo.snapTo(-1f)
    }
    drawWithContent {
        drawContent()
        val b = brillo.value
        if (b >= 0f) franjaDeLuz(b, color, alpha, radioPx)
    }
}

// Marca que aparece o se va estirándose ([vertical] → en alto, si no → en ancho).
fun Modifier.marca(visible: Boolean, vertical: Boolean): Modifier = composed {
    if (!Animar.activas) {
        // Hidden with alpha, the mark still takes up its layout space.
        return@composed if (visible) this else graphicsLayer { alpha = 0f }
    }
    val v by animateFloatAsState(if (visible) 1f else 0f, animationSpec = tween(260, easing = Animar.LLEGAR), label = "marca")
    graphicsLayer {
        alpha = v
        if (vertical) scaleY = v else scaleX = v
    }
}

// La pieza baja más lento que el scroll y se desvanece al irse (parallax).
fun Modifier.profundidad(): Modifier = composed {
    val deslizado = LocalDeslizado.current
    if (!Animar.activas || deslizado == null || !FormaActual.movil) return@composed this
    graphicsLayer {
        val d = deslizado.value.toFloat()
        if (d > 0f) {
            // The piece moves down 38% of the scroll. Example: 100 px of scroll gives 38 px.
            translationY = 0.38f * d
            // Example: height 500 with d = 400 gives 1 - 400/800 = 0.5. The alpha never drops
            // below 0.4.
            alpha = (1f - d / (size.height * 1.6f)).coerceIn(0.4f, 1f)
        }
    }
}

// Rayita bajo la pieza que crece desde el centro cuando [activa].
fun Modifier.raya(activa: Boolean): Modifier = composed {
    if (!Animar.activas) return@composed this
    val v by animateFloatAsState(if (activa) 1f else 0f, animationSpec = tween(260, easing = Animar.LLEGAR), label = "raya")
    val grueso = with(LocalDensity.current) { 2.5.dp.toPx() }
    val respiro = with(LocalDensity.current) { 5.dp.toPx() }
    drawWithContent {
        drawContent()
        if (v > 0f) {
            val ancho = size.width * 0.5f * v
            drawRoundRect(
                color = Piel.ROSA,
                topLeft = Offset((size.width - ancho) / 2f, size.height + respiro),
                size = Size(ancho, grueso),
                cornerRadius = CornerRadius(grueso / 2f),
            )
        }
    }
}

// Rebote elástico al pasarse del borde del scroll (móvil).
fun Modifier.rebote(): Modifier = composed {
    if (!Animar.activas || !FormaActual.movil) return@composed this
    val scope = rememberCoroutineScope()
    val tope = with(LocalDensity.current) { 130.dp.toPx() }
    val estira = remember { Rebote(scope, tope) }
    nestedScroll(estira)
        // Sigue el dedo en la pasada inicial y suelta el rebote al levantarlo.
        .pointerInput(estira) { reboteHandler(this, estira) }
        .graphicsLayer { translationY = estira.fuera }
}

// Barra que se llena de izquierda a derecha hasta [total]; retoma lo guardado en [rellenos].
fun Modifier.relleno(clave: String, total: Float): Modifier = composed {
    if (!Animar.activas) {
        // With animations off, store the full amount so a later animated pass starts full.
        rellenos[clave] = total
        return@composed this
    }
    val inicio = remember(clave, total) {
        val guardado = rellenos[clave]
        if (guardado != null) {
            // A total of zero or less counts as already full.
            if (total <= 0f) 1f else (guardado / total).coerceIn(0f, 1f)
        } else {
            0f
        }
    }
    val act = remember(clave, total) { Animatable(inicio) }
    LaunchedEffect(clave, total) {
        // The duration scales with what is left. Example: inicio 0.5 gives 350 ms.
        act.animateTo(1f, tween(((1f - inicio) * 700f).toInt(), easing = Animar.LLEGAR)) {
            // Saved every frame, so leaving halfway resumes from that point. Example: 30 saved
            // with a new total of 60 starts at 0.5.
            rellenos[clave] = value * total
        }
    }
    graphicsLayer {
        val v = act.value
        if (v < 1f) {
            scaleX = v
            transformOrigin = TransformOrigin(0f, 0.5f)
        }
    }
}

// Ventana que se abre creciendo desde [origen] (si hay) o subiendo un poco desde abajo.
fun Modifier.ventana(origen: Offset?): Modifier = composed {
    if (!Animar.activas) return@composed this
    val act = remember { Animatable(0f) }
    LaunchedEffect(Unit) { ventanaAnimation(act) }
    // Measured once, at the first placement; later moves do not change the origin.
    val caja = remember { arrayOfNulls<Rect>(1) }   // posición de la pieza, medida una sola vez
    val subida = with(LocalDensity.current) { 18.dp.toPx() }
    onGloballyPositioned { c ->
        if (caja[0] == null && c.isAttached) {
            caja[0] = Rect(c.localToRoot(Offset.Zero), Size(c.size.width.toFloat(), c.size.height.toFloat()))
        }
    }.graphicsLayer {
        val v = act.value
        if (v != 1f) {
            alpha = (v * 1.6f).coerceIn(0f, 1f)
            val r = caja[0]
            if (origen != null && r != null && r.right - r.left > 0f && r.bottom - r.top > 0f) {
                transformOrigin = TransformOrigin(
                    ((origen.x - r.left) / (r.right - r.left)).coerceIn(-0.6f, 1.6f),
                    ((origen.y - r.top) / (r.bottom - r.top)).coerceIn(-0.6f, 1.6f),
                )
                // Grows from 80% toward the origin point.
                val s = v * 0.2f + 0.8f
                scaleX = s; scaleY = s
                return@graphicsLayer
            }
            translationY = (1f - v) * subida
            val s = v * 0.08f + 0.92f
            scaleX = s; scaleY = s
        }
    }
}
