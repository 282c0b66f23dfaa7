package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.soloALaVista
import org.json.JSONObject

/**
 * Los actores, con foto, nombre y personaje, en una fila navegable. Sin datos.cast, ni la
 * etiqueta.
 */
@Composable
private fun Reparto(app: App, datos: JSONObject?, esSerie: Boolean, margen: Float) {
    val m = LocalMedidas.current
    val c = LocalEscala.current
    // With no data or no "cast" array the whole section, heading included, is skipped.
    val cast = datos?.optJSONArray("cast") ?: return
    // An empty cast also draws nothing, so an empty row never shows under a bare heading.
    if (cast.length() == 0) return
    Column(
            Modifier.soloALaVista().padding(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(Modifier.padding(start = margen.dp)) { Texto("Reparto", 20f, Piel.TEXTO, FontWeight.Bold) }
        Box(Modifier.fillMaxWidth().correDeLado("reparto")) {
            NavFila(
                    Modifier.padding(horizontal = margen.dp),
                    "reparto",
                    parallax = true,
                    espacio = m.sepCartel,
                    alineacion = Alignment.Top
            ) {
                // At most 40 cards are built. A cast of 55 shows its first 40 in array order.
                for (i in 0 until minOf(40, cast.length())) {
                    val p = cast.getJSONObject(i)
                    // El traje: la serie dice a qué personaje viene (con cuántos episodios); la
                    // peli, en qué personaje sale.
                    val dorsal = if (esSerie) {
                        // For a series only the first entry of "roles" is used. A missing array or
                        // entry leaves the label empty rather than null.
                        p.optJSONArray("roles")?.optJSONObject(0)?.optString("character") ?: ""
                    } else p.optString("character")
                    // Films always get 0, so the episode suffix only ever appears for series.
                    val capitulos = if (esSerie) p.optInt("total_episode_count") else 0
                    Enfocable(
                            clave = p.optString("name"),
                            modifier = Modifier.width(m.anchoTarjeta),
                            radio = 12.dp,
                            onClick = { app.ir(Vista.Persona(p.optLong("id").toString())) }
                    ) { lleno ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // optString returns "" for an absent or empty path. Mapping that to
                            // null makes the placeholder icon show instead of a broken image
                            // request.
                            val foto = p.optString("profile_path").ifEmpty { null }
                            Box(
                                    Modifier
                                            .size(m.anchoTarjeta, m.altoFotoTarjeta)
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(Piel.TARJETA),
                                    contentAlignment = Alignment.Center
                            ) {
                                if (foto == null) {
                                    Icon(Icons.Filled.Person, null, Modifier.size(40.dp), tint = Piel.BORDE)
                                } else {
                                    AsyncImage(
                                            Tmdb.imagen(foto, "w185"),
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                    )
                                }
                            }
                            // Alturas fijas, en escala.
                            Box(Modifier.height((36f * c).dp).padding(horizontal = 5.dp)) {
                                // With a scale of 1.5 this box is 54dp tall, whatever the name's
                                // length.
                                Texto(p.optString("name"), 13f, Piel.TEXTO, FontWeight.Bold, lineas = 2)
                            }
                            Box(Modifier.height((32f * c).dp).padding(horizontal = 5.dp)) {
                                // The suffix is added only when the count is positive, giving a
                                // line like "Capitán · 12 ep."
                                Texto(
                                    if (capitulos > 0) "$dorsal · $capitulos ep." else dorsal,
                                    11f, Piel.TENUE, lineas = 2
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
