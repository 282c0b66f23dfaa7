package com.zaldetec.nativa.ui

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import com.zaldetec.nativa.datos.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// One part of a file of top-level trailer functions. This part builds the trailer view with its
// launched effects and back handling, and holds the helpers that open the trailer in YouTube.
// Used here, declared in other parts:
//   fun noCarga(vivo: AtomicBoolean, app: App, listo: MutableState<Boolean>, pasando: MutableState<Boolean>, paso: MutableIntState, vista: MutableState<WebView?>, url: String, romper: String, bloqueo: MutableState<String?>, clave: String?, msg: String, z: Boolean = false)
//   fun modoCine(app: App, z: Boolean)

/// Capa del tráiler: un `WebView` a pantalla completa en la ventana de la app.
/// Si el visor no vale en este dispositivo, el tráiler se abre directamente en YouTube.
@Composable
private fun CapaTrailer(app: App, url: String) {
    // This sits above the early return, so cinema mode and the flags are also set and undone when
    // the trailer goes straight to YouTube.
    DisposableEffect(url) {
        app.viendo = true
        app.nav.libre = true
        modoCine(app, true)
        onDispose {
            app.viendo = false
            app.nav.libre = false
            modoCine(app, false)
        }
    }
    val vista = remember { mutableStateOf<WebView?>(null) }
    val pendiente = remember { mutableStateOf(false) }
    val listo = remember { mutableStateOf(false) }
    val clave = remember(url) { Uri.parse(url).getQueryParameter("v") }
    val context = LocalContext.current
    val noVale = remember(url) { Trailer.visorNoVale(context) }
    val paso = remember { mutableIntStateOf(0) }
    val intento = remember { mutableIntStateOf(0) }
    val pasando = remember { mutableStateOf(false) }
    val bloqueo = remember { mutableStateOf<String?>(null) }
    // Se apaga al desmontar la capa o al cambiar de `url`.
    val vivo = remember { AtomicBoolean(true) }
    DisposableEffect(url) { onDispose { vivo.set(false) } }
    // Propiedad del sistema (sólo sus dígitos) que se pasa al visor y a `noCarga`.
    val romper = remember {
        try {
            @Suppress("PrivateApi")
            val c = Class.forName("android.os.SystemProperties")
            (c.getMethod("get", String::class.java)
                .invoke(null, "debug.playerstream.trailer_romper") as? String)
                ?.filter(Char::isDigit) ?: ""
        } catch (e: Throwable) { "" }
    }
    // The early return comes before the WebView exists, so that path never creates a view or
    // starts polling.
    if (noVale != null) {
        LaunchedEffect(url) {
            Log.info("PlayerStream", "Tráiler: directo en YouTube ($noVale)")
            listo.value = true
            app.cerrarTrailer(null)
            if (!enYoutube(app, clave)) {
                app.avisar("El tráiler no se puede ver en este dispositivo.", true)
            }
        }
        return
    }
    val actividad = remember { LongArray(3) } // inicio, máx pico, despegue (uptime ms)
    // Sondeo del visor cada 200 ms: más de 5 s sin que llegue nada, o sin empezar a tiempo
    // (8 s desde el despegue o 20 s desde el inicio), se da por no cargado.
    LaunchedEffect(url, paso.intValue, intento.intValue) {
        // The effect restarts when `url`, `paso` or `intento` changes, so each attempt resets the
        // timestamps and gets its own 5, 8 and 20 s windows.
        val inicio = SystemClock.uptimeMillis()
        actividad[0] = inicio
        actividad[1] = 0L
        actividad[2] = 0L
        // A view that is already ready only gets its timestamps reset and is never polled.
        if (listo.value) return@LaunchedEffect
        delay(200L)
        while (true) {
            val ahora = SystemClock.uptimeMillis()
            // Silence is measured from the later of this attempt's start and `Trailer.redGrande`,
            // so it never counts time from before the attempt began. E.g. inicio 1000, redGrande
            // 3000, now 8500 gives 5500 ms, over 5000, so the trailer counts as not loaded.
            val sinNada = ahora - maxOf(actividad[0], Trailer.redGrande)
            if (sinNada > actividad[1]) {
                actividad[1] = sinNada
            }
            // Ready is checked before each timeout test and again before sleeping, so a view that
            // became ready during the delay is not reported as failed.
            if (listo.value) return@LaunchedEffect
            if (sinNada > 5000L) {
                noCarga(
                    vivo, app, listo, pasando, paso, vista, url, romper, bloqueo, clave,
                    "${sinNada / 1000.0} s sin que llegue nada",
                )
                return@LaunchedEffect
            }
            val despegue = actividad[2]
            // The deadline is 8 s after lift-off once `actividad[2]` is set, otherwise 20 s after
            // the start. E.g. inicio 1000 and no lift-off gives 21000.
            if (ahora > (if (despegue > 0L) 8000 + despegue else 20000 + inicio)) {
                noCarga(
                    vivo, app, listo, pasando, paso, vista, url, romper, bloqueo, clave,
                    if (despegue > 0L) "8 s sin empezar" else "20 s sin cargar el reproductor",
                )
                return@LaunchedEffect
            }
            if (listo.value) return@LaunchedEffect
            delay(200L)
        }
    }
    BackHandler {
        val v = vista.value
        if (v != null) {
            Trailer.atras(v) { d -> app.cerrarTrailer(d) }
        } else {
            app.cerrarTrailer(null)
        }
    }
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(android.graphics.Color.BLACK)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                // The wrapper HTML is loaded with the YouTube base URL, so its relative URLs and
                // origin resolve against that site.
                loadDataWithBaseURL(
                    "https://www.youtube.com", Trailer.wrapperHtml(url), "text/html", "utf-8", null,
                )
                // Stored so the back handler and `noCarga` can reach the live view.
                vista.value = this
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .background(if (listo.value) Color.Transparent else Color.Black),
        onRelease = { wv ->
            // `destroy()` para el WebView, su renderer y el audio de una vez.
            wv.stopLoading()
            wv.onPause()
            wv.destroy()
        },
    )
}

internal fun abrirFuera(app: App, listo: MutableState<Boolean>, bloqueo: MutableState<String?>, clave: String?) {
    listo.value = true
    app.cerrarTrailer(null)
    val bloqueado = bloqueo.value
    if (bloqueado == null) {
        // A failure is recorded only when no network block was detected.
        app.actividad?.let { Trailer.apuntarFallo(it) }
    }
    // YouTube is opened even when a block is reported. Only the message differs.
    val abierto = enYoutube(app, clave)
    if (bloqueado != null) {
        app.avisar(
            "Tu red bloquea YouTube (" + bloqueado +
                ") y no se ha podido saltar el bloqueo: añádelo a la lista de permitidos de tu bloqueador de anuncios.",
            true,
        )
        return
    }
    if (abierto) {
        app.avisar("El tráiler no se puede ver aquí en este dispositivo: se abre en YouTube.")
        return
    }
    app.avisar("El tráiler no se puede ver en este dispositivo.", true)
}

/**
 * This returns false when there is no activity, no `v` key, or `startActivity` throws, for example
 * when nothing can handle the link.
 */
private fun enYoutube(app: App, clave: String?): Boolean {
    val actividad = app.actividad ?: return false
    if (clave != null) {
        try {
            actividad.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + clave))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return true
        } catch (e: Exception) {
            return false
        }
    }
    return false
}
