@file:JvmName("VentanaFlotanteKt")

package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Planes

/** No dibuja el contenido mientras la app está dentro de la ventana flotante. */
fun fueraDeLaVentanaFlotante(modifier: Modifier): Modifier =
    modifier.drawWithContent { if (!VentanaFlotante.dentro) drawContent() }

/**
 * Pone [reproductor] como el de la ventana flotante mientras esté en la composición.
 */
@Composable
fun VentanaFlotanteDe(reproductor: Reproductor) {
    // Changing the player disposes the old one (quitar) before putting the new one.
    DisposableEffect(reproductor) {
        VentanaFlotante.poner(reproductor)
        onDispose { VentanaFlotante.quitar(reproductor) }
    }
    // El permiso depende del plan, la cuenta y el ajuste: se avisa cuando cambian.
    LaunchedEffect(reproductor) {
        // The collector runs once on start and again whenever one of the three values changes.
        snapshotFlow {
            Triple(Planes.version, Cuenta.version, Aparato.valores[VentanaFlotante.AJUSTE])
        }.collect {
            VentanaFlotante.alCambiar?.invoke()
        }
    }
}
