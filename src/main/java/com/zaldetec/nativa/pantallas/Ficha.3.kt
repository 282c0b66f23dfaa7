package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Cap
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.LogoTitulo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Progreso
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.TituloHero
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.luzAlLlegar
import org.json.JSONObject

/**
 * Draws the mobile header of a title page. Movie data is used when present, otherwise tv, so at
 * least one of the two must be non-null. trailerTitulo must also be non-null, because the library
 * and collection buttons force it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CabeceraFichaMovil(app: App, titulo: String, sub: String, ofi: String?, movie: JSONObject?, tv: JSONObject?, logo: Logo?, tipo: String, progreso: Float, fondo: TrailerFondo, onTrailer: () -> Unit, trailerKey: String?, trailerTitulo: String?, onInfo: ((Dedicados) -> Unit)?) {
    val anchoPantalla = androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp.dp
    // The artwork height is 72% of the screen width, but never under 250dp. A 320dp screen gives
    // 230.4dp, which is raised to 250dp.
    val alturaForma = (anchoPantalla * 0.72f).coerceAtLeast(250.dp)
    // This keeps the box at least a 4:3 height of the width minus 24dp. For a 400dp screen, that
    // is 282dp.
    val alturaMin = ((anchoPantalla - 24.dp) * 0.75f)
    Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = alturaMin)) {
        Caratula(movie ?: tv!!, tipo, Modifier.fillMaxWidth().height(alturaForma))

        // The text column starts 60dp above the bottom of the artwork, so the title overlaps it.
        // For a 400dp screen, the artwork is 288dp tall and the top padding is 228dp.
        Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp).padding(bottom = 8.dp, top = alturaForma - with(androidx.compose.ui.platform.LocalDensity.current) { 60.dp.toPx().toDp() }), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Cap(tipo, color = Piel.ROSA)

            if (logo != null) {
                LogoTitulo(logo)
            }
            TituloHero(titulo, maxLines = 3)
            Texto(sub, Modifier, Piel.TEXTO_SEC, Estilo.SUBTITULO)
            if (progreso > 0f) Progreso(progreso, Modifier.height(2.dp))

            val j = movie ?: tv!!
            val serie = tipo == "Serie"
            val queVer = QueVer(titulo, sub)
            // Without ofi, neither the links button nor the watched toggle is shown.
            val puedeVer = ofi != null
            val textoVer = if (progreso > 0f) "Continuar" else null

            // Reproducir; una pulsación larga abre la lista de enlaces
            Row {
                Boton(
                    textoVer ?: "Reproducir",
                    { ver(app, queVer) },
                    Icons.Default.PlayArrow,
                    Estilo.BLANCO,
                    "Reproducir",
                    alMantener = { ver(app, queVer, true) },
                    grande = true,
                    margen = Modifier.fillMaxWidth().luzAlLlegar(retraso = 520L, color = Piel.ROSA, intensidad = 0.3f, radio = 10)
                )
            }

            FlowRow {
                // textoVer is only non-null when there is progress, so Enlaces needs an ofi plus
                // either the setting or a partly watched title.
                if (puedeVer && (Ajustes.si("mejor_calidad_auto") || textoVer != null)) {
                    Boton("Enlaces", { ver(app, queVer, true) }, Icons.Default.List, Estilo.CONTORNO)
                }
                if (trailerKey != null) {
                    Boton(
                        "Tráiler",
                        {
                            // Con el tráiler de fondo activo se reproduce ahí; si no, se abre aparte
                            if (fondo.activo) onTrailer() else abrirTrailer(app, trailerKey, trailerTitulo!!)
                        },
                        Icons.Default.Movie,
                        Estilo.REDONDO
                    )
                }

                // The state is read from Biblioteca once and then only follows what
                // Biblioteca.cambiar returns.
                var enBiblioteca by remember { mutableStateOf(Biblioteca.esta(ofi)) }
                Boton(
                    if (enBiblioteca) "Quitar de mi biblioteca" else "Guardar en mi biblioteca",
                    {
                        // The saved time is in whole seconds, and an empty poster_path is stored
                        // as null.
                        enBiblioteca = Biblioteca.cambiar(Guardado(ofi, titulo, sub, trailerTitulo!!, j.optString("poster_path").ifEmpty { null }, System.currentTimeMillis() / 1000))
                        app.avisar((if (enBiblioteca) "Guardado en tu biblioteca: " else "Quitado de tu biblioteca: ") + trailerTitulo)
                    },
                    if (enBiblioteca) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                    Estilo.MARCA
                )
                BotonesColeccion(app, ofi, trailerTitulo!!, Estilo.MARCA)

                if (puedeVer) {
                    val obra = Obra.de(j, titulo)
                    val visto = estaVista(obra)
                    Boton(
                        if (serie) {
                            if (visto) "Desmarcar toda la serie" else "Marcar toda la serie como vista"
                        } else if (visto) "Desmarcar como vista" else "Marcar como vista",
                        { if (serie) marcarSerie(app, sub, trailerTitulo!!, !visto) else marcarPelicula(app, obra, !visto) },
                        if (visto) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        Estilo.ICONO,
                        "Visto"
                    )
                }

                j.optJSONObject("belongs_to_collection")?.let { coleccion ->
                    val saga = coleccion.optString("name").replace(" - Colección", "").replace(" - Trilogía", "").ifEmpty { "Saga" }
                    // The route key is "saga:" plus the collection id. optLong yields 0 when the
                    // id is missing.
                    Boton(saga, { app.ir(Vista.ColeccionV("saga:" + coleccion.optLong("id"))) }, Icons.Default.CollectionsBookmark, Estilo.NORMAL)
                }
            }

                 // Films get no vertical padding here, while every other type gets 10dp.
                 FlowRow(Modifier.padding(vertical = if(tipo == "Película") 0.dp else 10.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                 EtiquetaDisponible(titulo, sub)
                if (Dedicados.de(ofi).any { it.hay4k }) Etiqueta("4K", Piel.FONDO, Piel.AMARILLO)

// si es serie
            if (serie) {
                // Only statuses listed in ESTADOS get a label; any other value shows nothing.
                val status = ESTADOS[j.optString("status")]
                if (status != null) {
                    // Shows still airing or in production are marked green, and every other status
                    // pink.
                    Etiqueta(status, if(status in listOf("En emisión", "En producción")) Piel.VERDE else Piel.ROSA, Color(0x22FFFFFF), Icons.Default.Circle)
                }

                // Plataformas
                val networksArray = j.optJSONArray("networks")
                // Hasta tres cadenas con nombre
                val network = networksArray?.let { arr -> (0 until minOf(3, arr.length())).map { (arr.getJSONObject(it)).optString("name") }.filter { it.isNotEmpty() } }?.takeIf { it.isNotEmpty() } 
                if (network != null) {
                    Etiqueta(network.joinToString(" · "), Piel.TEXTO, Color(0x22FFFFFF), Icons.Default.Tv)
                }
            }

                // A missing vote_average is passed as 0.0.
                FilaDeNotas(titulo, sub, j.optDouble("vote_average", 0.0))
            }

            // gente
            var geba = ficha(movie ?: tv!!, tipo)
            // Only people of type "actor" are kept, at most the first five.
            val reparto = geba.gente?.filterIsInstance<Gente>()?.filter { it.tipo == "actor" }?.take(5)
            if (reparto != null && reparto.any()) {
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        reparto.forEach { persona -> 
                            PersonaPequena(app, persona)
                        }
                    }
                }

        }

    }
}
