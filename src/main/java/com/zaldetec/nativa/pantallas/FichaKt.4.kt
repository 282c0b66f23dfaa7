package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Equipo de la ficha: "Creación" más cada oficio de [OFICIOS], sin repetir, con las
 * personas que tenga cada uno. Los oficios sin personas no se muestran; si no queda
 * ninguno, no se pinta nada. La lista se abre y se cierra con el botón "Equipo +".
 */
@Composable
private fun Equipo(app: App, ficha: JSONObject, mostrar: Boolean, margen: Float) {
    val escala = LocalEscala.current

    // Removing duplicates through a set keeps the first-seen order, so "Creación" always comes
    // first and a repeated role name appears only once.
    val oficios = (listOf("Creación") + OFICIOS.map { it.second }).toMutableSet().toList()

    // Roles with an empty list are dropped. Each remaining role is paired with its people.
    val bloques = oficios.mapNotNull { oficio ->
        val lista = personas(ficha, oficio, mostrar).takeIf { it.isNotEmpty() }
        if (lista != null) oficio to lista else null
    }

    if (bloques.isEmpty()) return   // sin créditos, nada que mostrar

    var abierto by remember { mutableStateOf(false) }

    NavColumna(
        modifier = Modifier.padding(margen.dp, 18.dp, margen.dp, 18.dp),
        clave = "equipo",
        recordarFoco = true,
        espacio = 14.dp,
        content = {
            NavFila(clave = "equipo cabeza") {
                // El botón de la cabecera: al pulsarlo, invierte si la lista está abierta.
                Enfocable(
                    "Equipo +",
                    radio = ((32f * escala + 4) / 2).dp,
                    onClick = { abierto = !abierto },
                ) {
                    Texto(if (abierto) "Equipo −" else "Equipo +", 14f * escala, Piel.TEXTO, FontWeight.Bold)
                }
            }
            // Abierta, se ve cada oficio con sus personas.
            if (abierto) {
                NavColumna(clave = "equipo abierto", espacio = 12.dp) {
                    bloques.forEach { (oficio, gente) ->
                        Texto(oficio, 13f * escala, Piel.TENUE)
                        Texto(gente.joinToString(" · ") { it.nombre }, 14f * escala, Piel.TEXTO)
                    }
                }
            }
        }
    )
}

/** Oficios del equipo; el segundo valor de cada par es el nombre que se busca en la ficha. */
private lateinit var OFICIOS: List<Pair<String, String>>

/** Un dato clave: su etiqueta pequeña y debajo su valor, más bien fuerte. */
@Composable
private fun Cifra(
    etiqueta: String,
    valor: String,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Texto(etiqueta, tamaño = 11f, color = Piel.TENUE)
        Texto(valor, 16f, Piel.TEXTO, FontWeight.Bold)
    }
}

/**
 * Cartel de la ficha que cambia con [cartel]. El nuevo se pinta encima del que ya se ve,
 * girando y aclarándose hasta quedar en su sitio; cuando termina pasa a ser el de abajo.
 * Con las animaciones apagadas se cambia al momento.
 */
@Composable
private fun CartelQueCambia(
    cartel: String,
    filtro: ColorFilter?,
) {
    var shown by remember { mutableStateOf(cartel) }            // cartel que se ve
    var saliente by remember { mutableStateOf<String?>(null) }  // cartel que entra encima
    val rot = remember { Animatable(0f) }    // avance de la entrada, de 0 a 1
    val alcance = rememberCoroutineScope()

    LaunchedEffect(cartel) {
        // If the poster goes back to the one already shown while another is still entering, the
        // pending layer is dropped.
        if (cartel == shown) { saliente = null; return@LaunchedEffect } // ya es el que se ve
        if (!Animar.activas) {                // sin animaciones: cambio directo
            shown = cartel; saliente = null; return@LaunchedEffect
        }
        // Resetting to 0 before showing the layer makes the incoming poster start fully
        // transparent, not at the 1 left by the previous transition.
        rot.snapTo(0f)                        // la entrada empieza de cero
        saliente = cartel
    }

    AsyncImage(
        model = shown,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        colorFilter = filtro,
    )

    saliente?.let { cuerpo ->
        val dens = LocalDensity.current.density
        // Drawn after the base image so it sits on top. The entrance only starts once the image
        // has loaded. Only after it reaches 1 does it become the base and the layer is removed.
        // Until then, shown keeps the previous poster.
        AsyncImage(
            model = cuerpo,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // With p going from 0 to 1, alpha goes 0→1, scale goes 0.9→1 and rotationY goes
                // -28°→0. At p = 0.5 this gives alpha 0.5, scale 0.95 and -14°.
                val p = rot.value
                alpha = p
                scaleX = 0.9f + 0.1f * p
                scaleY = scaleX
                rotationY = -28f * (1f - p)
                // cameraDistance is in pixels, so it is multiplied by density to keep the same
                // perspective at any screen density.
                cameraDistance = 14f * dens
            },
            onSuccess = {                           // cargado el nuevo, empieza la entrada
                alcance.launch { rot.animateTo(1f); shown = cuerpo; saliente = null }
            },
            colorFilter = filtro,
        )
    }
}
