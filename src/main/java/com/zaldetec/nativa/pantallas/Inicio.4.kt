package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.filaArriba
import com.zaldetec.nativa.ui.soloALaVista

// ─────────────────────────── Mi lista ───────────────────────────────────

/**
 * Mi lista, con el "ver más" y la tarjeta "ver todo".
 * Si no hay nada guardado no aparece.
 */
@Composable
private fun FilaMiLista(app: App, titulo: String, alClickear: ((Obra) -> Unit)?) {
    val m = LocalMedidas.current
    // Remembered across recompositions, so the row keeps its grown length. It starts at
    // miListaPrimeros() and only grows, by filaMas() per tap.
    val vistos = remember { mutableIntStateOf(miListaPrimeros()) }
    val todos = Biblioteca.guardados
    // Only the first vistos saved entries are turned into cards. For example, with 30 saved and
    // vistos at 10, ten cards are built.
    val items = todos.take(vistos.value).map { Catalogos.obraDe(it) }
    // Returning here means an empty list shows no row and never reports a height to the header.
    if (items.isEmpty()) return
    val faro = LocalHuecoCabecera.current
    var base: Modifier = Modifier
    // Avisa a la cabecera del alto de la fila.
    if (faro != null) base = base.onSizeChanged { faro.filaMide(it.height) }
    Column(modifier = base.alAsomar().then(filaArriba())
        .soloALaVista()
        .padding(top = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.padding(start = m.margen)) { Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold) }
        Box(Modifier.fillMaxWidth().correDeLado("fila $titulo")) {
            NavFila(Modifier.padding(horizontal = m.margen * 2), titulo, espacio = m.sepCartel, verticalAlignment = Alignment.Top) {
                // Keying by clave keeps each card's state with its work when the list shifts.
                items.forEach { obra -> key(obra.clave) { Cartel(obra, onClick = { alClickear?.invoke(obra) }, enMiLista = true, onDetail = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }) } }
                // "Ver más": crece la fila.
                if (todos.size > vistos.value && vistos.value < filaTope()) {
                    // Capped at filaTope(). For example, if vistos is 20, filaMas() is 10 and
                    // filaTope() is 25, vistos becomes 25 and the button disappears.
                    CajaVerMas(false, onClick = { vistos.value = (vistos.value + filaMas()).coerceAtMost(filaTope()) })
                }
                // "Ver todo": abre la Biblioteca.
                TarjetaVerTodo("$titulo: ver todo") { DesdeLaFila.poner("mi_lista", items.size); app.ir(Vista.Biblioteca) }
            }
        }
    }
}
