/*
 * Renders one self-promotion ad, Anuncios.Propio, in three formats: a fixed-size strip, a
 * full-screen spot with a countdown, and a card sized like a grid poster. All three share the
 * yellow "Publicidad" label, the gradient background and a logo, and read only titulo, texto,
 * boton and enlace. Activating the ad goes through abrirPublicidad, which opens a browser off TV
 * or, when app.tv is true, an overlay with a QR code. The spot runs its own timer and returns
 * control through alAcabar.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.pantallas.Qr
import com.zaldetec.nativa.pantallas.abrirWeb
import com.zaldetec.nativa.pantallas.sinHttps
import kotlinx.coroutines.delay

// Franja estrecha: etiqueta y, al lado, logo, título y botón con el dominio del enlace.
@Composable
fun BannerPublicidad(propio: Anuncios.Propio) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Etiqueta()
        // The strip is fixed at 320 by 50 dp. Clipping before the background keeps the gradient
        // inside the same 6 dp corners that the border draws.
        Row(modifier = Modifier.size(320.dp, 50.dp).clip(RoundedCornerShape(6.dp)).background(fondo())
                .border(1.dp, Piel.BORDE, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(30.dp)
            // weight(1f) gives the text column the width that the 30 dp logo and spacing leave,
            // and each line is capped at one line.
            Column(modifier = Modifier.weight(1f)) {
                Texto(propio.titulo, 13f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1)
                // Joins the button text and the link host. If sinHttps yields "example.org/promo",
                // substringBefore('/') keeps "example.org". With no slash, the whole string is
                // kept.
                Texto("${propio.boton} \u00b7 ${sinHttps(propio.enlace).substringBefore('/')}", 11f, Piel.TEXTO,
                    maxLineas = 1)
            }
        }
    }
}

@Composable
private fun Etiqueta() {
    Box(modifier = Modifier.background(Piel.AMARILLO, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Texto("Publicidad", 11f, Color(0xFF412402), FontWeight.Bold, sombra = false)
    }
}

// Anuncio a pantalla completa con cuenta atrás; al acabar llama a alAcabar.
@Composable
fun SpotPublicidad(app: App, propio: Anuncios.Propio, segundos: Int, alAcabar: () -> Unit) {
    // remember has no key, so the counter starts from segundos once. A later, different segundos
    // does not reset it.
    var quedan by remember { mutableIntStateOf(segundos) }
    val entra = remember { Animatable(0f) }
    // A single 700 ms animation from 0 to 1 drives both the fade and the logo zoom of the central
    // column.
    LaunchedEffect(Unit) { entra.animateTo(1f, tween(700)) }
    // Cuenta atrás; en cuanto acaba se quita sola.
    LaunchedEffect(Unit) {
        // Each pass calls Delante.esperar, waits one second, then decrements. segundos = 5 gives
        // five passes and then alAcabar, while 0 or a negative value calls alAcabar at once. The
        // effect is cancelled when the spot leaves composition, so leaving during a delay skips
        // alAcabar.
        while (quedan > 0) { Delante.esperar(); delay(1000); quedan-- }
        alAcabar()
    }
    Box(modifier = Modifier.fillMaxSize().background(fondo()), contentAlignment = Alignment.TopStart) {
        // Etiqueta y cuenta atrás arriba a la izquierda.
        Row(modifier = Modifier.align(Alignment.TopStart).padding(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Etiqueta()
            // Reads quedan, so this number recomposes each time the counter drops.
            Texto("$quedan", 14f, Piel.TEXTO, FontWeight.Bold, desbordar = true)
        }
        Column(modifier = Modifier.align(Alignment.Center).padding(32.dp).alpha(entra.value),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // Maps the animation to a scale from 0.8 to 1.0. At entra 0.5 the logo is drawn at 0.9
            // of its size.
            Box(modifier = Modifier.scale(entra.value * 0.2f + 0.8f)) {
                Logo(aEscala(96f))
            }
            Texto(propio.titulo, if (LocalMedidas.current.movil) 26f else 34f, Piel.TEXTO, FontWeight.ExtraBold,
                alineacion = TextAlign.Center)
            Box(modifier = Modifier.widthIn(max = 640.dp)) {
                Texto(propio.texto, 17f, Piel.TEXTO, alineacion = TextAlign.Center)
            }
            // En TV no hay navegador: el enlace va en QR.
            if (app.tv) Box(modifier = Modifier.widthIn(max = 420.dp)) { Qr(propio.enlace) }
            // On TV the element gets autofocus and no click action, and its content is a 1 dp box.
            // En TV se enfoca solo, en cuanto está en pantalla.
            if (app.tv) LaunchedEffect(Unit) { delay(100); app.enfocar("Publicidad") }
            // Off TV the click runs abrirPublicidad, which in that case goes straight to abrirWeb.
            Enfocable("Publicidad", radio = 10.dp, onClick = if (app.tv) null else { { abrirPublicidad(app, propio) } }) { _ ->
                // Android: botón que abre la web. TV: invisible (el QR lo es todo).
                if (!app.tv) {
                    Box(modifier = Modifier.background(Piel.TEXTO, RoundedCornerShape(10.dp)).padding(horizontal = 18.dp, vertical = 10.dp)) {
                        Texto(propio.boton, 15f, Piel.FONDO, FontWeight.Bold, sombra = false)
                    }
                } else {
                    Box(modifier = Modifier.size(1.dp))
                }
            }
        }
    }
}

// Cuadradito para apilar en rejilla (mismo trato que un cartel de portada).
@Composable
fun TarjetaPublicidad(app: App, propio: Anuncios.Propio) {
    val m = LocalMedidas.current
    // The outer width matches anchoCartel so the card lines up with posters. Every click goes
    // through abrirPublicidad, which picks the browser or the QR overlay.
    Enfocable("Publicidad", modifier = Modifier.width(m.anchoCartel.dp), radio = 10.dp, onClick = { abrirPublicidad(app, propio) }) { _ ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Box(modifier = Modifier.size(m.anchoCartel.dp, m.altoCartel.dp).clip(RoundedCornerShape(10.dp)).background(fondo())) {
                Column(modifier = Modifier.fillMaxSize().padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)) {
                    // The logo scales with the poster width. An anchoCartel of 150 gives about 51
                    // dp.
                    Logo((m.anchoCartel * 0.34f).dp)
                    Texto(propio.titulo, 15f, Piel.TEXTO, FontWeight.Bold, maxLineas = 3, alineacion = TextAlign.Center)
                    Texto(propio.boton, 12f, Piel.TEXTO, maxLineas = 1, alineacion = TextAlign.Center)
                }
                // Declared after the centred column in the same Box, the label is drawn on top of
                // it in the corner.
                Box(modifier = Modifier.align(Alignment.TopStart).padding(6.dp)) { Etiqueta() }
            }
            // Below the poster the title repeats at up to two lines, with the fixed "AppDemo"
            // caption beneath it.
            Texto(propio.titulo, 14f, Piel.TEXTO, FontWeight.Bold, maxLineas = 2)
            Texto("AppDemo", 12f, Piel.TENUE, maxLineas = 1, desbordar = true)
        }
    }
}

// Abre el enlace del anuncio; en TV, sin navegador, lo muestra en QR dentro de un diálogo.
fun abrirPublicidad(app: App, propio: Anuncios.Propio) {
    // Off TV the link opens directly and no overlay is created.
    if (!app.tv) { abrirWeb(app, propio.enlace); return }
    // The overlay is opened under "Cerrar publicidad", the same text the close button carries.
    // That button removes the overlay through cerrarEncima.
    app.encima("Cerrar publicidad") { _ ->
        Dialogo(propio.titulo) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Texto(propio.texto, 14f, Piel.TEXTO)
                Box(modifier = Modifier.widthIn(max = 420.dp)) { Qr(propio.enlace) }
                Boton("Cerrar", { app.cerrarEncima() }, etiqueta = "Cerrar publicidad")
            }
        }
    }
}

/**
 * A vertical gradient from ROSA at the top to FONDO at the bottom, shared by the strip, the spot
 * and the card.
 */
@Composable
private fun fondo(): Brush = Brush.verticalGradient(listOf(Piel.ROSA, Piel.FONDO))
