package com.zaldetec.nativa.ui

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.opcionesDeAhora
import com.zaldetec.nativa.reproductor.Reproduccion
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

// Reacts to the messages the trailer page sends from its WebView.
private fun onTrailerMessage(
    vida: LongArray,
    app: App,
    finRef: MutableState<Boolean>,
    jugando: MutableState<Boolean>,
    pasos: MutableIntState,
    vivo: AtomicBoolean,
    enPaso3: MutableState<Boolean>,
    webRef: MutableState<WebView?>,
    url: String,
    romper: String,
    enPaso4: MutableState<Boolean>,
    titulo: String,
    modoImagen: MutableIntState,
    p: String,
) {
    vida[0] = SystemClock.uptimeMillis()
    // Records when the first "listo" arrives for the current load; it is reset to 0 before each
    // reload so the next load records its own time.
    if (p == "listo" && vida[2] == 0L) vida[2] = vida[0]
    if (p == "fin") {
        finRef.value = true
    } else if (p == "estado 1") {
        if (!jugando.value) {
            Trailer.apuntarBien()
            val paso = pasos.intValue + 1
            val hueco = vida[1]
            Log.d(
                "PlayerStream",
                "Tráiler: va en el intento $paso (hueco más largo sin datos: $hueco ms)",
            )
        }
        // Set on every "estado 1", but the log above only runs on the first one.
        jugando.value = true
    } else if (p.startsWith("sin red")) {
        noCarga(
            vivo,
            app,
            jugando,
            enPaso3,
            pasos,
            webRef,
            url,
            romper,
            enPaso4,
            titulo,
            p,
        )
    } else if (p.startsWith("imagen no")) {
        if (Trailer.seAprende && !Trailer.unSoloVideo && Trailer.soltarFondoSiHay()) {
            // Switch to the single-video mode and reload the page after a short pause.
            Trailer.apuntarUnSoloVideo()
            jugando.value = false
            val web = webRef.value
            val destacar = {
                if (vivo.get()) {
                    vida[2] = 0L
                    webRef.value?.loadUrl(urlDe(url, romper, pasos.intValue))
                    modoImagen.intValue = modoImagen.intValue + 1
                }
            }
            // The reload waits 1500 ms and is skipped if there is no WebView; it checks vivo again
            // when it runs and keeps the current pasos value.
            if (web != null) web.postDelayed({ destacar() }, 1500)
        } else {
            // Already in single-video mode: one more reload, only once.
            if (Trailer.unSoloVideo && modoImagen.intValue == 0) {
                jugando.value = false
                val web = webRef.value
                val destacar = {
                    if (vivo.get()) {
                        vida[2] = 0L
                        webRef.value?.loadUrl(urlDe(url, romper, pasos.intValue))
                        modoImagen.intValue = modoImagen.intValue + 1
                    }
                }
                if (web != null) web.postDelayed({ destacar() }, 1500)
            }
        }
    } else if (p == "sin api 2") {
        noCarga(
            vivo,
            app,
            jugando,
            enPaso3,
            pasos,
            webRef,
            url,
            romper,
            enPaso4,
            titulo,
            "la página no pudo cargar el reproductor de YouTube",
            true,
        )
    } else if (p == "error 101" || p == "error 150") {
        // Marking as playing stops noCarga from also handing the trailer off after these errors.
        jugando.value = true
        if (capaTrailerEnYoutube(app, titulo)) {
            app.cerrarTrailer(null)
            app.avisar("Este tráiler solo se puede ver en YouTube: se abre allí.")
        }
    } else if (p == "error 5") {
        noCarga(
            vivo,
            app,
            jugando,
            enPaso3,
            pasos,
            webRef,
            url,
            romper,
            enPaso4,
            titulo,
            "error 5 del reproductor de YouTube",
        )
    } else {
        if (p.startsWith("error")) {
            jugando.value = true
        } else if (p.startsWith("cerrar")) {
            val antes = p.removePrefix("cerrar").trim().toDoubleOrNull()
            // Once "fin" has been seen, 1_000_000.0 is sent instead of the reported position; an
            // unparseable position becomes null.
            app.cerrarTrailer(if (finRef.value) 1_000_000.0 else antes)
        }
    }
}

private fun crearVistaTrailer(
    url: String,
    romper: String,
    vida: LongArray,
    app: App,
    finRef: MutableState<Boolean>,
    jugando: MutableState<Boolean>,
    pasos: MutableIntState,
    vivo: AtomicBoolean,
    enPaso3: MutableState<Boolean>,
    webRef: MutableState<WebView?>,
    enPaso4: MutableState<Boolean>,
    titulo: String,
    modoImagen: MutableIntState,
    context: Context,
): View {
    return try {
        val web = Trailer.vista(
            context,
            urlDe(url, romper, 0),
            false,
        ) { p -> onTrailerMessage(vida, app, finRef, jugando, pasos, vivo, enPaso3, webRef, url, romper, enPaso4, titulo, modoImagen, p) }
        webRef.value = web
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        // Posted so the focus request runs after the view is in the layout, not while it is being
        // created.
        web.post { web.requestFocus() }
        web
    } catch (e: Throwable) {
        // Without a WebView the trailer is opened outside instead.
        View(context).apply { post { cerrarYAbrirFuera(jugando, app, enPaso4, titulo) } }
    }
}

private fun cerrarYAbrirFuera(jugando: MutableState<Boolean>, app: App, enPaso4: MutableState<Boolean>, titulo: String) {
    jugando.value = false
    capaTrailerAbrirFuera(app, jugando, enPaso4, titulo)
}

private fun destruirVista(v: View) {
    (v as? WebView)?.destroy()
}

// The first failure retries once with paso 1; after that the trailer is given up.
private fun noCarga(
    vivo: AtomicBoolean,
    app: App,
    jugando: MutableState<Boolean>,
    enPaso3: MutableState<Boolean>,
    pasos: MutableIntState,
    webRef: MutableState<WebView?>,
    url: String,
    romper: String,
    enPaso4: MutableState<Boolean>,
    titulo: String,
    motivo: String,
    sinReintento: Boolean = false,
) {
    // Does nothing once playback has started, once the trailer has been handed off (enPaso3), or
    // after the view is gone (vivo false), so later failure messages are ignored.
    if (!jugando.value && !enPaso3.value && vivo.get()) {
        Log.w("PlayerStream", "Tráiler: no carga ($motivo), intento ${pasos.intValue + 1}")
        // Only the very first failure retries, as paso 1, and only if a WebView exists; "sin api
        // 2" passes sinReintento and hands off at once.
        if (pasos.intValue == 0 && !sinReintento && webRef.value != null) {
            pasos.intValue = 1
            webRef.value?.loadUrl(urlDe(url, romper, 1))
        } else {
            // Set before launching so a second failure message cannot start a second hand-off.
            enPaso3.value = true
            app.nav.alcance.launch {
                // Checked again inside the coroutine because playback may have started or the view
                // closed before it runs.
                if (vivo.get() && !jugando.value) {
                    capaTrailerAbrirFuera(app, jugando, enPaso4, titulo)
                }
            }
        }
    }
}

private fun urlDe(url: String, romper: String, paso: Int): String {
    // For example, a url with query id=3, paso 1 and romper "ab" becomes
    // ...?id=3&paso=1&romper=ab; an empty romper adds nothing.
    val builder = Uri.parse(url).buildUpon().appendQueryParameter("paso", paso.toString())
    if (romper.isNotEmpty()) {
        builder.appendQueryParameter("romper", romper)
    }
    return builder.build().toString()
}

@Composable
private fun CapaVideo(app: App, abierto: VideoAbierto) {
    DisposableEffect(abierto) {
        onDispose { }
    }
    if (abierto.externo) {
        LaunchedEffect(abierto) {
            Delante.flujo.collect { }
        }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Texto("Se está viendo en otro reproductor.", 16f, Piel.TEXTO)
                Button(
                    onClick = { app.traerVideo() },
                    colors = ButtonDefaults.buttonColors(containerColor = Piel.ROSA),
                ) {
                    Texto("Ver aquí", 16f, Piel.TEXTO)
                }
            }
        }
        BackHandler { app.cerrarVideo() }
        return
    }
    // Options are read once for each opened video, not again on recomposition.
    val opciones = remember(abierto) { opcionesDeAhora() }
    Reproduccion(abierto.sesion, opciones, { app.cerrarVideo() })
}
