package com.zaldetec.nativa.tv

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.reproductor.Opciones
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.LocalApp
import kotlinx.coroutines.delay

// Vista previa de TV: reproduce el canal enfocado dentro de un marco recortado, en
// silencio y sin pistas de audio ni de subtítulos. `Previa.viendose` indica si ya se
// están viendo fotogramas de la previa.
@Composable
fun VistaPrevia(
    canal: FilaCanal,
    modifier: Modifier
) {
    val contexto = LocalContext.current
    // Reproductor dueño de la previa; se suelta al perder el encuadre o al salir de la
    // composición.
    val previa = remember { mutableStateOf<Reproductor?>(null) }
    val delante by Delante.flujo.collectAsState()
    // Con toque siempre vale; con mando, solo si el foco está en una fila de canales
    // (nombre que empieza por "canales ").
    val app = LocalApp.current
    val enFilaCanales = app.nav.porToque ||
        (app.nav.foco?.nombre?.startsWith("canales ") == true)
    // La previa solo corre delante, sin directo abierto y sobre una fila de canales.
    val encuadre = delante && Directo.abierto == null && enFilaCanales

    // Suelta el reproductor de la previa y marca que ya no se está viendo.
    fun soltar() {
        previa.value?.soltar()
        previa.value = null
        Previa.viendose = false
    }

    DisposableEffect(Unit) { onDispose { soltar() } }

    // Changing the channel or the framing cancels this block, including any pending delay or wait
    // loop, and starts it again. The player is stopped but kept for reuse.
    LaunchedEffect(canal.id, encuadre) {
        Previa.viendose = false
        previa.value?.jugador?.stop()
        if (!encuadre) {
            soltar()
            return@LaunchedEffect
        }
        // Cancelled before connecting if the channel changes within this second.
        delay(1_000) // deliberación anti-hojeo: solo se conecta al fijar el canal
        val stream = try {
            Tv.abrir(canal)
        } catch (e: Exception) {
            // If opening fails or returns null, the effect ends, leaving the stopped player in
            // place and the preview not visible.
            null
        } ?: return@LaunchedEffect
        // Los enlaces de AceStream no se previsualizan.
        if (AceStream.es(stream.url)) {
            soltar()
            return@LaunchedEffect
        }
        // An existing player is reused, so the muting and track settings below are applied only
        // once, when it is created.
        val repro = previa.value ?: Reproductor(
            contexto,
            Opciones(
                // La previa va sin frecuencia automática ni passthrough.
                Ajustes.valores.toMap() + mapOf(
                    "frecuencia_auto" to false,
                    "passthrough" to false
                )
            )
        ).also { nuevo ->
            // Sin pistas de audio ni de subtítulos, y en silencio.
            nuevo.jugador.trackSelectionParameters =
                (nuevo.jugador.trackSelectionParameters as DefaultTrackSelector.Parameters)
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            nuevo.jugador.volume = 0f
            previa.value = nuevo
        }
        Log.i("PlayerStream", "TV vista previa del canal ${Canales.numero(canal)}")
        repro.abrirDirecto(stream.url, stream.cabeceras, drm = stream.drm)
        // Espera acotada (60 s) al primer fotograma: si no llega, se suelta el reproductor.
        var esperado = 0
        // At most 240 checks of 250 ms each. Cancellation during the delay ends the wait early.
        while (!repro.primerFotograma && esperado < 60_000) {
            delay(250)
            esperado += 250
        }
        if (repro.primerFotograma) {
            Previa.viendose = true
        } else {
            soltar()
        }
    }

    // Nothing is drawn until a player exists.
    val repro = previa.value ?: return
    // Superficie del reproductor montada dentro del marco recortado.
    Box(
        modifier = modifier.clip(RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // A new player needs a new AndroidView, because the factory runs only once per view and
        // would otherwise keep showing the old player's view.
        key(repro) {
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        // Blocking focus keeps the remote from moving into the player view.
                        isFocusable = false
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        (repro.marco.parent as? ViewGroup)?.removeView(repro.marco)
                        addView(
                            repro.marco,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                            )
                        )
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
