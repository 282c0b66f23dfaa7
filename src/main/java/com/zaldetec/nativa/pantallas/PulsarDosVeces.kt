package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import kotlinx.coroutines.delay

/**
 * Botón que pide dos pulsaciones: la primera cambia su texto a [confirmar] y solo la segunda, antes
 * de 3 s, hace [alPulsar].
 */
@Composable
fun DosVeces(
    texto: String,
    confirmar: String,
    icono: ImageVector?,
    color: Color? = null,
    estilo: Estilo = Estilo.CONTORNO,
    accion: String? = null,
    descripcion: String? = null,
    alPulsar: () -> Unit,
) {
    var armado by remember { mutableStateOf(false) }
    // Pasado el rato sin la segunda pulsación, vuelve a su texto.
    LaunchedEffect(armado) {
        if (armado) {
            delay(3000)
            armado = false
        }
    }
    Boton(
        if (armado) confirmar else texto,
        { if (armado) { armado = false; alPulsar() } else armado = true },
        icono, estilo,
        etiqueta = accion ?: descripcion ?: texto,
        colorTexto = color,
    )
}
