package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Trailer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** El estado del TRÁILER DE FONDO de la ficha: si está activo, la
 *  WebView con el reproductor, si va o no, el audio y por dónde iba. */
class TrailerFondo {
    internal var clave: String? = null
    internal var parado = false
    internal var posicion = 0.0
    internal var toque = 0L
    internal var vista: WebView? = null
    var activo by mutableStateOf(false)
    var va by mutableStateOf(false)
    var mudo by mutableStateOf(Ajustes.si("trailer_portada_mudo"))
    var pausadoPorTi by mutableStateOf(false)
    internal val desde = SystemClock.uptimeMillis()
    internal var tras = 1000L

    /** Guarda por dónde iba, también para la próxima vez que se abra
     *  el mismo tráiler. */
    internal fun apuntar(posicion: Double) {
        this.posicion = posicion
        // A local copy lets the mutable property be smart-cast to non-null.
        val clave = clave
        // It is keyed by clave with the save time, so posicionAhora can tell its age. Without a
        // clave, only this instance's posicion is kept.
        if (clave != null) vueltas[clave] = Pair(posicion, System.currentTimeMillis())
        Log.w("PlayerStream", "Tráiler de fondo: por donde iba, $posicion (${this.clave})")
    }

    fun js(s: String) {
        val vista = vista
        // Does nothing when there is no view or when Trailer reports it has crashed.
        if (vista == null || Trailer.estaCaida(vista)) return
        vista.evaluateJavascript(s, null)
    }

    /** La posición apuntada para esta clave si tiene menos de 2 minutos;
     *  si no, la propia. */
    internal fun posicionAhora(): Double {
        val clave = clave
        if (clave != null) {
            vueltas[clave]
                ?.takeIf { System.currentTimeMillis() - it.second < 120_000L }
                ?.let { return it.first }
        }
        return posicion
    }
}

/** Por dónde iba cada tráiler de fondo (por su clave) y cuándo se apuntó. */
private val vueltas = HashMap<String, Pair<Double, Long>>()

/** El tráiler de fondo de una obra: uno nuevo con cada [clave]. */
@Composable
fun rememberTrailerFondo(clave: String): TrailerFondo = remember(clave) { TrailerFondo() }

/**
 * Lleva el tráiler de fondo [trailer] de la obra [clave]: si el ajuste (de la ficha con [enFicha],
 * si no el de la portada) lo deja, lo pone pasado un rato. Al acabar el tráiler se hace
 * [alAcabar]; al irse la obra, [alVolver].
 */
@Composable
fun LlevarTrailerFondo(
    fondo: TrailerFondo, clave: String, trailer: String?, enFicha: Boolean,
    alVolver: () -> Unit, alAcabar: () -> Unit,
) {
    val acabar by rememberUpdatedState(alAcabar)
    val volver by rememberUpdatedState(alVolver)
    LaunchedEffect(clave, trailer) {
        fondo.activo = false
        fondo.va = false
        val ajuste = if (enFicha) "trailer_ficha" else "trailer_portada"
        if (trailer == null || !Ajustes.si(ajuste) || Rendimiento.ligero || Seguro.activo) return@LaunchedEffect
        fondo.clave = trailer
        delay(fondo.tras)
        fondo.activo = true
        // Cuando deja de ir por sí solo (ha acabado), se avisa.
        snapshotFlow { fondo.va }.first { it }
        snapshotFlow { fondo.va || fondo.parado }.first { !it }
        fondo.activo = false
        acabar()
    }
    DisposableEffect(clave) {
        onDispose {
            fondo.activo = false
            fondo.va = false
            volver()
        }
    }
}

/** Lo que dice el visor del tráiler de fondo: si va, si se paró o si acabó. */
private fun trailerFondoTexto(fondo: TrailerFondo, aviso: String) {
    when {
        aviso == "listo" || aviso == "estado 1" -> {
            fondo.va = true
            if (fondo.mudo) fondo.js("player.mute()")
        }
        aviso == "fin" || aviso.startsWith("error") -> fondo.va = false
    }
}

/**
 * El vídeo del tráiler de fondo, a la medida de [modifier] y encima de lo que haya debajo. Con
 * [activo], un toque lo pausa o lo sigue y un pellizco hace [alAmpliar]; con [mostrar] se ve ya,
 * sin esperar a que arranque.
 */
@Composable
fun BoxScope.VideoTrailerFondo(
    fondo: TrailerFondo, clave: String?, modifier: Modifier = Modifier,
    mostrar: Boolean = false, activo: Boolean = true, alAmpliar: () -> Unit = {},
) {
    if (clave == null || !fondo.activo || fondo.parado) return
    val alfa by animateFloatAsState(if (fondo.va || mostrar) 1f else 0f, tween(600), label = "trailer")
    val url = remember(clave) { Trailer.url(clave, "", fondo.posicionAhora()) }
    val gestos = if (activo) Modifier.pointerInput(fondo, TrailerFondoTapHandler(fondo))
        .pointerInput(fondo, TrailerFondoGestureHandler(alAmpliar)) else Modifier
    AndroidView(
        factory = { ctx ->
            Trailer.vista(ctx, url, true) { aviso -> trailerFondoTexto(fondo, aviso) }.also { fondo.vista = it }
        },
        modifier = modifier.graphicsLayer { alpha = alfa }.then(gestos),
        onRelease = { vista ->
            // Antes de soltar el visor se apunta por dónde iba.
            Trailer.atras(vista) { pos -> pos?.let { fondo.apuntar(it) } }
            if (fondo.vista === vista) fondo.vista = null
            fondo.va = false
        },
    )
}

/** Los botones del tráiler de fondo mientras va: sonido y pausa. */
@Composable
fun BotonTrailerFondo(app: App, fondo: TrailerFondo, clave: String?, titulo: String, alEnfocar: (() -> Unit)? = null) {
    if (clave == null || !fondo.va) return
    Boton(if (fondo.mudo) "Con sonido" else "Sin sonido", {
        fondo.mudo = !fondo.mudo
        fondo.js(if (fondo.mudo) "player.mute()" else "player.unMute()")
    }, if (fondo.mudo) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, Estilo.REDONDO, alEnfocar = alEnfocar)
    Boton(if (fondo.pausadoPorTi) "Seguir" else "Pausa", {
        fondo.pausadoPorTi = !fondo.pausadoPorTi
        fondo.js(if (fondo.pausadoPorTi) "pausar()" else "seguir()")
    }, if (fondo.pausadoPorTi) Icons.Filled.PlayArrow else Icons.Filled.Pause, Estilo.REDONDO, alEnfocar = alEnfocar)
}

/** Pasa a grande el tráiler [clave] de [titulo] desde donde iba el de fondo, que espera parado. */
fun enGrande(app: App, fondo: TrailerFondo, clave: String, titulo: String) {
    fondo.js("pausar()")
    fondo.parado = true
    abrirTrailer(app, clave, titulo, posicion = fondo.posicionAhora()) { pos ->
        fondo.apuntar(pos)
        fondo.parado = false
    }
}

/** Acaba el tráiler pequeño de la portada de [obra] pasándolo a grande. */
fun finDeTrailer(clave: String, fondo: TrailerFondo, app: App, obra: com.zaldetec.nativa.catalogo.Obra) {
    enGrande(app, fondo, clave, obra.titulo)
}
