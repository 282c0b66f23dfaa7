package com.zaldetec.nativa.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.LocalNav
import com.zaldetec.nativa.tv.Directo
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

/**
 * This throws if it is read outside Raiz, which is where the value is provided.
 */
private val LocalApp = staticCompositionLocalOf<App> { error("Falta LocalApp") }

@Composable
fun PantallaDeCarga() {
    // Fondo sólido + marca + espera.
    Column(
        Modifier.fillMaxSize().background(Piel.FONDO),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.llegada(duracion = 620, escala = 0.9f)) { Logo(88.dp) }
        Spacer(Modifier.size(26.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp).llegada(duracion = 320, retraso = 500),
            color = Piel.ROSA,
            strokeWidth = 3.dp,
        )
    }
}

/**
 * Pieza de la barra lateral: el ícono con una raya rosa a la izquierda que se marca según `activo`;
 * con `conTexto` agrega el nombre en negrita. El ancho de la columna lo fija quien la pone.
 */
@Composable
private fun PiezaLateral(
    texto: String, vector: ImageVector?, activo: Boolean, ancho: Float?,
    conTexto: Boolean, alFoco: (Boolean) -> Unit, alEnter: () -> Unit, escala: Float = 1f,
) {
    val medidas = LocalMedidas.current
    val color = if (activo) Piel.TEXTO else Piel.TENUE
    Enfocable(
        texto,
        radio = 12.dp,
        alEnter = alEnter,
        alFoco = alFoco,
    ) { _ ->
        val mod = if (ancho != null) Modifier.width(ancho.dp) else Modifier
        Row(
            mod.padding(start = 6.dp, top = (8f * escala).dp, end = 12.dp, bottom = (8f * escala).dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // La raya de selección.
            Box(
                Modifier.size(width = 3.dp, height = (medidas.escala * 18f).dp)
                    .marca(activo, true)
                    .background(Piel.ROSA, RoundedCornerShape(2.dp)),
            )
            if (vector != null) Icon(
                vector, if (conTexto) null else texto, Modifier.size(aEscala(22f)), color,
            )
            if (conTexto) Texto(texto, 15f, color, FontWeight.Bold, maxLines = 1)
        }
    }
}

/** En el teléfono (sin TV, video ni trailer) se respetan los márgenes seguros del sistema: barras
 *  del sistema + recortes de pantalla. El fondo se pinta antes del padding, así que no queda hueco. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun Raiz(app: App, contenido: @Composable BoxScope.() -> Unit, pantalla: @Composable BoxScope.() -> Unit) {
    val density = LocalDensity.current
    app.nav.densidad = density.density
    // Always enabled, so the system back press never closes the activity directly and always goes
    // through the navigation.
    BackHandler(enabled = true) { app.nav.atrasDelSistema() }
    val enAparato = !app.tv && app.video == null && app.trailer == null
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Piel.FONDO)
            .then(
                if (enAparato) Modifier.windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
                else Modifier,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // This is in px, measured after the insets padding, so on the phone it excludes the system
        // bars.
        app.nav.altoVista = constraints.maxHeight
        val m = app.tv
        // This is a remember key, so changing this setting recomputes the measurements.
        val firma = Aparato.texto("carteles", "mediano")
        // En el teléfono se descuenta del alto la parte del teclado que asoma por encima de las
        // barras del sistema (en px).
        val teclado = if (enAparato) {
            val imeBajo = WindowInsets.imeAnimationTarget.getBottom(density)
            val devBajo = maxOf(WindowInsets.systemBars.getBottom(density),
                WindowInsets.displayCutout.getBottom(density))
            // Only the part of the keyboard that rises above the system bars or cutout counts,
            // since the insets padding already removed those. For example, a 900 px keyboard over
            // a 120 px navigation bar takes 780 px.
            maxOf(0, imeBajo - devBajo)
        } else 0
        // The keyboard is in px and maxHeight in dp, so divide by density. For example, 800 dp
        // minus 780 px at density 3 gives 540 dp. The floor of 1 keeps the height positive when
        // the keyboard covers everything.
        val techo = maxOf(1f, maxHeight.value - teclado / density.density)
        // Measurements are rebuilt only when the width, usable height, TV flag or the "carteles"
        // setting change.
        val m2 = remember(maxWidth, techo, m, firma) {
            Medidas.de(maxWidth.value, techo, m, firma)
        }
        app.movil = m2.movil
        FormaActual.movil = m2.movil
        val fondo = rememberHazeState()
        val cristalActivo = Cristal.activo
        val tapado = app.video != null || app.trailer != null || Directo.abierto != null
        CompositionLocalProvider(
            LocalApp provides app, LocalNav provides app.nav,
            LocalMedidas provides m2, LocalEscala provides m2.escala,
            LocalBringIntoViewSpec provides LoJusto,
            // Sin cristal mientras hay video, trailer o un directo abierto.
            LocalFondoApp provides if (cristalActivo && !tapado) fondo else null,
        ) {
            Box(Modifier.fillMaxSize()) {
                // Only contenido is the blur source. pantalla is drawn above it, outside the
                // source, so it is not sampled into its own blur.
                Box(
                    Modifier.fillMaxSize().then(if (cristalActivo) Modifier.hazeSource(fondo) else Modifier),
                ) { contenido() }
                pantalla()
            }
        }
    }
}
