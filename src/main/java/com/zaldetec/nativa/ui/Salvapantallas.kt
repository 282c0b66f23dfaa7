package com.zaldetec.nativa.ui

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.reproductor.VentanaFlotante
import com.zaldetec.nativa.tv.Directo
import kotlinx.coroutines.delay
import java.util.Collections

/**
 * La cuenta del salvapantallas: cada teclazo y cada clic toca [ultima].
 */
object Salvapantallas {
    var minutosDePrueba: Double? = null

    /** Último teclazo o clic. */
    @Volatile
    var ultima: Long = System.currentTimeMillis()

    /** true = el salvapantallas está puesto. */
    var puesto by mutableStateOf(false)

    /** Reseteo desde cualquier evento (teclado, tele, clic). true si justo estaba en reposo. */
    fun actividad(): Boolean {
        // Always refreshed, even when the event is then consumed.
        ultima = System.currentTimeMillis()
        if (puesto) {
            puesto = false
            return true
        }
        return false
    }

    /**
     * Set while the key that woke the screensaver is still held; its ACTION_UP clears it.
     */
    private var comiendo = false

    /**
     * La tecla que despierta el salvapantallas se come, y con ella sus repeticiones y su soltar.
     * true si la tecla queda consumida.
     */
    fun tecla(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) {
            if (actividad()) {
                comiendo = true
                return true
            }
            // Only auto-repeats of that key are eaten; a fresh press (repeatCount 0) passes
            // through.
            return comiendo && e.repeatCount > 0
        }
        if (comiendo && e.action == KeyEvent.ACTION_UP) {
            comiendo = false
            return true
        }
        return false
    }
}

/** ¿Hay un reproductor en pausa estando fuera de la ventana flotante? */
private fun enPausa(): Boolean {
    // When the floating window is `dentro`, its pause is ignored and the video counts as playing.
    if (!VentanaFlotante.dentro) VentanaFlotante.actual?.let { if (it.enPausa) return true }
    return false
}

/**
 * Salvapantallas: cuenta el tiempo de inactividad. Pasados los minutos de ajuste sin vídeo
 * reproduciéndose (o con el vídeo en pausa), activa [Salvapantallas.puesto] y pinta una capa
 * de fondos a pantalla completa por encima de todo.
 */
@Composable
fun VigilarSalvapantallas(app: App) {
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            if (!Delante.si) {
                Delante.esperar()   // solo "pasa" si ves la app (otra ventana/minimizada → en pausa)
                // Restarts the count after returning to the front, so time spent in the background
                // never triggers the screensaver at once.
                Salvapantallas.ultima = System.currentTimeMillis()
            }
            val viendoVideo = app.viendo || app.video != null || Directo.abierto != null

            if (viendoVideo && !enPausa()) {
                // con un vídeo reproduciéndose (no en pausa) no salimos, y el tiempo se reinicia
                Salvapantallas.ultima = System.currentTimeMillis()
                Salvapantallas.puesto = false
            } else {
                // A test value in `minutosDePrueba` overrides the setting. Zero or less turns the
                // screensaver off.
                val m = Salvapantallas.minutosDePrueba ?: Ajustes.numero("salvapantallas", 10.0)
                // With m = 10 the limit is 600000 ms. Because of the 15 s check, the screensaver
                // can start up to 15 s late.
                if (m > 0.0 && !Salvapantallas.puesto &&
                    System.currentTimeMillis() - Salvapantallas.ultima > (m * 60_000).toLong()) {
                    Salvapantallas.puesto = true
                }
            }
        }
    }
    // al abrir o cerrar un vídeo el tiempo de inactividad vuelve a empezar
    val hayVideo = app.video != null || Directo.abierto != null
    // Also runs on first composition, so entering this screen restarts the count.
    LaunchedEffect(hayVideo) { Salvapantallas.ultima = System.currentTimeMillis(); Salvapantallas.puesto = false }
    // si da al play una ventana (flotante/maximizada), el salvapantallas se quita
    val ere = VentanaFlotante.actual; val sonando = ere != null && !ere.enPausa
    // Only reacts when playback starts, not when it pauses.
    LaunchedEffect(sonando) { if (sonando) Salvapantallas.puesto = false }
    if (Salvapantallas.puesto) CapaSalvapantallas()
}

@Composable
private fun CapaSalvapantallas() {
    // hasta 80 fondos barajados; uno a uno, con transición suave
    val fondos = remember {
        // Computed once each time the layer appears. Shuffling before `take` gives a random subset
        // of at most 80 backgrounds.
        Tmdb.fondos().toMutableList().also { Collections.shuffle(it) }.take(80)
    }
    var idx by remember { mutableStateOf(0) }
    val hora = horaDeAhora()
    val opacidad = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        // sin transición en modo ligero
        val dur = if (Rendimiento.ligero) 0 else 1500
        opacidad.animateTo(1f, tween(dur, easing = FastOutSlowInEasing))   // primer fondo, fundido de entrada
        while (true) {
            kotlinx.coroutines.delay(12_000)
            // Rotation stops while the app is in the background.
            Delante.esperar()                       // espera a que la app esté delante
            // With zero or one background the image never fades again and `idx` stays 0.
            if (fondos.size > 1) {
                opacidad.animateTo(0f, tween(dur, easing = FastOutSlowInEasing))   // fundido a negro
                // Wraps around: with 80 backgrounds, 79 goes back to 0.
                idx = (idx + 1) % fondos.size
                opacidad.animateTo(1f, tween(dur, easing = FastOutSlowInEasing))   // fundido al siguiente
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { Salvapantallas.actividad() },
        contentAlignment = Alignment.TopStart
    ) {
        // With an empty list only the clock and gradient are drawn.
        fondos.getOrNull(idx)?.let { (f, _) ->
            AsyncImage(Tmdb.imagen(f, "w1280", true), null,
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer { alpha = opacidad.value },
                contentScale = ContentScale.Crop)
        }
        // degradado para que el reloj salga limpio a la izquierda abajo
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            listOf(Color(0x00000000), Color(0x00000000), Color(0xCC000000.toInt()))
        )))
        // Hora + título, a la izquierda, abajo
        Column(Modifier.align(Alignment.BottomStart).padding(start = 48.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(hora, color = Color(0xEEFFFFFF.toInt()), fontSize = 64.sp, fontWeight = FontWeight.Light)
            fondos.getOrNull(idx)?.second?.let { t ->
                Text(t, color = Color(0xDDFFFFFF.toInt()), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
