package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.catalogo.Notas
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.hex
import java.util.Locale

@Composable
fun FilaDeNotas(tipo: String?, tmdb: String?, nota: Double) {
    val orden = Notas.elegidas()
    // A null color means each source keeps its own color from Notas.COLOR.
    val color = if (Ajustes.si("notas_sin_color")) Piel.NOTAS_TEMA else null
    if (tipo != null && tmdb != null) {
        // Read so the row recomposes once the notes for this title arrive.
        val llegó = Notas.llegadas["mdblist:${if (tipo == "pelicula") "movie" else "tv"}/$tmdb"]
        LaunchedEffect(tipo, tmdb) {
            if (Notas.faltan(tipo, tmdb)) Notas.deMdblist(tipo, tmdb)
        }
    }
    val map = mutableMapOf<String, String>()
    if (tipo != null && tmdb != null) Notas.sabidas(tipo, tmdb)?.first?.let { map.putAll(it) }
    // Fetched notes may carry their own "tmdb" entry; it is always dropped so the caller's nota is
    // the only tmdb value, and a nota of zero or less shows no tmdb entry at all.
    map.remove("tmdb")
    // Locale.ROOT keeps a dot as the decimal separator whatever the device language, so 7.46 shows
    // as "7.5".
    if (nota > 0) map["tmdb"] = String.format(Locale.ROOT, "%.1f", nota)
    // Order follows Notas.elegidas(); keys with no value or an empty one are skipped, which is
    // what makes the later map[clave]!! hold.
    val claves = orden.filter { !map[it].isNullOrEmpty() }
    // With nothing to show, no background box is drawn.
    if (claves.isEmpty()) return
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .background(Color(0x59000000), RoundedCornerShape(8.dp))
            .padding(start = 10.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) { NavFilaPartida(spacing = 8.dp, maxItemsInEachRow = 6) {
        claves.forEachIndexed { i, clave ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The divider goes only between entries, never before the first.
                if (i > 0) Box(Modifier.size(1.dp, 14.dp).background(Piel.SEPARADOR))
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconoDeNota(clave, color)
                    Text(
                        map[clave]!!,
                        color = color ?: hex(Notas.COLOR[clave] ?: 0xFFFFFFFF),
                        fontWeight = FontWeight.Bold,
                        // Fixed size that ignores the system font scale.
                        fontSize = (12f / density.fontScale).sp,
                    )
                }
            }
        }
    }}
}
