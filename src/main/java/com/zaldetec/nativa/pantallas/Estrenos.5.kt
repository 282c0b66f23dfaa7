package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.tarjetaDeCristal

// Poster card content of a premiere: image or placeholder, series tag,
// title, and the subtitle (falls back to the year when empty).
@Composable
private fun cartelEstreno(estreno: Estreno, m: Medidas, subtitulo: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The glass-card treatment is added only when there is no poster; with a poster, the image
        // fills the whole clipped area and would cover it anyway.
        Box(
            modifier = Modifier
                .size(m.anchoCartel, m.altoCartel)
                .clip(RoundedCornerShape(10.dp))
                .background(Piel.TARJETA)
                .then(if (estreno.cartel == null) Modifier.tarjetaDeCristal(RoundedCornerShape(10.dp)) else Modifier),
            contentAlignment = Alignment.TopStart
        ) {
            if (estreno.cartel != null) {
                // Crop fills the fixed anchoCartel × altoCartel size, so a poster with a different
                // aspect ratio loses its edges instead of leaving gaps.
                AsyncImage(
                    model = Tmdb.imagen(estreno.cartel),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Sin cartel: marcador con icono y texto
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Filled.Movie, null, Modifier.size(40.dp), tint = Piel.BORDE)
                    Texto("Sin imagen", 11f, Piel.TENUE, peso = FontWeight.Bold, alinear = TextAlign.Center)
                }
            }
            // Declared after the image or placeholder so the Box draws this tag on top of it,
            // pinned to the top-right corner with a semi-transparent dark backing.
            if (estreno.tipo == "serie") {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(5.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) { Texto("SERIE", 10f, Piel.TEXTO, peso = FontWeight.Bold) }
            }
        }
        Box(modifier = Modifier.padding(start = 5.dp, end = 4.dp)) {
            // Two lines at most keep cards in a row at similar heights.
            Texto(estreno.titulo, 13f, Piel.TEXTO, peso = FontWeight.SemiBold, maxLines = 2)
        }
        Box(modifier = Modifier.padding(start = 5.dp, end = 4.dp, bottom = 4.dp)) {
            // Only an empty string triggers the year fallback; a subtitle of just spaces is still
            // shown as-is.
            Texto(if (subtitulo.isEmpty()) estreno.anio else subtitulo, 11f, Piel.TENUE, maxLines = 2)
        }
    }
}
