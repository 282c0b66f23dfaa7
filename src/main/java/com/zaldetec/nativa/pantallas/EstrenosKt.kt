package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.TarjetaPublicidad
import com.zaldetec.nativa.ui.soloALaVista
import com.zaldetec.nativa.ui.correDeLado
import java.time.LocalDate
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import com.zaldetec.nativa.nav.NavRejilla
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Vista
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Los chips de géneros de la barra de filtros, con "Todos" delante. */
@Composable
private fun FlowRowScope.ContenidoFiltros(filtros: FiltrosEstrenos) {
    Chip(
        "Todos",
        filtros.generos.isEmpty(),
        { Estrenos.poner(filtros.copy(generos = emptySet())) },
        resaltado = "Todos los géneros",
    )
    Generos.TODOS.map { it.first }.forEach { canon ->
        Chip(
            Generos.etiqueta(canon),
            canon in filtros.generos,
            {
                Estrenos.poner(
                    filtros.copy(
                        generos =
                            if (canon in filtros.generos) filtros.generos - canon
                            else filtros.generos + canon,
                    )
                )
            },
            resaltado = canon,
        )
    }
}

/**
 * Una fecha: la barra con el nombre del día y la cifra, y hasta doce carteles de ese día en fila.
 * Con un índice, un anuncio propio entra en esa posición de la fila.
 */
@Composable
private fun FilaDelDia(
    app: App,
    fecha: LocalDate,
    estrenos: List<Estreno>,
    hoyIndex: Int? = null,
    alMirarElDia: () -> Unit,
) {
    val m = LocalMedidas.current
    Column(Modifier.soloALaVista(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // La barra del día: el nombre y la cifra.
        Box(Modifier.padding(start = m.margen, top = 6.dp)) {
            // The count is of all the day's releases, not just the twelve shown.
            Texto(
                "${nombreDia(fecha)} · ${estrenos.size}",
                if (m.movil) 16f else 17f,
                Piel.TEXTO,
                peso = FontWeight.Bold,
                envolver = false,
            )
        }
        // Cada día va en su propia fila desplazable.
        Box(Modifier.fillMaxWidth().correDeLado("día $fecha")) {
            NavFila(Modifier.padding(horizontal = m.margen), "día $fecha", separacion = m.sepCartel, alineacion = Alignment.Top) {
                // The ad is picked by day of year and is only built when an index is given.
                val inicio = if (hoyIndex != null) Anuncios.para(fecha.dayOfYear) else null
                val visibles = estrenos.take(12)
                visibles.forEachIndexed { i, estreno ->
                    if (inicio != null && hoyIndex != null && i == hoyIndex) TarjetaPublicidad(app, inicio)
                    // Keying by clave keeps each poster's state with its release rather than its
                    // position, which shifts when the ad is inserted.
                    key(estreno.clave) { CartelEstreno(app, estreno) }
                }
                // When the index is at or past the number of visible posters, the ad goes at the
                // end, so it still shows. For example, with 5 releases and index 8 it follows the
                // fifth poster.
                if (inicio != null && hoyIndex != null && hoyIndex >= visibles.size) TarjetaPublicidad(app, inicio)
                // The link carries the hidden count: 20 releases leave 8 behind it.
                if (estrenos.size > 12) VerElDia(estrenos.size - 12, alMirarElDia)
            }
        }
    }
}

@Composable
private fun Mensaje(texto: String) {
    val m = LocalMedidas.current
    Box(Modifier.padding(start = m.margen, end = m.margen, top = 16.dp)) {
        Texto(texto, 14f, Piel.TENUE)
    }
}

/** Tira horizontal de días: "Todos los días" + un chip por cada día con su total. */
@Composable private fun TiraDeDias(
    inicio: LocalDate, fin: LocalDate, estrenosPorDia: Map<LocalDate, List<Estreno>>,
    seleccionado: LocalDate?, onSeleccionar: (LocalDate?) -> Unit,
) {
    val m = LocalMedidas.current
    Box(Modifier.fillMaxWidth().padding(horizontal = m.margen)) {
        // Phones drop the label to save width.
        CajaChips(if (m.movil) null else "Día", Modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).correDeLado("días")) {
                NavFila(Modifier.padding(horizontal = 2.dp), "días", espacio = 8.dp) {
                    Chip("Todos los días", seleccionado == null, { onSeleccionar(null) }, Icons.Rounded.CalendarMonth)
                    var d = inicio
                    // Both ends are included, so a Monday-to-Sunday range gives seven chips. If
                    // inicio is after fin, only the all-days chip appears.
                    while (!d.isAfter(fin)) {
                        // A day missing from the map counts as zero.
                        val total = estrenosPorDia[d]?.size ?: 0
                        // Copia fija del día para el clic; `d` sigue avanzando en el bucle.
                        val dia = d
                        // Tapping the day that is already selected clears the filter and goes back
                        // to all days. A day with no releases is shown but cannot be tapped.
                        Chip("$total · ${diaCorto(d)}", seleccionado == d, { onSeleccionar(if (seleccionado == dia) null else dia) },
                            descripcion = "día $d", habilitada = total > 0)
                        d = d.plusDays(1)
                    }
                }
            }
        }
    }
}

/** Un día concreto: cabecera "N · Lunes" + su rejilla de carteles (más reciente primero). */
@Composable private fun UnDia(app: App, dia: LocalDate, estrenos: List<Estreno>) {
    val m = LocalMedidas.current
    Column(Modifier.padding(horizontal = m.margen), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Texto("${estrenos.size} · ${nombreDia(dia)}", tamano = if (m.movil) 16f else 17f, color = Piel.TEXTO,
            peso = FontWeight.Bold, ajustar = false)
        // The grid is still placed below the message, just empty.
        if (estrenos.isEmpty()) Texto("No hay estrenos con estos filtros.", tamano = 14f, color = Piel.TENUE)
        NavRejilla(descripcion = "rejilla del día", gap = m.sepCartel) {
            // Newest first by local date. Sorting builds a new list, so the caller's order is
            // kept.
            for (e in estrenos.sortedByDescending { it.fechaLocal() }) CarteleraCard(app, e)
        }
    }
}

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
