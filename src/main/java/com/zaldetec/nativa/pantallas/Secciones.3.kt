package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.LocalAsoma
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.destello
import com.zaldetec.nativa.ui.tarjetaDeCristal
import org.json.JSONObject

private val LocalHuecoCabecera = staticCompositionLocalOf<HuecoCabecera?> { null }

@Composable
private fun CartelDeArchivo(
    obra: Obra,
    onClick: () -> Unit,
    onSeleccionado: () -> Unit,
) {
    val medidas = LocalMedidas.current
    Enfocable(
        claveTemp = obra.titulo,
        modifier = Modifier.width(medidas.anchoCartel).then(if (LocalAsoma.current) alAsomar(Modifier) else Modifier),
        10.dp,
        onClick = onClick,
        onSeleccionado = onSeleccionado,
    ) { enfocado ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The glass card look is applied only when there is no poster image.
            Box(
                Modifier.size(medidas.anchoCartel, medidas.altoCartel)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Piel.TARJETA)
                    .destello(enfocado)
                    .then(
                        if (obra.cartel == null) Modifier.tarjetaDeCristal(
                            RoundedCornerShape(10.dp)
                        ) else Modifier
                    )
            ) {
                if (obra.cartel != null) {
                    AsyncImage(
                        model = Tmdb.imagen(obra.cartel),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Icon(
                        Icons.Filled.Movie, contentDescription = null,
                        tint = Piel.BORDE, modifier = Modifier.size(40.dp).align(Alignment.Center)
                    )
                }
            }
            Box(Modifier.padding(start = 5.dp, end = 4.dp, bottom = 4.dp)) {
                Texto(obra.titulo, 13f, Piel.TEXTO, FontWeight.SemiBold, maxLines = 3, aire = false)
            }
        }
    }
}

/** Estado de emisión de TMDB con su texto en castellano. */
private val ESTADOS = mapOf(
    "Returning Series" to "En emisión",
    "Ended" to "Finalizada",
    "Canceled" to "Cancelada",
    "In Production" to "En producción",
    "Planned" to "Planificada",
    "Pilot" to "Piloto",
)

/**
 * Provee a [contenido] unas medidas con los carteles reducidos según el ajuste que pida
 * la cabecera; sin cabecera o con ajuste de 1 o más se dejan las medidas tal cual.
 */
@Composable
fun CartelesQueCaben(contenido: @Composable () -> Unit) {
    val base = LocalMedidas.current
    val ajustes = LocalHuecoCabecera.current
    // Without a HuecoCabecera provider, the factor defaults to 1, so the measures pass through as
    // they are.
    val factor = ajustes?.ajusteCarteles(base, LocalDensity.current.density) ?: 1f
    // Posters are only ever shrunk, never enlarged: a factor of 1 or more keeps the base measures
    // unchanged.
    val escala = remember(base, factor) {
        if (factor >= 1f) base else base.conCarteles(factor)
    }
    CompositionLocalProvider(LocalMedidas provides escala, contenido)
}

@Composable
fun DatosDeObra(obra: Obra?, detalle: JSONObject?, conGeneros: Boolean) {
    // With no Obra, nothing is drawn at all.
    if (obra == null) return
    val partes = mutableListOf<String>()

    // optString returns "" for a missing key, and ifEmpty turns that into null so the Obra's own
    // date is used instead.
    val fecha = detalle?.optString(if (obra.tipo == "pelicula") "release_date" else "first_air_date")
        ?.ifEmpty { null } ?: obra.fecha
    // Only the first four characters, the year, are shown; anything shorter is dropped rather than
    // shown partially.
    fecha.takeIf { it.length >= 4 }?.let { partes.add(it.take(4)) }

    if (obra.tipo == "serie") {
        // A missing or zero season count adds nothing; exactly 1 uses the singular form.
        detalle?.optInt("number_of_seasons", 0)?.takeIf { it > 0 }?.let {
            partes.add(if (it == 1) "1 temporada" else "$it temporadas")
        }
    } else {
        detalle?.optInt("runtime", 0)?.takeIf { it > 0 }?.let {
            // Runtimes of an hour or more get zero-padded minutes, so 125 becomes "2 h 05 min" and
            // 60 becomes "1 h 00 min"; anything under 60, such as 45, stays "45 min".
            partes.add(if (it >= 60) "${it / 60} h ${"%02d".format(it % 60)} min" else "$it min")
        }
    }
    if (conGeneros) {
        val generos = Generos.deFicha(detalle, obra.tipo, 3)
        if (generos.isNotEmpty()) partes.add(generos.joinToString(" · "))
    }

    val densidad = LocalDensity.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tamaño fijo: no sigue la escala de fuente del sistema.
        Text(
            partes.joinToString("   ·   ") { Traducir.t(it) },
            color = Color(0xDDFFFFFF), fontSize = (15f / densidad.fontScale).sp, maxLines = 1,
        )
        // A missing or unlisted status reads as "" or an unknown key, so the map gives null and no
        // status badge is drawn.
        val estadoCru = if (obra.tipo == "serie") ESTADOS[detalle?.optString("status")] else null
        if (estadoCru != null) {
            // This compares against the Spanish values in ESTADOS, so editing those texts changes
            // which statuses get the green colour.
            val enEmision = estadoCru == "En emisión" || estadoCru == "En producción"
            val colorEstado = if (enEmision) Piel.VERDE else Piel.ROSA
            Text("   ·   ", color = Color(0xDDFFFFFF), fontSize = (15f / densidad.fontScale).sp)
            Icon(
                Icons.Filled.Circle, null,
                tint = colorEstado, modifier = Modifier.size(9.dp),
            )
            Text(
                "  ${Traducir.t(estadoCru)}",
                color = colorEstado, fontSize = (15f / densidad.fontScale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
