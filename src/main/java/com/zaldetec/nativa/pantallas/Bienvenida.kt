/*
 * Shows a welcome screen that offers two choices: continue on this device without an account, or
 * connect one. The file also provides the startup check that decides whether the screen should
 * appear. The composable builds a focus-trapping column group and draws a glowing card whose logo,
 * title, text and two buttons animate in with staggered delays; two frames later it moves focus to
 * the no-account button. Choosing no account stores a flag on the device, which makes
 * hayQueDarLaBienvenida false from then on, and then continues startup. Connecting reuses
 * conectarCuenta and continues startup from its callback.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.draw.drawBehind
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Logo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.llegada

// Pantalla de bienvenida: seguir en este dispositivo sin cuenta o conectar una cuenta.
// [hayQueDarLaBienvenida] decide al arrancar si se muestra.

@Composable
fun Bienvenida(app: App) {
    val medidas = LocalMedidas.current
    val nav = app.nav
    // The same remembered group is handed to Dentro, to the Box modifier and later to nav.buscar
    // and nav.poner, so the focus search runs inside this screen's group.
    val raiz = rememberGrupo(Tipo.COLUMNA, "bienvenida", atrapaFoco = true)
    // Ancho de la caja: 340 a escala, sin pasar del ancho disponible menos los márgenes.
    val anchoCaja = minOf(340f * medidas.escala, medidas.ancho - medidas.margen * 2 - 40f)

    // Assigned on every recomposition, so while this screen is shown it replaces whatever back
    // handler was set before.
    app.atrasSuelta = { atrasBienvenida(app) }

    Dentro(raiz) {
        // Contenido centrado y desplazable en vertical si no cabe.
        Box(
            modifier = Modifier.fillMaxSize().resplandor().grupo(raiz),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The width adds 40 on mobile or 80 otherwise, matching the padding of 20 or 40 on
                // each side, so the inner content is exactly anchoCaja wide. For example, with
                // escala 1 on a wide screen, anchoCaja is 340, the card is 420 dp and 340 dp
                // remain inside.
                Column(
                    modifier = Modifier
                        .padding(vertical = 16.dp)
                        .width((anchoCaja + if (medidas.movil) 40f else 80f).dp)
                        .background(Piel.CAJA.copy(alpha = 0.8f), RoundedCornerShape(24.dp))
                        .border(1.dp, Piel.BORDE, RoundedCornerShape(24.dp))
                        .padding(if (medidas.movil) 20.dp else 40.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The logo uses a longer duration and starts scaled to 0.8, while the later
                    // items enter with delays of 90, 170 and 250.
                    Box(modifier = Modifier.llegada(duracion = 420, escala = 0.8f)) {
                        Logo(aEscala(64f))
                    }
                    Box(modifier = Modifier.llegada(distancia = 8.dp, demora = 90)) {
                        Texto(
                            "PlayerStream", 30f, Piel.TEXTO, FontWeight.ExtraBold,
                            lineas = 1,
                        )
                    }
                    Box(modifier = Modifier.width(anchoCaja.dp).llegada(distancia = 8.dp, demora = 170)) {
                        Texto(
                            "Úsala en este dispositivo o conecta una cuenta para sincronizar " +
                                "tu progreso y tu biblioteca entre dispositivos.",
                            14f, Piel.TENUE, alineacion = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Combined with spacedBy(12.dp) on both sides, this spacer leaves 12 + 4 + 12
                    // = 28 dp between the description and the buttons.
                    Box(modifier = Modifier.height(4.dp))
                    // Holds both account buttons in its own navigation column named "cuenta",
                    // matching the caja width.
                    NavColumna(
                        modifier = Modifier.width(anchoCaja.dp).llegada(distancia = 10.dp, demora = 250),
                        nombre = "cuenta",
                        espacio = 12.dp,
                    ) { opcionesCuenta(app) }
                }
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        repeat(2) { withFrameNanos { } }
        // Tras dos fotogramas, el foco va al botón de seguir sin cuenta
        nav.poner(raiz, nav.buscar("Continuar en este dispositivo sin cuenta", raiz))
    }
}

private fun atrasBienvenida(app: App) {
    // The handler only closes an open layer; with no layers it does nothing, so back does not
    // leave this screen.
    if (app.capas.isNotEmpty()) app.cerrarEncima()
}

// Los dos botones de la bienvenida.
@Composable
private fun ColumnScope.opcionesCuenta(app: App) {
    // This label must stay identical to the string passed to nav.buscar in the LaunchedEffect,
    // because the initial focus is found by that text.
    Boton(
        "Continuar en este dispositivo sin cuenta",
        alPulsar = { continuarSinCuenta(app) },
        icono = Icons.Filled.Devices,
        estilo = Estilo.ROSA, ocupaTodo = true,
        modifier = Modifier.fillMaxWidth(),
        lineas = 2,
    )
    Boton(
        "Conectar una cuenta",
        alPulsar = { conectarCuentaBienvenida(app) },
        icono = Icons.Filled.Person,
        estilo = Estilo.CONTORNO, ocupaTodo = true,
        modifier = Modifier.fillMaxWidth(),
        lineas = 2,
    )
}

/**
 * The no-account button goes through sinCuenta, which records the choice before startup continues.
 */
private fun continuarSinCuenta(app: App) = sinCuenta(app)

// Abre el mismo panel de conexión que Ajustes; al conectar, sigue el arranque.
private fun conectarCuentaBienvenida(app: App) =
    conectarCuenta(app) { seguirAlArrancarBienvenida(app) }

/**
 * Passed as the callback to conectarCuenta, so startup resumes only through that panel's callback
 * and not when the button is pressed.
 */
private fun seguirAlArrancarBienvenida(app: App) = seguirAlArrancar(app)

// Solo sin cuenta guardada y sin haber elegido antes seguir sin cuenta
fun hayQueDarLaBienvenida(): Boolean = Cuenta.guardada() == null && !Aparato.si(SIN_CUENTA, false)

// Guarda en el dispositivo la elección de seguir sin cuenta y sigue el arranque
private fun sinCuenta(app: App) {
    // The flag is saved before seguirAlArrancar, so any later call to hayQueDarLaBienvenida
    // already reads true and skips the welcome.
    Aparato.poner(SIN_CUENTA, true)
    seguirAlArrancar(app)
}

/**
 * The same key is used for writing in sinCuenta and for reading in hayQueDarLaBienvenida, where it
 * defaults to false.
 */
private const val SIN_CUENTA = "sin_cuenta"

/** El resplandor del tema detrás de la bienvenida: una luz que se apaga hacia los bordes. */
private fun Modifier.resplandor(): Modifier = drawBehind {
    // The gradient is centered on the drawing area with a radius of 60% of its larger side. On a
    // 1000 by 600 area the radius is 600, fading from the glow color at 0.35 alpha to transparent.
    drawRect(Brush.radialGradient(listOf(Piel.RESPLANDOR.copy(alpha = 0.35f), Color.Transparent), center, size.maxDimension * 0.6f))
}
