package com.zaldetec.nativa.ui

import android.view.WindowManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.reproductor.VentanaFlotante

/** La App del árbol; usarla sin proveerla es un error. */
val LocalApp: ProvidableCompositionLocal<App> = compositionLocalOf { error("Sin app") }

/** true dentro del contenido de un [Dialogo]. */
val LocalEnDialogo: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Efecto de la capa de video: marca la reproducción, avisa al vigilante, mantiene la pantalla
    encendida (salvo en TV) y entra en modo cine si el video no es externo; al salir lo deshace. */
private fun DisposableEffectScope.abrirCapaVideo(app: App, abierto: VideoAbierto): DisposableEffectResult {
    app.viendo = true
    app.nav.libre = true
    Seguimiento.reproduciendo = true
    // For an external video, playback counts as active while the app is not in front; otherwise it
    // follows the current floating window.
    Vigilante.alAbrirVideo(
        abierto,
        if (abierto.externo) ({ !Delante.si }) else ({ VentanaFlotante.actual?.reproduciendo == true }),
    )
    // The window is read once so that onDispose clears the flag on the same window that set it.
    val window = app.actividad?.window
    // On TV the screen is not kept on by this flag.
    if (!app.tv && window != null) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    if (!abierto.externo) {
        modoCine(app, true)
    }
    // Undoes the playing mark, the keep-screen-on flag and cinema mode; the external check uses
    // the same captured value as on open.
    return onDispose {
        Seguimiento.reproduciendo = false
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!abierto.externo) {
            modoCine(app, false)
        }
    }
}

/** Contenido de una página: al enfocar, desplaza lo justo para traer a la vista. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DentroDePagina(contenido: @Composable () -> Unit) {
    CompositionLocalProvider(LocalBringIntoViewSpec provides LoJusto, content = contenido)
}

/** Diálogo: a pantalla completa sobre el fondo, o una tarjeta centrada sobre un velo que lo cierra al tocarlo. */
@Composable
fun Dialogo(
    titulo: String?,
    ancho: Float = 440f,
    pantallaCompleta: Boolean = false,
    ajustarTitulo: Boolean = true,
    contenido: @Composable () -> Unit,
) {
    val app = LocalApp.current
    val medidas = LocalMedidas.current
    if (pantallaCompleta) {
        Box(
            Modifier.fillMaxSize()
                .llegada(retraso = 30, duracion = 360, curva = Animar.PASO)
                .background(Piel.FONDO, RectangleShape)
                .then(
                    if (Cristal.activo && Cristal.luz > 0) Modifier.drawBehind { luzDeFondo(Cristal.luz) }
                    else Modifier
                )
                // Consume los toques para que no lleguen a lo de abajo.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        ) {
            contenido()
        }
        // Returns so that the centred-card layout is not composed as well.
        return
    }
    // A null level means no glass effect, so the card falls back to a solid background with a
    // border.
    val nivel = Cristal.nivel()
    val forma = RoundedCornerShape(16.dp)
    Box(
        Modifier.fillMaxSize()
            .veloDeCristal()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Tapping the veil outside the card closes the topmost layer.
                app.cerrarEncima()
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(medidas.anchoDialogo(ancho))
                .ventana(LocalOrigenVentana.current)
                // Tocar la tarjeta no cierra el diálogo.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .then(
                    if (nivel != null) Modifier.cristal(nivel, forma, LocalFondoApp.current)
                    else Modifier.background(Piel.TARJETA, forma).border(1.dp, Piel.BORDE, forma)
                )
                .padding(if (medidas.movil) 14.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (titulo != null) {
                Texto(titulo, 18f, Piel.TEXTO, FontWeight.Bold, ajustar = ajustarTitulo)
            }
            // Only the content sees true, not the title; the full-screen path never provides it.
            CompositionLocalProvider(LocalEnDialogo provides true) {
                contenido()
            }
        }
    }
}

/** Hueco vertical de [alto] a todo el ancho. */
@Composable
fun Ocupa(alto: Dp) {
    // fillMaxWidth comes first, so its fixed width overrides the 1dp of size and only the height
    // applies.
    Spacer(Modifier.fillMaxWidth(1f).size(1.dp, alto))
}

/** Como [DentroDePagina], pero sin reservar margen abajo al traer a la vista. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PaginaSinMargenAbajo(contenido: @Composable () -> Unit) {
    val densidad = LocalDensity.current.density
    // Rebuilt only when the density changes; 30dp becomes pixels, for example 60px at density 2.0.
    val abajo = remember(densidad) { LoJustoSinMargenAbajo(densidad * 30f) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides abajo, content = contenido)
}
