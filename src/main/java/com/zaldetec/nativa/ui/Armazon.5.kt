package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.nav.Enfocable

/** Armazon · cromo global: barra superior (secciones y cara del
 *  perfil) sobre la vista actual. */

// ── Elementos de la fila de secciones ──────

@Composable
private fun BoxScope.ContenidoSeccion(s: Seccion,
    app: App, foco: Boolean, colorTxt: Color, compacto: Boolean) {
    // En modo compacto el item lleva un fondo oscuro translúcido.
    Column((if (compacto) Modifier.background(Color(0x99000000),
        RoundedCornerShape(12.dp)) else Modifier).padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // El icono solo con foco; el rótulo solo fuera del modo
            // compacto, donde pasa a ser la descripción del icono.
            if (foco) {
                // Without focus there is no icon. When not compact the visible label already names
                // the item, so the description is null.
                Icon(s.icono, contentDescription = if (compacto) s.rotulo else null,
                    modifier = Modifier.size(aEscala(20f)), tint = colorTxt)
            }
            if (!compacto) Texto(s.rotulo, 15f, colorTxt, FontWeight.Bold, maxLineas = 1)
        }
        // Marca de la sección activa bajo cada item.
        val activaMarca = s.clave == app.vista.seccion
        // This bar is laid out under every item. Only the flag passed to marca changes for the
        // active section.
        Box(Modifier.size(if (compacto) 18.dp else 24.dp, 3.dp).marca(activaMarca, false).background(Piel.ROSA, RoundedCornerShape(2.dp)))
    }
}

// ── Perfil y ajustes ───────

@Composable
private fun BoxScope.CajaCara(p: com.zaldetec.nativa.datos.Perfil?, sz: Float) {
    // With no current profile nothing is drawn, though the focus target remains.
    if (p != null) Cara(p, sz)
}

@Composable
private fun BoxScope.CajaNombre(p: com.zaldetec.nativa.datos.Perfil?, sz: Float) {
    Row(Modifier.padding(start = 12.dp, end = 2.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no profile the name is empty and no face follows.
        Texto(p?.nombre ?: "", 13f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1, sombra = false)
        if (p != null) Cara(p, sz)
    }
}

/** Perfil y ajustes al final de la barra superior. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.ContenidoFilaPerfil(
    m: Medidas, app: App, navegar: Boolean, go: (Seccion) -> Unit,
) {
    val p = Perfiles.actual
    // Face size follows the scale; an escala of 1.5 gives 57.
    val sz = 38f * m.escala
    // Con medidas "media" el perfil es solo la cara; si no, nombre y cara.
    if (m.media) {
        val radio = Avatares.radio(p?.avatar, sz)
        // Keyed on app, so the same lambda survives recomposition. abrirPerfiles is read at press
        // time, and while it is null a press does nothing.
        val abrir = remember<() -> Unit>(app) { { app.abrirPerfiles?.invoke() } }
        Enfocable("Perfil", radio = radio, alPulsar = alElegir(app, navegar, go, abrir)) { CajaCara(p, sz) }
    } else {
        // The outline radius is half the row height: the face (sz) plus CajaNombre's 2 top and 2
        // bottom padding. At escala 1, sz is 38 and the radius 21, so both ends are fully round.
        val wRevestimiento = (sz + 4) / 2
        val abrir = remember<() -> Unit>(app) { { app.abrirPerfiles?.invoke() } }
        Enfocable("Perfil", radio = wRevestimiento, alPulsar = alElegir(app, navegar, go, abrir)) { CajaNombre(p, sz) }
    }
    // Ajustes: solo icono.
    val abrirAjustes = remember<() -> Unit>(app) { { app.abrirAjustes?.invoke(null) } }
    Boton("Ajustes", alElegir(app, navegar, go, abrirAjustes),
        Icons.Default.Settings, estilo = Estilo.ICONO)
}
