package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Selector
import kotlinx.coroutines.launch

private fun fraccionALocal(f: Double): String = (f - 0.05).formatear(1).replace('.', ',')

/**
 * 21 steps, from 0.0 to 10.0 in halves. Step 0 means no filter.
 */
private val NOTAS = (0..20).map { (it * 0.5) to if (it == 0) "Cualquiera" else fraccionALocal(it * 0.5) }

private val VOTOS = listOf(0 to "Cualquiera", 100 to "> 100", 1000 to "> 1K", 5000 to "> 5K", 20000 to "> 20K", 50000 to "> 50K", 200000 to "> 200K")

/** Idiomas que ofrece el filtro de Explorar: código y nombre visible. */
val IDIOMAS_EXPLORAR = listOf("" to "Cualquiera", "en" to "Inglés", "es" to "Español", "ko" to "Coreano", "ja" to "Japonés", "hi" to "Hindi", "fr" to "Francés", "de" to "Alemán", "it" to "Italiano", "tr" to "Turco", "th" to "Tailandés", "sv" to "Sueco", "da" to "Danés")
/**
 * Each entry is (min minutes, max minutes, label).
 */
internal val DURACIONES = listOf(Triple(0, 0, "Cualquiera"), Triple(0, 90, "Hasta 90′"), Triple(90, 120, "90–120′"), Triple(120, 999, "> 120′"))

@Composable
private fun ValoracionEIdioma(f: FiltrosExplorar, alCambiar: (FiltrosExplorar) -> Unit) {
    Modulo("Valoración") {
        // Con TMDb libre la nota mínima se oculta, salvo que ya haya una puesta.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            val an = 127.dp
            if (!Tmdb.esLibre || f.nota > 0) {
                // Matching is an exact Double comparison. A `nota` that is not a half step gives
                // index -1.
                Selector("Nota mínima", NOTAS.map { it.second }, NOTAS.indexOfFirst { it.first == f.nota }, { i -> alCambiar(f.copy(nota = NOTAS[i].first)) }, ancho = an)
            }
            Selector(
                "Votos mínimos", VOTOS.map { if (it.first >= 1000) it.first.conMiles() else it.second },
                VOTOS.indexOfFirst { it.first == f.votos }, { i -> alCambiar(f.copy(votos = VOTOS[i].first)) }, ancho = an,
            )
        }
    }
    // La duración solo se ofrece para películas sin filtro de personas.
    val conDuracion = f.tipo == "pelicula" && f.personas.isEmpty()
    Modulo(if (conDuracion) "Idioma y duración" else "Idioma") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Selector("Idioma original", IDIOMAS_EXPLORAR.map { it.second }, IDIOMAS_EXPLORAR.indexOfFirst { it.first == f.idioma }, { i -> alCambiar(f.copy(idioma = IDIOMAS_EXPLORAR[i].first)) }, ancho = 144.dp)
            if (conDuracion) {
                // `f.duracion` is an index into DURACIONES, not a minute count. Index 0 means no
                // limit.
                Selector("Duración", DURACIONES.map { it.third }, f.duracion, { i -> alCambiar(f.copy(duracion = i)) }, ancho = 161.dp)
            }
        }
    }
}

/** Pide el foco sobre `key` recién tras pintar, con una corrutina en el alcance del nav. */
private fun App.enfocarTrasPintar(key: String) {
    nav.alcance.launch {
        // Waiting one frame first lets the newly composed target exist before `enfocar` runs.
        withFrameNanos { }
        enfocar(key)
    }
}

/** Ensancha el hijo `d` por cada lado: lo mide con `2·d` más de ancho máximo, reporta el ancho
 *  medido sin ese extra y lo coloca corrido a la izquierda la mitad del extra. */
private fun Modifier.ensanchar(d: Dp): Modifier =
    if (d == 0.dp) this else this.layout { medible, restr ->
        val extra = (d.toPx() * 2).toInt()
        // minWidth drops to 0 so the child may end up narrower than the extra. An unbounded
        // maximum is left as is.
        val ancha = medible.measure(restr.copy(minWidth = 0, maxWidth = if (restr.hasBoundedWidth) restr.maxWidth + extra else restr.maxWidth))
        // If the child measures narrower than the extra, the width is clamped to 0 rather than
        // going negative.
        val ancho = (ancha.width - extra).coerceAtLeast(0)
        layout(ancho, ancha.height) {
            // place() (no placeRelative): no se espeja en layout RTL.
            ancha.place(-extra / 2, 0)
        }
    }

/**
 * This is a getter, so the list is rebuilt on every read.
 */
private val ORDENES get() = Catalogos.ordenesPara(ORDENES_TODOS, "")
