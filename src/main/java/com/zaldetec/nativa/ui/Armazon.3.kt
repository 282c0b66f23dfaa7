package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.rememberGrupo
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

// ───────────── Armazón (barra) ─────────────

@Composable
private fun Armazon(app: App,
                    guardadas: SaveableStateHolder,
                    conocidas: HashSet<String>,
                    contenido: @Composable (Modifier) -> Unit) {
    val medidas = LocalMedidas.current
    val nav = app.nav
    val orilla = Aparato.texto("barra_lugar", "izquierda")
    val grueso = orilla == "arriba"
    val formaPredetermina = if (grueso) "texto" else "ambos"
    val forma = Aparato.texto("barra_estilo", formaPredetermina)

    // El periodo se guarda como texto ("foco" o "siempre")
    val media = if (medidas.tv) "foco" else "siempre"
    val ocultaEn = Aparato.texto("barra_esconder", media)

    val activo = ocultaEn == "foco"

    // La barra solo se esconde fuera del móvil
    app.barraEscondible = activo && !medidas.movil

    // A side bar off mobile lays the screen out as a row; a top bar or mobile uses a column.
    val papel = if (!grueso && !medidas.movil) Tipo.FILA else Tipo.COLUMNA
    val grupoPantalla = rememberGrupo(papel, "pantalla entera", raiz = true)
    app.pantallaGrupo = grupoPantalla

    // Olvida los estados guardados de todas las vistas salvo la actual
    if (app.olvidarDesplazados) {
        // The flag is reset first so this purge runs once per request, not on every recomposition.
        app.olvidarDesplazados = false
        for (clave in conocidas) {
            if (clave != app.vista.toString()) {
                guardadas.removeState(clave)
            }
        }
        app.desdeArriba.add(app.vista.toString())
        conocidas.clear()
        app.desplazados.clear()
    }

    // Al cambiar de vista se descartan los estados y desplazamientos de vistas que ya no viven
    LaunchedEffect(app.vista) {
        val vivas = app.vivas()
        // filter builds a separate list first, so removing from conocidas inside forEach never
        // changes the set being walked.
        conocidas.filter { !vivas.contains(it) }.forEach { clave ->
            guardadas.removeState(clave)
            conocidas.remove(clave)
        }
        // Keys here are compared only up to the first '|', so "view|x" is kept while its view key
        // is alive. A key without '|' is compared whole.
        app.desplazados.keys.removeAll { !vivas.contains(it.substringBefore('|')) }
    }

    val barraFija = grueso && !activo
    val vistaConReloj = app.vista == Vista.Inicio
            || app.vista == Vista.Peliculas
            || app.vista == Vista.Series
            || app.vista is Vista.Ficha
    val relojArriba = !medidas.movil && !barraFija && vistaConReloj && Reloj.enPantallas()
    // At most one of relojArriba and relojEnContenido is true. Both are false on mobile or with a
    // fixed bar.
    val relojEnContenido = !medidas.movil && !barraFija && !vistaConReloj && Reloj.enPantallas()

    val cuerpo: @Composable (Modifier) -> Unit = { m ->
        Column(m) {
            if (relojEnContenido) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp, end = 20.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    Texto(horaDeAhora(), 15f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1, oscurecer = false)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val grupoContenido = rememberGrupo(Tipo.COLUMNA, "contenido")
                app.contenidoGrupo = grupoContenido
                Dentro(grupoContenido) {
                    val clave = app.vista.toString()
                    conocidas.add(clave)
                    guardadas.SaveableStateProvider(clave) {
                        contenido(Modifier.fillMaxSize())
                    }
                }
            }
        }
    }

    val activo_cristal = Cristal.activo
    val estadoHaze = rememberHazeState()
    val mod = if (activo_cristal) {
        Modifier.hazeSource(state = estadoHaze).let { m ->
            if (Cristal.luz > 0) m.drawBehind { drawRect(Color.White.copy(alpha = Cristal.luz / 100f)) }
            else m
        }
    } else Modifier

    // Without cristal, content receives null and must draw without the haze source.
    CompositionLocalProvider(LocalFondoContenido provides (if (activo_cristal) estadoHaze else null)) {
        crearArmazon(grupoPantalla, medidas, activo_cristal, grueso, activo, app, cuerpo, mod, forma)
    }

    // Se vuelve a decidir la vista al entrar a ella o al rehacerse
    val vistac = app.vista
    val rehechasc = app.rehechas
    // rehechas is a key so the effect also runs again when the view is rebuilt without changing.
    LaunchedEffect(vistac, rehechasc) {
        alEntrarVista(nav, app, medidas, activo, grupoPantalla)
    }
}
