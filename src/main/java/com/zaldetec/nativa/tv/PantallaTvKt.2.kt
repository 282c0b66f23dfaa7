package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * La vista de IPTV por TV: la cabecera arriba y, debajo, los grupos, la lista de canales y el
 * panel del canal.
 */
@Composable
fun PantallaTv(app: App) {
    val m = LocalMedidas.current
    val v = Tv.version // todo lo que depende de las listas vuelve a leerse al cambiar la versión
    LaunchedEffect(Unit) { Anuncios.alEntrarEnLaTv(app) }

    val grupos = remember(v) { Canales.grupos() }
    val favoritos = Canales.favoritos()
    val recientes = Canales.recientes()
    val bloqueos = Canales.canalesBloqueados() to Canales.gruposBloqueados()
    // El grupo a abrir: el último visto, si no está cerrado; si no, ★ si hay favoritos y no está
    // cerrado; si no, Todos.
    val grupo = EstadoTv.grupo?.takeIf { Canales.cerrado(it) == null }
        ?: if (favoritos.isNotEmpty() && Canales.cerrado("fav") == null) "fav"
        else "todos"
    val buscando = grupo == "buscar"
    // La búsqueda en vivo, atada al texto: cada tecla cancela la tarea anterior, así que el filtro
    // se aplica a los 300 ms de quedarse quieto. Sin texto, se sale del grupo "buscar".
    LaunchedEffect(EstadoTv.texto) {
        val q = EstadoTv.texto.trim()
        if (q.isEmpty()) {
            // Only leave the group when it is "buscar"; any other selected group stays.
            if (EstadoTv.grupo == "buscar") EstadoTv.grupo = null
            EstadoTv.buscado = ""
            return@LaunchedEffect
        }
        delay(300)
        EstadoTv.buscado = q
        EstadoTv.grupo = "buscar"
        // Dropping the saved window makes `getOrPut` create a fresh one, so every new search
        // starts from the top of its results.
        EstadoTv.ventanas.remove("buscar")
        EstadoTv.enfocado = 0
    }

    val listas = MisListas
    val gruposListas = listas.grupos()
    val qBusquedaLocal = EstadoTv.buscado
    // Si el grupo activo es ★, recientes o una lista propia, su contenido también decide cuándo
    // se recalculan los ids.
    val visibles = when {
        grupo == "fav" -> favoritos
        grupo == "rec" -> recientes
        grupo.startsWith("l:") -> listas.deClave(grupo)
        else -> null
    }
    // `visibles` is a key because `ids` depends on the contents of ★, recents and own lists, which
    // `grupo` alone does not capture.
    val ids = remember(grupo, qBusquedaLocal, v, visibles) {
        Canales.ids(grupo, EstadoTv.buscado)
    }
    // Cada grupo guarda su propia ventana de la lista.
    val ventana = EstadoTv.ventanas.getOrPut(grupo) { VentanaLista() }
    val etiqueta = if (buscando) "Buscar: ${EstadoTv.buscado}" else nombreDe(grupo, grupos)
    val reloj by produceReloj()
    val olvidado = Tv.leyendo.values.firstOrNull()
    // The same lambda is kept while `app` and `grupos` are unchanged.
    val abrirGuia: (String) -> Unit = remember(app, grupos) {
        { id: String -> abrirGuiaTv(app, id, grupos) }
    }

    // Margen propio a los lados; en el móvil, menos espacio arriba.
    Column(Modifier.fillMaxSize()
        .padding(start = m.margen, top = if (m.movil) 6.dp else 18.dp * m.escala, end = m.margen, bottom = 0.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavFila(Modifier.fillMaxWidth(), "tv arriba", piso = 14.dp) {
            CabeceraTv(app, m, olvidado)
        }
        Spacer(Modifier.height(8.dp))
        // Móvil: bloques apilados a todo el ancho; escritorio: una fila que ocupa el resto del alto.
        if (m.movil) {
            NavFila(Modifier.fillMaxWidth(), "tv grupos", piso = 8.dp) { CalleGrupos(app, grupos, gruposListas, grupo, etiqueta, abrirGuia, vertical = false) }
            Spacer(Modifier.height(6.dp))
            NavFila(Modifier.fillMaxWidth(), "tv guía", piso = 8.dp) { FilaGuia(app) }
            Spacer(Modifier.height(6.dp))
            CabeceraDelGrupo(app, grupo, etiqueta, ids.size)
            ListaCanales(app, ids, ventana, grupo, etiqueta, reloj, Modifier.weight(1f).fillMaxWidth(), 66f)
        } else {
            NavFila(Modifier.weight(1f).fillMaxWidth(), "tv cuerpo", piso = 16.dp, alinear = Alignment.Top) {
                val tamanoV = 66f * m.escala
                CalleGrupos(app, grupos, gruposListas, grupo, etiqueta, abrirGuia, vertical = true)
                Spacer(Modifier.width(8.dp * m.escala))
                ListaCanales(app, ids, ventana, grupo, etiqueta, reloj, Modifier.weight(1f).fillMaxHeight(), tamanoV)
                Spacer(Modifier.width(8.dp * m.escala))
                PanelDelCanal(ids, reloj, Modifier.width(340.dp * m.escala).fillMaxHeight())
            }
        }
    }

    // Al cambiar los bloqueos, los canales olvidan lo que tenían guardado.
    LaunchedEffect(bloqueos) { Canales.olvidar() }

    // The number-key effect is keyed on Unit and never restarts. These holders let its delayed
    // coroutine read the list, group and label current when it fires, not the ones from the first
    // composition.
    val idsActuales by rememberUpdatedState(ids)
    val grupoActual by rememberUpdatedState(grupo)
    val etiquetaActual by rememberUpdatedState(etiqueta)
    val ambito = rememberCoroutineScope()
    // Los números del mando: las cifras se juntan y, tras una pausa, llevan al canal de esa
    // posición en la lista actual.
    DisposableEffect(Unit) {
        var cifras = ""
        var espera: Job? = null
        val alPulsar: (Int) -> Unit = { cifra ->
            cifras += cifra
            espera?.cancel()
            espera = ambito.launch {
                delay(1500)
                // Digits "12" open index 11. "0", or a digit string too long for an Int (null
                // falls back to 0), gives a negative position, which is out of range, so nothing
                // opens.
                val pos = (cifras.toIntOrNull() ?: 0) - 1
                // Reset before the range check so the next key press starts a new number even when
                // this one matched no channel.
                cifras = ""
                val lista = idsActuales
                if (pos in lista.indices) Directo.abrir(app, lista, pos, grupoActual, etiquetaActual)
            }
        }
        CifrasTv.tecla = alPulsar
        onDispose {
            // Clear the handler only if it is still ours, so a handler another screen installed
            // later is not removed.
            if (CifrasTv.tecla === alPulsar) CifrasTv.tecla = null
            espera?.cancel()
        }
    }

    // Al cerrar el reproductor, el cursor vuelve a la posición que se dejó, solo si el panel
    // sigue en el mismo grupo. La petición se consume en cualquier caso.
    LaunchedEffect(Directo.abierto == null) {
        // The key is also true on first composition. A pending request is then consumed too.
        if (Directo.abierto != null) return@LaunchedEffect
        val a = Directo.ultimo ?: return@LaunchedEffect
        val grupoDeRegreso = a.first
        val posDeRegreso = a.second
        // The request is cleared before the group comparison so it cannot apply on a later close.
        Directo.ultimo = null
        if (grupoDeRegreso == grupo) EstadoTv.irA = posDeRegreso
    }
}
