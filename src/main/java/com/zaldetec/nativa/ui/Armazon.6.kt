package com.zaldetec.nativa.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.rememberGrupo
import kotlin.math.abs

/** Barra lateral del menú: se pliega (ancho animado a 0) cuando es plegable y el foco no está en ella. */
@Composable
private fun BarraLateral(app: App, modo: String, plegable: Boolean, modifier: Modifier = Modifier) {
    val medidas = LocalMedidas.current
    val grupo = rememberGrupo(Tipo.COLUMNA, "barra", orden = 0)
    // Reassigned on every recomposition so app.barraGrupo always points at the group remembered
    // here.
    app.barraGrupo = grupo
    val (enLaBarra, alMover) = seguirLaBarra(app, grupo)
    val soloIconos = modo == "iconos"
    val conTexto = !soloIconos
    // Ancho reservado al texto; null cuando la barra solo muestra iconos.
    val anchoTexto: Float? = if (soloIconos) null else medidas.escala * (if (modo == "texto") 150f else 178f)
    val ancho = if (anchoTexto != null) {
        anchoTexto + 20f
    } else {
        // Icon-only width: the icon scales, the fixed padding does not. With escala 1 this is 22 +
        // 55 = 77.
        medidas.escala * 22f + 6 + 12 + 3 + 10 + 20 + 4
    }
    // A non-foldable bar is always open. A foldable one is open only while the focus is in it.
    val visible = !plegable || enLaBarra
    val anchoAnimado by animateDpAsState(
        (if (visible) ancho else 0f).dp,
        tween(if (!Rendimiento.ligero) 160 else 0),
        label = "barra",
    )
    if (plegable) {
        // Keyed on visible, so it logs once per open or close rather than on every recomposition.
        LaunchedEffect(visible) {
            Log.i("PlayerStream", "BARRA " + (if (visible) "abierta" else "cerrada") + " (" + app.vista + ")")
        }
    }
    val secciones = seccionesVisibles()
    val indiceActual = secciones.indexOfFirst { it.clave == app.vista.seccion }
    val densidad = LocalDensity.current.density
    val apartadas = secciones.withIndex().count { (indice, seccion) -> seccionApartada(seccion.clave, indice) }
    val huecos = ReglasAlto.huecosDelMenu(secciones.size, apartadas)
    var altoMedido by remember { mutableFloatStateOf(0f) }
    // Reset to -1 whenever the section count, apartadas or modo change, so an old measurement is
    // discarded.
    var desajuste by remember(secciones.size, apartadas, modo) { mutableFloatStateOf(-1f) }
    val aire = ReglasAlto.aireDelMenu(altoMedido, desajuste, huecos)
    // Alturas medidas (en dp) de las tres partes de la barra.
    val alturas = remember { FloatArray(3) }
    val alMedir: (Int, Int) -> Unit = { parte, px ->
        alturas[parte] = px / densidad
        // Solo se recalcula cuando las tres partes ya se han medido.
        if (alturas.all { it > 0f }) {
            val total = alturas.sum() - (huecos - 32f) * aire
            // Changing desajuste changes aire, which resizes the parts and calls alMedir again.
            // The 0.5 dp margin keeps rounding from looping.
            if (abs(total - desajuste) > 0.5f) {
                desajuste = total
            }
        }
    }
    Dentro(grupo) {
        Column(
            modifier
                .fillMaxHeight()
                .width(anchoAnimado)
                .clipToBounds()
                .onSizeChanged { altoMedido = it.height / densidad },
        ) {
            // Keeps the content at full width while the outer column animates, so nothing reflows
            // as the bar folds. clipToBounds hides the overflow.
            Column(Modifier.requiredWidth(ancho.dp)) {
                CabeceraDeLaBarra(app, conTexto, anchoTexto, medidas, Modifier.onSizeChanged { alMedir(0, it.height) })
                ListaDeSecciones(
                    app, secciones, indiceActual, modo, conTexto, anchoTexto, aire, plegable, alMover, medidas,
                    Modifier.onSizeChanged { alMedir(1, it.height) },
                )
                PieDeLaBarra(app, conTexto, medidas, Modifier.onSizeChanged { alMedir(2, it.height) })
            }
        }
    }
}
