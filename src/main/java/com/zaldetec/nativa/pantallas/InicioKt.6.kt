package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.localDeslizado
import com.zaldetec.nativa.ui.localEscala
import com.zaldetec.nativa.ui.localMedidas
import kotlinx.coroutines.delay

/**
 * Draws nothing on mobile unless the app is freshly installed; on larger screens it holds the
 * cover slot for up to 8 s after Portadas.desde, and always shows when freshly installed.
 */
@Composable
private fun PortadaVacia(app: App) {
    val medidas = localMedidas.current
    val escala = localEscala.current
    if (medidas.movil) {
        // Móvil: la portada vacía solo se muestra si la app es recién instalada.
        if (!recienInstalada()) return
        NavColumna(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp, bottom = 12.dp),
            grupo = "portada entera", orden = true, recordarFoco = true, espacio = 12.dp,
        ) {
            // Bienvenida + botón para abrir Ajustes → Contenido → Addons.
            if (recienInstalada()) {
                Texto("Bienvenido", medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold, maxLines = 2)
                Texto(
                    "Añade addons en Ajustes → Contenido → Addons para ver aquí las novedades y reproducir contenido.",
                    14f,
                    Color(0xE6FFFFFF),
                    maxLines = 3,
                )
                NavFila(modifier = Modifier.fillMaxWidth(), grupo = "portada", orden = true) {
                    Boton(
                        "Añadir addons",
                        onClick = remember(app) { { abrirAjustes(app, "addons") } },
                        icono = Icons.Rounded.Extension,
                        estilo = Estilo.BLANCO,
                        modifier = Modifier.fillMaxWidth(),
                        grande = true,
                    )
                }
            }
        }
    } else {
        // Si no es recién instalada, la portada vacía solo ocupa su hueco mientras quede
        // tiempo de espera (8 s) desde que empezaron a cargar las portadas.
        if (!recienInstalada()) {
            // Worked example: if the covers started loading 3000 ms ago, queda is 5000; after 8000
            // ms or more it is zero or negative. It is recomputed on every recomposition.
            val queda = 8000L - (System.currentTimeMillis() - Portadas.desde)
            // Keyed on the profile, so switching profile resets the flag from a freshly computed
            // queda.
            var espera by remember(Ajustes.perfil) { mutableStateOf(queda > 0L) }
            // A profile change cancels any pending delay and starts a new one; when queda is not
            // positive, the flag is already false.
            LaunchedEffect(Ajustes.perfil) {
                if (queda > 0L) {
                    delay(queda)
                    espera = false
                }
            }
            // remember and LaunchedEffect run before this return, so the timer keeps going while
            // the slot is hidden.
            if (!espera) return
        }
        val hueco = localHuecoCabecera.current
        val deslizado = localDeslizado.current
        // Con hueco de cabecera la altura es dinámica; si no, cae a medidas.altoPortada.
        val hPortada = hueco?.alto(medidas.altoPortada, 240f * escala, LocalDensity.current.density)
            ?: medidas.altoPortada
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(hPortada.dp)
                .then(
                    if (hueco != null) {
                        // Reports the header layout and current scroll offset on every placement,
                        // using 0 when there is no scroll state.
                        Modifier.onGloballyPositioned { hueco.setCabecera(it); hueco.enVista(deslizado?.value ?: 0) }
                    } else Modifier
                )
                .background(Piel.FONDO, RectangleShape),
        ) {
            NavColumna(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = (medidas.margen * 2).dp, bottom = 40.dp * escala)
                    // Máx 520 dp en viewports "media" y 700 dp en los grandes.
                    .width(((if (medidas.media) 520f else 700f) * escala).dp),
                grupo = "portada entera", orden = true, recordarFoco = true, espacio = 12.dp,
            ) {
                // Bienvenida + botón si recién instalada, como en móvil.
                if (recienInstalada()) {
                    Texto("Bienvenido", medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold, maxLines = 2)
                    Texto(
                        "Añade addons en Ajustes → Contenido → Addons para ver aquí las novedades y reproducir contenido.",
                        15f,
                        Color(0xE6FFFFFF),
                        maxLines = 3,
                    )
                }
                if (recienInstalada()) {
                    NavFila(grupo = "portada", orden = true, espacio = 12.dp) {
                        Boton(
                            "Añadir addons",
                            onClick = remember(app) { { abrirAjustes(app, "addons") } },
                            icono = Icons.Rounded.Extension,
                            estilo = Estilo.BLANCO,
                            conIcono = true,
                        )
                    }
                }
            }
        }
    }
}
