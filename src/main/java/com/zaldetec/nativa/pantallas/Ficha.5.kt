package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Cristal
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.localDeslizado
import com.zaldetec.nativa.ui.localEscala
import com.zaldetec.nativa.ui.pastillaDeCristal
import com.zaldetec.nativa.ui.soloALaVista
import org.json.JSONObject

// Contenido de la columna de la ficha: cabecera y, debajo, los bloques de la ficha.
@Composable
private fun ColumnScope.PantallaFichaContenido(
    scroll: ScrollState, tipo: String, app: App, id: String, idSimilares: String,
    datos: JSONObject, escala: Float, titulo: String,
    fichaEstado: MutableState<JSONObject?>, logoEstado: MutableState<Logo?>,
    tituloEstado: MutableState<String?>,
) {
    // La cabecera recibe el estado de desplazamiento de la página.
    CompositionLocalProvider(localDeslizado provides scroll) {
        // The header gets the current ficha, logo and title values, not the states, so it only
        // sees changes through this scope's recomposition.
        CabeceraFicha(
            app,
            tipo,
            id,
            idSimilares,
            datos,
            PantallaFichaObjeto(fichaEstado),
            PantallaFichaLogo(logoEstado),
            PantallaFichaTexto(tituloEstado),
            escala,
            titulo
        )
    }
    // En orden: TEMPORADAS (solo series), REPARTO, EQUIPO y SIMILARES abajo.
    if (tipo == "serie") Box(Modifier.alAsomar()) { Temporadas(app, id, datos, escala) }
    // The value is read here in composition, so setting fichaEstado later recomposes this column
    // and Reparto and Equipo get the new object; until then they receive null.
    Box(Modifier.alAsomar()) { Reparto(app, PantallaFichaObjeto(fichaEstado), tipo == "serie", escala) }
    // Director, guion y compañía.
    Box(Modifier.alAsomar()) { Equipo(app, PantallaFichaObjeto(fichaEstado), tipo == "serie", escala) }
    // Similares, solo si el ajuste lo permite y solo al quedar a la vista.
    if (Ajustes.si("similares_ficha", true)) Box(Modifier.alAsomar().soloALaVista()) {
        FilaSimilares(app, idSimilares, escala)
    }
    // Blank space below the last block.
    Box(Modifier.height(60.dp))
}

private fun PantallaFichaFijarObjeto(estado: MutableState<JSONObject?>, v: JSONObject) {
    estado.value = v
}

/**
 * Reading value inside a composable subscribes the caller to the state, so any later assignment
 * triggers recomposition.
 */
private fun PantallaFichaObjeto(estado: MutableState<JSONObject?>) = estado.value

private fun PantallaFichaFijarObjetoAlt(estado: MutableState<JSONObject?>, v: JSONObject) {
    estado.value = v
}

private fun PantallaFichaLogo(estado: MutableState<Logo?>) = estado.value

private fun PantallaFichaFijarLogo(estado: MutableState<Logo?>, v: Logo) {
    estado.value = v
}

// Pastilla pequeña de una persona: foto (o siglas) y nombre; al pulsarla abre su ficha.
@Composable
private fun PersonaPequena(app: App, gente: Gente, activo: Boolean = true) {
    val escala = localEscala.current
    Enfocable(
        nombre = gente.nombre,
        radio = 8.dp,
        activo = activo,
        alEntrar = { app.ir(Vista.Persona(gente.id)) },
    ) {
        // Without a glass level, a flat white fill at alpha 0x22 (34 of 255, about 13%) takes the
        // place of the glass pill.
        val nivel = Cristal.nivel()
        val fondo = if (nivel != null) Modifier.pastillaDeCristal(nivel, RoundedCornerShape(8.dp))
        else Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(8.dp))
        // Padding is 4 on the start side and 12 on the end, so the circle sits close to the left
        // edge and the name has room before the right edge.
        Row(
            fondo.padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The circle scales with escala; the BORDE background shows behind the initials and
            // while the image is loading.
            Box(
                Modifier.size(28.dp * escala).clip(CircleShape).background(Piel.BORDE),
                contentAlignment = Alignment.Center
            ) {
                // With no photo, the initials come from a Perfil built around the name alone.
                if (gente.foto != null) AsyncImage(
                    model = Tmdb.imagen(gente.foto, "w92"), contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                else Texto(Perfil("", gente.nombre).siglas, 11f, Piel.TEXTO)
            }
            Texto(gente.nombre, 13f, Piel.TEXTO, FontWeight.SemiBold, maxLineas = 1)
        }
    }
}
