package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Traducir
import org.json.JSONObject

/** Línea de datos de la portada: año, tipo, duración o temporadas y, en series, el estado. */
@Composable
private fun DatosDePortada(obra: Obra, json: JSONObject?) {
    // Movies use release_date and series use last_air_date, then first_air_date. ifEmpty turns the
    // "" of a missing key into null so the chain falls back, ending at obra.fecha.
    val fecha = (json?.optString(if (obra.tipo == "pelicula") "release_date" else "last_air_date")?.ifEmpty { null }
        ?: json?.optString("first_air_date")?.ifEmpty { null }
        ?: obra.fecha)
    val partes = buildList {
        // Dates shorter than four characters, including empty ones, show no year.
        if (fecha.length >= 4) add(fecha.take(4))
        add(if (obra.tipo == "pelicula") "Película" else "Serie")
        if (obra.tipo == "serie") {
            // Missing or zero seasons add nothing.
            json?.optInt("number_of_seasons", 0)?.takeIf { it > 0 }?.let {
                add(if (it == 1) "1 temporada" else "$it temporadas")
            }
        } else {
            json?.optInt("runtime", 0)?.takeIf { it > 0 }?.let {
                val h = it / 60
                val m = it % 60
                // Runtime is in minutes: 135 gives "2 h 15 min", 65 gives "1 h 05 min", and 45
                // stays "45 min".
                add(if (it >= 60) "${h} h ${"%02d".format(m)} min" else "$it min")
            }
        }
    }
    // Tamaño de letra fijo, sin escalar con la preferencia de tamaño de fuente del sistema.
    val density = LocalDensity.current
    // A status missing from ESTADOS yields null, so no dot or status text is drawn.
    val estado = if (obra.tipo == "serie") json?.optString("status")?.let { ESTADOS[it] } else null
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(partes.joinToString("   ·   ") { Traducir.t(it) }, color = Color(0xDDFFFFFF),
            fontSize = (15f / density.fontScale).sp, maxLines = 1)
        if (estado != null) {
            val color = if (estado == "En emisión" || estado == "En producción") Piel.VERDE else Piel.ROSA
            Text("   ·   ", color = Color(0xDDFFFFFF), fontSize = (15f / density.fontScale).sp)
            Icon(Icons.Filled.Circle, null, Modifier.size(9.dp), color)
            Text("  " + Traducir.t(estado), color = color, fontSize = (15f / density.fontScale).sp,
                fontWeight = FontWeight.SemiBold)
        }
    }
}
