package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

// Episode list of one season: optional season toggle, one row per shown episode
// and a control to show more episodes when not all of them are listed yet.
@Composable
private fun ColumnScope.CapitulosLista(
    temporada: Int,
    serieId: String,
    capitulos: JSONArray,
    segun: SerieSegun,
    titulo: String,
    mostrados: MutableIntState,
    app: App,
    medidas: Medidas,
    vistos: HashSet<String>
) {
    // The season toggle appears only when series links exist and the season number is above zero,
    // so season 0 never gets one.
    if (hayEnlaces("serie") && temporada > 0) {
        val vista = temporadaVista(serieId, temporada, capitulos.length(), segun)
        NavFila(clave = "temporada") {
            BotonTemporada(vista, app, serieId, titulo, temporada)
        }
    }
    // Capping at the array length keeps getJSONObject in range when the shown count exceeds the
    // episodes available.
    for (n in 0 until minOf(capitulosMostrados(mostrados), capitulos.length())) {
        val capitulo: JSONObject = capitulos.getJSONObject(n)
        // Builds the row key from season and zero-padded episode number, e.g. season 2, episode 5
        // gives "2x05". It doubles as the focus key and the label prefix.
        val clave = "${temporada}x" + String.format("%02d", capitulo.optInt("episode_number"))
        val disponible = hayEnlaces("serie")
        val queVer = QueVer("serie", serieId, titulo, temporada, capitulo.optInt("episode_number"))
        Row(
            modifier = (if (disponible) Modifier else Modifier.alpha(0.65f)).padding(top = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            Enfocable(
                clave,
                esquina = 8.dp,
                activo = disponible,
                alPulsar = { ver(app, queVer) },
                alMantener = {
                    menuDelCapitulo(app, serieId, titulo, temporada, capitulo.optInt("episode_number"), capitulos.length())
                }
            ) { enfocado ->
                CapituloCaja(medidas, disponible, serieId, temporada, capitulo, segun, vistos, clave, enfocado)
            }
            // The text column repeats the box's click and long-press actions without a ripple, so
            // touching the text behaves like the box. It is disabled under the same condition.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = disponible,
                        onLongClick = {
                            menuDelCapitulo(app, serieId, titulo, temporada, capitulo.optInt("episode_number"), capitulos.length())
                        },
                        onClick = { ver(app, queVer) }
                    ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                val nombre = capitulo.optString("name")
                Texto(
                    if (nombre.length > 0) "$clave \u00b7 $nombre" else clave,
                    15f,
                    Piel.TENUE,
                    FontWeight.Bold,
                    lineas = 2
                )
                // A missing or zero runtime is left out. 42 gives "42 min", joined to the date
                // with a middle dot.
                val duracion = capitulo.optInt("runtime").takeIf { it > 0 }?.let { "$it min" }
                val datos = arrayOf(duracion, fechaLarga(capitulo.optString("air_date")))
                    .filterNotNull()
                    .joinToString(" \u00b7 ")
                // When neither runtime nor date is present the joined string is empty and no line
                // is drawn.
                if (datos.length > 0) {
                    Texto(datos, 12f, Piel.TENUE)
                }
                if (!disponible) {
                    Etiqueta("No lo tienes", Piel.TENUE, Color(0x11FFFFFF), Icons.Filled.VisibilityOff)
                } else {
                    MarcaDeVisto(queVer.clave) { segun.refrescar() }
                }
                // The synopsis is hidden only for available, unwatched episodes while the setting
                // is on. Otherwise a non-blank overview is shown.
                if (disponible && Ajustes.si("ocultar_spoilers") &&
                    !capVisto(serieId, temporada, capitulo.optInt("episode_number"), segun)
                ) {
                    Texto("Sinopsis oculta (Sin Spoilers).", 12f, Piel.TENUE, cursiva = true)
                } else {
                    capitulo.optString("overview").takeIf { !it.isBlank() }?.let { sinopsis ->
                        Texto(
                            sinopsis,
                            13f,
                            if (disponible) Color(0xCCFFFFFF) else Piel.TENUE,
                            lineas = 3
                        )
                    }
                }
            }
        }
    }
    // Shown only while some episodes remain unlisted. When the shown count equals or exceeds the
    // length, the control is dropped.
    if (capitulos.length() > capitulosMostrados(mostrados)) {
        Enfocable(
            "Ver m\u00e1s cap\u00edtulos",
            esquina = 10.dp,
            alPulsar = { verMasCapitulos(capitulos, app, mostrados, temporada) }
        ) { enfocado ->
            MasCapitulos(capitulos, mostrados, enfocado)
        }
    }
}

@Composable
private fun RowScope.BotonTemporada(vista: Boolean, app: App, serieId: String, titulo: String, temporada: Int) {
    // Label and icon follow the current state. The click passes the opposite state, so each press
    // toggles the season.
    Boton(
        if (vista) "Desmarcar la temporada" else "Marcar la temporada como vista",
        { marcarTemporada(app, serieId, titulo, temporada, !vista) },
        if (vista) Icons.Filled.VisibilityOff else Icons.Filled.DoneAll,
        Estilo.CONTORNO,
        "Bot\u00f3n de la temporada"
    )
}
