package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Vista
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Tarjeta del tamaño de un cartel que avisa de cuántos estrenos más tiene el día y lo abre.
 */
@Composable
private fun VerElDia(cuantos: Int, alPulsar: () -> Unit) {
    val medidas = LocalMedidas.current
    Enfocable("Ver el día", radio = 10.dp, alPulsar = alPulsar) { _ ->
        Column(
            Modifier
                .size(medidas.anchoCartel.dp, medidas.altoCartel.dp)
                .background(Piel.TARJETA, RoundedCornerShape(10.dp))
                .border(1.dp, Piel.BORDE, RoundedCornerShape(10.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Texto("+$cuantos", 22f, Piel.TEXTO, FontWeight.Bold, sombra = false)
            Texto("Ver el día", 14f, Piel.TEXTO, FontWeight.Bold, alinear = TextAlign.Center)
        }
    }
}

/**
 * Abre la ficha del estreno; si aún no se conoce su id de TMDB, lo busca primero y lo apunta.
 */
private fun abrirEstreno(app: App, estreno: Estreno) {
    val tmdb = estreno.tmdb
    if (tmdb != null) {
        app.ir(fichaDe(estreno, tmdb))
        return
    }
    // The lookup runs asynchronously, so the user is told before it starts.
    app.avisar("Buscando su ficha…")
    app.nav.alcance.launch {
        // Any failure during lookup is treated like "not found", so the user gets the notice
        // instead of the coroutine failing.
        val id = try {
            Estrenos.resolver(estreno)
        } catch (e: Exception) {
            null
        }
        if (id != null) {
            Estrenos.apuntarFicha(estreno, id)
            app.ir(fichaDe(estreno, id))
        } else {
            app.avisar("No se ha encontrado su ficha.", true)
        }
    }
}

/**
 * Abre el diálogo de filtros encima de la pantalla.
 */
fun abrirFiltros(app: App) {
    app.encima("País") { _ ->
        Dialogo("Filtros", 640f) {
            // The dialog never gets shorter than 260: a height of 400 gives 260, and 720 gives
            // 530. Taller content scrolls.
            val altoMaximo = maxOf(260f, LocalMedidas.current.alto - 190f)
            Column(Modifier.heightIn(max = altoMaximo.dp).verticalScroll(rememberScrollState())) {
                NavColumna(Modifier.padding(horizontal = 4.dp), "filtros", espacio = 10.dp) {
                    ContenidoFiltros(app)
                }
            }
        }
    }
}

/**
 * El día con su nombre: «Hoy», «Mañana», «Ayer» seguidos de la fecha, o solo la fecha.
 */
fun nombreDia(fecha: LocalDate): String {
    // Today is read once so all three comparisons use the same day.
    val hoy = LocalDate.now()
    val relativo = when (fecha) {
        hoy -> "Hoy"
        hoy.plusDays(1) -> "Mañana"
        hoy.minusDays(1) -> "Ayer"
        else -> null
    }
    val formateado = fecha.format(DateTimeFormatter.ofPattern(patron(largo = true), local()))
    // A relative name goes first and is translated. Only a bare date needs its first letter
    // capitalized.
    return if (relativo != null) Traducir.t(relativo) + " · " + formateado
    else mayuscula(formateado)
}

private fun patron(largo: Boolean): String = patronDia(local().language, largo)

// Locale del idioma de la app, sin la región; español si no hay ninguno.
private fun local(): Locale = Locale(Idiomas.app().substringBefore('-').ifEmpty { "es" })

// Fecha corta: «Hoy» o el día con el patrón corto del idioma.
private fun diaCorto(fecha: LocalDate): String {
    // Unlike `nombreDia`, only today gets a relative name here.
    if (fecha == LocalDate.now()) return Traducir.t("Hoy")
    return mayuscula(fecha.format(DateTimeFormatter.ofPattern(patron(largo = false), local())))
}

private fun fichaDe(estreno: Estreno, id: String): Vista.Ficha {
    // The Simkl id is passed only when it is non-empty and "simkl" is in the origin; otherwise the
    // detail view gets null.
    val simkl = estreno.simkl.takeIf { it.isNotEmpty() && "simkl" in estreno.origen }
    return Vista.Ficha(estreno.tipo, id, simkl)
}

private fun rangoTexto(ini: LocalDate, fin: LocalDate): String {
    val p = patronRango(local().language)
    val fmt = DateTimeFormatter.ofPattern(p, local())
    val a = ini.format(fmt)
    // When the range is a single day, only one date is shown.
    return if (ini == fin) a else a + " – " + fin.format(fmt)
}

// Pone en mayúscula la primera letra según el idioma de la app.
private fun mayuscula(s: String) = s.replaceFirstChar { it.titlecase(local()) }

// Posición del anuncio dentro de un día: uno de cada dos días, alternando entre 3 y 7.
private fun sitioDelAnuncio(indice: Int): Int? {
    if (indice % 2 == 0 && Anuncios.tocan()) {
        // Only even day indices take an ad, and `Anuncios.tocan()` is only asked on those. Indices
        // 0, 4, 8 give slot 3; indices 2, 6, 10 give slot 7; odd indices never get one.
        return if (indice / 2 % 2 == 0) 3 else 7
    }
    return null
}
