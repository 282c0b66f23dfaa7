package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.reproductor.fueraDeLaVentanaFlotante
import com.zaldetec.nativa.tv.Tv

private val SECCION_TV = Seccion("tv", "TV", IconosPropios.tvDirecto, Vista.Tv)

private fun irASeccion(app: App, s: Seccion) {
    app.ir(s.vista)
}

private fun abrirPerfilesClick(app: App) {
    // Does nothing when no profiles handler is set.
    app.abrirPerfiles?.invoke()
}

private fun abrirAjustesClick(app: App) {
    // Passes null to the settings handler instead of a target.
    app.abrirAjustes?.invoke(null)
}

@Composable
private fun seccionesBarra(med: Medidas, app: App, pad: PaddingValues, alcance: RowScope) {
    // The TV section appears only when there are channels, and always before the addon sections.
    val base = if (Tv.hayCanales()) listOf(SECCION_TV) else emptyList()
    val secs = base + AddonsApp.secciones()
    secs.forEachIndexed { i, s ->
        if (i > 0) Spacer(Modifier.width(2.dp))
        Boton(
            s.rotulo, { irASeccion(app, s) }, s.icono,
            color = if (app.vista.seccion == s.clave) Piel.ROSA else null,
            padding = pad,
            estilo = Estilo.ICONO,
        )
    }
    // With no sections, the profile sits directly at the start of the row.
    if (secs.isNotEmpty()) Spacer(Modifier.width(10.dp))
    val perfil = Perfiles.actual
    // The avatar is 34 scaled, e.g. escala 1.5 gives 51.
    val tam = med.escala * 34f
    Enfocable("Perfil", onClick = { abrirPerfilesClick(app) }, radio = Avatares.radio(perfil?.avatar, tam)) {
        // With no current profile the focusable stays clickable but draws nothing.
        if (perfil != null) Cara(perfil, tam)
    }
    Spacer(Modifier.width(10.dp))
    Boton(
        "Ajustes", { abrirAjustesClick(app) }, Icons.Outlined.Settings,
        padding = pad,
        estilo = Estilo.ICONO,
    )
}

// Contenido de la barra de arriba en el móvil: logo con hora o marca a la izquierda,
// secciones, perfil y ajustes a la derecha.
@Composable
internal fun barraMovilArribaContenido(modifier: Modifier, grupo: GrupoUi, med: Medidas, app: App) {
    val mod = modifier.fillMaxWidth().fondoDeBarra(lado = "abajo").grupo(grupo)
    val uh = med.margen
    Row(
        modifier = mod.padding(start = uh.dp, top = 6.dp, end = (uh - 2f).dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo + hora o marca. Peso 1 para ocupar el espacio libre.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(aEscala(26f))
            if (Reloj.enPantallas()) {
                Texto(horaDeAhora(), 18f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1, sombra = false)
            } else {
                Texto("PlayerStream", 18f, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 1, sombra = false)
            }
        }
        // Secciones, perfil y ajustes a la derecha.
        NavFila(nombre = "perfil y ajustes") {
            seccionesBarra(med, app, PaddingValues(6.dp), this)
        }
    }
}

@Composable
fun BotonVolver(onClick: () -> Unit) {
    Boton("Volver", onClick, Icons.AutoMirrored.Filled.ArrowBack, Estilo.ICONO)
}

@Composable
private fun CapaEncima(app: App, capa: Capa) {
    val grupo = rememberGrupo(Tipo.COLUMNA, "capa ${capa.clave}", atrapaFoco = true)
    // Reassigned on every composition so raiz always points at the group currently in composition.
    capa.raiz = grupo
    // Solo la primera composición de la capa anima su llegada.
    val animar = remember(capa) {
        // The flag lives on the capa, not in composition, so a capa that leaves and re-enters
        // composition keeps llegada true and does not animate again.
        val primera = !capa.llegada
        capa.llegada = true
        primera
    }
    Dentro(grupo) {
        Box(
            Modifier.fillMaxSize().fueraDeLaVentanaFlotante()
                .llegada(duracion = 180, activa = animar)
        ) {
            CompositionLocalProvider(LocalOrigenVentana provides capa.origen) {
                capa.contenido(capa)
            }
        }
    }
    // Keyed on capa, so focus moves to the trapping group once per capa entering composition,
    // after the group exists.
    LaunchedEffect(capa) {
        app.enfocarCapa(capa, grupo)
    }
}
