package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.localEscala
import com.zaldetec.nativa.ui.localMedidas
import org.json.JSONObject

@Composable
private fun PortadaMovil(
    app: App,
    obra: Obra,
    etiqueta: String,
    datos: JSONObject,
    logo: Logo?,
    idTrailer: String,
    conJuego: Boolean,
    alPulsar: () -> Unit,
    fondo: TrailerFondo,
) {
    val m = localMedidas.current
    val escala = localEscala.current
    // La portada esta activa; cambia al entrar al detalle.
    val ficha = remember { mutableStateOf(true) }
    val alVolver: () -> Unit = remember(app) { { app.cerrarFicha(); ficha.value = false } }
    val alAcabar: () -> Unit = remember { {} }
    LlevarTrailerFondo(fondo, obra.clave, idTrailer, false, alVolver, alAcabar)
    val fondoAlfa by animateFloatAsState(
        targetValue = if (fondo.va) 0f else 1f, animationSpec = tween(600), label = "fondo",
    )
    // Portadas desplazables: deslizar horizontal cambia la portada.
    val npor = Portadas.lista.size
    // Adding npor keeps the argument positive when d is -1 (with 5 portadas it gives 4 or 6). With
    // a single portada nothing happens.
    val irPortada: (Int) -> Unit = remember(npor) { { d -> if (npor > 1) verAbsoluto((npor + d).toLong()) } }
    val sigue = remember { Animatable(0f) }
    val dedo = remember { mutableFloatStateOf(0f) }
    val arrastrando = remember { mutableStateOf(false) }
    val sigueOn = Animar.activas
    val umbral = with(LocalDensity.current) { 72.dp.toPx() }

    val dragMod = if (npor > 1) {
        Modifier.draggable(
            state = rememberDraggableState { d ->
                // Con animaciones, el dedo lleva la portada mientras se arrastra.
                if (sigueOn) dedo.floatValue += d * 0.6f
            },
            orientation = Orientation.Horizontal,
            onDragStarted = { arrastrando.value = true },
            onDragStopped = { velocidad ->
                arrastrando.value = false
                // Cambia de portada con un gesto rapido o con un desplazamiento que pase el umbral.
                val v = velocidad
                val pos = sigue.value + dedo.floatValue
                val dir = when {
                    // A leftward fling (negative velocity) moves forward and a rightward one back.
                    // The fling is tested before distance; the threshold is 72 dp, about 144 px at
                    // density 2.
                    v < -250f -> 1
                    pos < -umbral -> 1
                    v > 250f || pos > umbral -> -1
                    else -> 0
                }
                if (dir != 0) irPortada(dir)
                if (!sigueOn) {
                    dedo.floatValue = 0f
                } else {
                    // Saltar a la posicion de partida y asentarse con un rebote suave.
                    sigue.snapTo(if (dir != 0) dir * umbral * 0.7f else pos)
                    dedo.floatValue = 0f
                    sigue.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 320f))
                }
            },
        )
    } else Modifier

    // Si nada se mueve tras 900 ms, la portada vuelve a quedar recta.
    androidx.compose.runtime.LaunchedEffect(obra.clave, app.vista) {
        kotlinx.coroutines.delay(900)
        // This is skipped while a drag or spring is running, so it never cuts an animation short.
        if (!arrastrando.value && !sigue.isRunning) {
            dedo.floatValue = 0f
            if (sigue.value != 0f) sigue.snapTo(0f)
        }
    }
    // La pista toma su desplazamiento de la misma animacion (sigue + dedo).
    val movimiento = remember(sigue) { { sigue.value + dedo.floatValue } }

    NavColumna(modifier = Modifier.fillMaxWidth().then(dragMod), etiqueta = "portada entera", conTabs = true, enfocable = true) {
      contenidoPortada(escala, m, ficha, movimiento, fondo, idTrailer, app, obra, datos, fondoAlfa, npor, logo, etiqueta, alPulsar, conJuego, irPortada)
    }
}
