package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.Grupo
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Trailer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tras una breve pausa carga la ficha completa, el logo y el tráiler de la obra del cartel;
 *  descarta el resultado si la obra cambió entretanto. */
@Composable
fun SeguirAlCartel(cabecera: Cabecera) {
    androidx.compose.runtime.LaunchedEffect(cabecera.obra) {
        val obra = cabecera.obra ?: return@LaunchedEffect
        // The cached record is shown at once, and the previous work's logo and trailer are cleared
        // so they never sit under the new title.
        cabecera.ficha = Tmdb.ficha(obra.clave)
        cabecera.logo = null
        cabecera.trailer = null
        // Pause so that quickly moving across posters does not fire three lookups per poster. A
        // change of work restarts the effect.
        kotlinx.coroutines.delay(250)
        // Skip the lookups if the banner has moved on during the pause.
        if (cabecera.obra != obra) return@LaunchedEffect
        val f = Tmdb.traer(obra.clave)
        val l = Tmdb.logo(obra.clave)
        // The trailer lookup uses the original language from the full record, or an empty string
        // when there is none.
        val tl = Tmdb.trailer(obra.clave, f?.optString("original_language") ?: "")
        // The three calls take time, so check again before writing, or a slow reply could
        // overwrite the banner of a newer work.
        if (cabecera.obra != obra) return@LaunchedEffect
        cabecera.ficha = f
        cabecera.logo = l
        cabecera.trailer = tl
    }
}

/** Sin conexión y sin nada en Local: explica cómo guardar obras para verlas sin conexión. */
@Composable
fun SinConexionVacia() {
    val m = LocalMedidas.current
    Column(
        Modifier.fillMaxSize().padding(start = m.margen, top = 40.dp, end = m.margen),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Texto("Sin conexión", if (m.movil) 24.dp else 30.dp, Piel.TEXTO, FontWeight.ExtraBold)
        Texto(
            if (m.tv) "No hay nada guardado en Local. Lo que guardes (mantén OK en un enlace → «Añadir a Local») se podrá ver aquí sin conexión."
            else "No hay nada guardado en Local. Lo que guardes (mantén pulsado un enlace → «Añadir a Local») se podrá ver aquí sin conexión.",
            15.dp, Piel.TENUE,
        )
    }
}

/** El nombre de la portada como logo de TMDB cuando lo hay, como texto en negrita si no.
 *  `adaptar` ajusta el logo al alto disponible y lo alinea abajo a la izquierda. */
@Composable
fun TituloOLogo(
    nombre: String, logo: Logo?, sp: Dp, ancho: Dp, maxAlto: Dp, centrado: Boolean = false, adaptar: Boolean = false,
) {
    val esc = LocalEscala.current
    if (adaptar) {
        // Box a pantalla completa alineado abajo a la izquierda.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
            if (logo == null) {
                Texto(nombre, sp, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 1)
            } else {
                // Aspect ratio is width over height. The 0.5 floor keeps tall, narrow logos from
                // dividing into huge heights.
                val ratio = logo.aspecto.toFloat().coerceAtLeast(0.5f)
                // Alto del logo: limitado por el alto disponible y por el ancho (como mucho el 40% de la pantalla).
                val altoLogo = minOf(maxHeight, minOf(ancho * esc, LocalConfiguration.current.screenWidthDp.dp * 0.4f) / ratio)
                AsyncImage(
                    model = Tmdb.imagen(logo.ruta, "w500", true),
                    contentDescription = nombre,
                    modifier = Modifier.size(altoLogo * ratio, altoLogo), // alineado abajo-izq
                    alignment = Alignment.BottomStart,
                    contentScale = ContentScale.Fit,
                    colorFilter = if (logo.oscuro) ColorFilter.tint(Color.White) else null,
                )
            }
        }
        return
    }
    if (logo == null) {
        Texto(nombre, sp, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 1)
        return
    }
    // El logo se escala por alto y por ancho (tope).
    val ratio = logo.aspecto.toFloat().coerceAtLeast(0.5f) // relación mínima 0,5
    // For example, with ancho 300dp and a ratio of 3 the height is 100dp, capped by maxAlto. The
    // scale is applied afterwards, to both sides.
    val altoLogo = minOf(maxAlto, ancho / ratio)
    AsyncImage(
        model = Tmdb.imagen(logo.ruta, "w500", true),
        contentDescription = nombre,
        modifier = Modifier.widthIn(max = ancho * esc).height(altoLogo * esc),
        alignment = if (centrado) Alignment.Center else Alignment.CenterStart,
        contentScale = ContentScale.Fit,
        // colorFilter = null si es a color (nunca teñir); blanco si es plano negro.
        colorFilter = if (logo.oscuro) ColorFilter.tint(Color.White) else null,
    )
}

/** Abre el tráiler de una obra y guarda la acción que se ejecuta al cerrarlo. */
fun abrirTrailer(app: App, clave: String, idioma: String = "", posicion: Double = 0.0, desdeTiempo: Int = 0, donde: ((Double) -> Unit)? = null) {
    // A null callback also replaces one left by an earlier trailer.
    app.alCerrarTrailer = donde
    app.trailer = Trailer.url(
        clave, idioma,
        posicion = posicion, desdeTiempo = desdeTiempo,
    )
}

/** ¿Se muestra el botón de comprobar disponibilidad para esta obra? */
fun conBotonDeComprobar(tipo: String, id: String): Boolean {
    // Any tipo other than "pelicula" is treated as a series.
    val clave = "${if (tipo == "pelicula") "movie" else "tv"}/$id"
    // No button when a dedicated addon has the work or its availability is already known.
    if (Dedicados.tengo(clave) || Disponibles.estado(tipo, id) != null) return false
    // In ask-only mode, the button is shown only for works in doubt that are not already being
    // checked.
    return !preguntaSolo() || (Disponibles.enDuda(clave) && !Disponibles.preguntando(clave))
}

/** ¿Hay un addon Local activo que tiene esta obra? */
private fun conLocal(clave: String): Boolean =
    Addons.localActivo() && Local.obras(clave).isNotEmpty()

/** Enfoca el botón «ver más» de una fila ya cargada, sólo si el foco sigue
 *  en el padre indicado o aún no hay nada enfocado. */
fun enfocarTrasVerMas(app: App, idVerMas: String?, idPadre: String) {
    if (idVerMas == null) return
    val foco: Nodo? = app.nav.foco
    // Focus has moved elsewhere, so it is not taken back.
    if (foco != null && foco.nombre != idPadre) return
    val verMas: Grupo? = foco?.padre
    app.nav.alcance.launch {
        // Deja que la fila publique sus nodos antes de enfocar.
        delay(100)
        verMas?.enfocar(idVerMas)
    }
}
