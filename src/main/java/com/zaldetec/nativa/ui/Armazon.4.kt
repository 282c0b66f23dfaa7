package com.zaldetec.nativa.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.reproductor.fueraDeLaVentanaFlotante

@Composable
private fun Aviso(app: App) {
    // With no notice pending, nothing is drawn. The pair holds the text first and an error flag
    // second.
    val a = app.aviso ?: return
    val m = LocalMedidas.current
    Box(
        fueraDeLaVentanaFlotante(Modifier.fillMaxSize()),
        contentAlignment = Alignment.BottomStart,
    ) {
        Box(
            Modifier
                .padding(
                    start = m.margen,
                    // Los mensajes largos dejan un margen a la derecha.
                    end = if (a.first.length > 60) 24.dp else 0.dp,
                    bottom = (if (m.movil) 84.dp else 24.dp) * m.escala,
                )
                .llegada(a, 12, 280)
                .then(
                    // Sin nivel de cristal se usa un fondo opaco con borde.
                    Cristal.nivel()?.let { Modifier.cristal(it, RoundedCornerShape(10.dp), LocalFondoApp.current) }
                        ?: Modifier.background(Piel.TARJETA, RoundedCornerShape(10.dp)).border(1.dp, Piel.BORDE, RoundedCornerShape(10.dp)),
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // A notice flagged as an error is drawn in red.
            Texto(a.first, size = 14f, color = if (a.second) Piel.ROJO else Piel.TEXTO)
        }
    }
}

@Composable
private fun BarraArriba(
    app: App,
    titulo: String,
    oculta: Boolean,
    amanecer: Modifier = Modifier,
) {
    val m = LocalMedidas.current
    val grupo = rememberGrupo(Tipo.FILA, "barra")
    // The group is stored on app on every composition, so other code can reach the bar's focus
    // group.
    app.barraGrupo = grupo
    val (enBarra, alEntrar) = seguirLaBarra(app, grupo)
    // Una barra oculta se muestra mientras el foco está dentro de ella.
    val visible = !oculta || enBarra
    val secciones = seccionesVisibles()
    // This is -1 when the current section is not among the visible ones. takeIf then yields null,
    // so the row gets no initial focus.
    val indice = secciones.indexOfFirst { it.clave == app.vista.seccion }
    Dentro(grupo) {
        // Con la barra oculta la altura máxima anima hasta cero.
        val altura by animateDpAsState(
            if (visible) 200.dp else 0.dp,
            tween(if (Rendimiento.ligero) 0 else 160),
            label = "barra",
        )
        // 200.dp only caps the height. clipToBounds cuts the content while it shrinks, so it does
        // not spill out.
        Box(
            amanecer
                .fillMaxWidth()
                .heightIn(max = altura)
                .clipToBounds(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .fondoDeBarra(lado = "abajo")
                    .grupo(grupo)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                NavFila(
                    clave = "secciones",
                    espacio = 4.dp,
                    enfoqueInicial = indice.takeIf { it >= 0 },
                ) {
                    secciones.forEachIndexed { i, seccion ->
                        if (seccionApartada(seccion.clave, i)) RayaDeSecciones(true)
                        // Under "texto", only Inicio gets an icon and a label. The other sections
                        // show label-only.
                        val conIcono = titulo == "iconos" || (titulo == "texto" && seccion.vista == Vista.Inicio)
                        val verT = titulo != "texto" || seccion.vista == Vista.Inicio
                        // Under "texto", Inicio keeps full colour even when it is not the current
                        // section.
                        val color = if (seccion.clave != app.vista.seccion && !(titulo == "texto" && seccion.vista == Vista.Inicio)) Piel.TENUE else Piel.TEXTO
                        // Keyed on app and seccion, so the same lambda survives recomposition.
                        val alPulsar = remember(app, seccion) { { app.ir(seccion.vista) } }
                        Enfocable(
                            seccion.rotulo,
                            onClick = alElegir(app, oculta, alEntrar, alPulsar),
                            horizontal = 12.dp,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                                if (conIcono) Icono(seccion.vista, size = 1.28f, color = if (seccion.clave == app.vista.seccion) Accento else Piel.TENUE)
                                if (verT) Texto(seccion.rotulo, size = 12f, color = color)
                            }
                        }
                    }
                }
                // The weighted spacer pushes the clock and the profile button to the end.
                Spacer(Modifier.weight(1f, true))
                // While the bar is oculta, the clock stays hidden even when focus reveals the bar.
                if (!oculta && Reloj.enPantallas()) {
                    Texto(horaDeAhora(), 15f, Piel.TEXTO, FontWeight.Bold, Modifier.padding(end = 14.dp), 1)
                }
                NavFila(clave = "perfil y ajustes", espacio = 10.dp) {
                    Enfocable(onClick = alElegir(app, oculta, alEntrar) { app.ir(Vista.Ajustes) }, horizontal = 11.dp, vertical = 9.dp, shape = RoundedCornerShape(999.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Avatar(10.dp, m.margen)
                            Icono(Vista.Ajustes, size = 1.1f, color = Piel.TEXTO)
                        }
                    }
                }
            }
        }
    }
}
