package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista

import org.json.JSONObject

/**
 * Consume el texto de la barra: abre el enlace pegado si se pide, o lanza la búsqueda.
 */
private fun soltar(app: App, state: MutableState<Hallado?>, pegarSiEnlace: Boolean = false) {
    val b = Busqueda
    val q = b.texto.trim()
    // The text and the paste marker are cleared before deciding, so every submit empties the bar
    // even when it neither opens nor searches.
    b.texto = ""
    // Read before being reset, because the check below compares against the value from the paste.
    val ivPegado = b.abiertoAlPegar
    b.abiertoAlPegar = null
    val enlace = b.enlace
    when {
        // Con un enlace pegado solo se abre si se pide, hay texto y no es el que ya se abrió al pegar.
        enlace != null -> when {
            !pegarSiEnlace -> Unit
            // Text equal to what pasting already opened is skipped, so submitting right after a
            // paste does not open the same link twice.
            q.isEmpty() || q == ivPegado -> Unit
            else -> abrirEnlaceSuelto(app, enlace)
        }
        // Se busca si no parece un enlace, tiene al menos 2 letras y no repite la búsqueda ya hecha.
        !EnlaceSuelto.pareceEnlace(q) && q.length >= 2 &&
                (q != b.buscado || b.buscando) -> buscarDe(app, state, q)
    }
}

/** Tarjeta de un enlace pegado (torrent, Ace Stream o dudoso) con los botones para abrirlo. */
@Composable
private fun TarjetaEnlace(app: App, suelto: EnlaceSuelto) {
    val medidas = LocalMedidas.current
    Column(
        modifier = (if (medidas.movil) Modifier.fillMaxWidth() else Modifier.widthIn(max = 620.dp))
            .background(Color(0x14FFFFFF), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // For a torrent, the file comes before the magnet, it is empty if neither exists, and it
        // is cut to 90 characters.
        val (titulo, detalle) = when (suelto) {
            is EnlaceSuelto.Torrent -> "Enlace de torrent" to (suelto.fichero ?: suelto.magnet ?: "").take(90)
            is EnlaceSuelto.Ace -> "Enlace de Ace Stream" to suelto.ref.valor
            is EnlaceSuelto.Dudoso -> "Torrent o Ace Stream" to suelto.hex
        }
        Texto(titulo, tamano = 16f, color = Piel.TEXTO, peso = FontWeight.Bold)
        Texto(detalle, tamano = 12f, color = Piel.TENUE, maxLineas = 2)
        NavFila(titulo = "abrir enlace", espacio = 12.dp) {
            // Un hash sin prefijo puede ser torrent o Ace Stream: se ofrecen los dos.
            if (suelto is EnlaceSuelto.Dudoso) {
                // Keyed on app and suelto so the click lambda is rebuilt only when they change.
                Boton("Abrir como torrent", remember(app, suelto) {
                    { abrirEnlaceSuelto(app, suelto.comoTorrent) }
                }, icono = Icons.Filled.PlayArrow, color = Estilo.ROSA)
                Boton("Abrir con Ace Stream", remember(app, suelto) {
                    { abrirEnlaceSuelto(app, suelto.comoAce) }
                }, icono = Icons.Filled.PlayArrow, color = Estilo.CONTORNO)
            }
            else Boton("Abrir este enlace", remember(app, suelto) {
                { abrirEnlaceSuelto(app, suelto) }
            }, icono = Icons.Filled.PlayArrow, color = Estilo.ROSA)
        }
    }
}

@Composable
private fun TarjetaPersona(app: App, p: JSONObject) {
    val medidas = LocalMedidas.current
    val escala = LocalEscala.current
    // The side scales with the display scale, e.g. mobile at scale 1.5 gives 96 × 1.5 = 144.
    val lado = (if (medidas.movil) 96f else if (medidas.media) 120f else 150f) * escala
    // Known departments are mapped through OFICIOS_PERSONA, unknown ones are shown as they come,
    // and an empty one becomes "Persona".
    val oficio = p.optString("known_for_department").let { OFICIOS_PERSONA[it] ?: it.ifEmpty { "Persona" } }
    val nombre = p.optString("name")
    // An empty profile_path becomes null so the placeholder icon is drawn instead of loading an
    // image.
    val foto = p.optString("profile_path").takeIf { it.isNotEmpty() }
    // The focus radius is half the side, matching the circular photo; optLong gives 0 when "id" is
    // missing, so the view then gets "0".
    Enfocable(nombre, radio = (lado / 2).dp, accion = remember(app, p) {
        { app.ir(Vista.Persona(p.optLong("id").toString())) }
    }, pie = {
        Column(modifier = Modifier.width(((lado + 16)).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Texto(text = nombre, tamano = 13f, color = Piel.TEXTO, peso = FontWeight.Bold,
                alineado = TextAlign.Center, maxLineas = 2)
            Texto(text = oficio, tamano = 11f, color = Piel.TENUE, alineado = TextAlign.Center)
        }
    }) { _ ->
        Box(modifier = Modifier.size(lado.dp).clip(CircleShape).background(Piel.TARJETA),
            contentAlignment = Alignment.Center) {
            if (foto == null) {
                // The icon takes 40% of the circle, e.g. 60 on a side of 150.
                Icon(Icons.Filled.Person, null, Modifier.size((lado * 0.4f).dp), tint = Piel.BORDE)
            } else {
                AsyncImage(model = Tmdb.imagen(foto, "w185"), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }
}
