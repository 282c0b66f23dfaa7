package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.unit.IntSize
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Rellenar
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Avisa a la cabecera del alto que mide la fila. */
private fun medirFila(cabecera: HuecoCabecera, size: IntSize) {
    cabecera.filaMide(size.height)
}

/**
 * Los carteles de la fila, la caja "ver más" mientras quede por traer y la
 * tarjeta "ver todo" al final.
 */
@Composable
private fun RowScope.CartelesDeFila(
    obras: List<Obra>,
    conVerMas: Boolean,
    cuantas: Int,
    fila: FilaDeInicio,
    cargadas: Int,
    scope: CoroutineScope,
    nueva: () -> Fuente,
    vistos: State<Set<String>>,
    verTodo: (() -> Unit)?,
    titulo: String,
    id: String,
    alElegir: ((Obra) -> Unit)?,
    destacado: Boolean,
    app: App,
) {
    val tope = filaTope()
    for (obra in obras) {
        // Keying by clave keeps each poster's state with its work as lots are added.
        key(obra.clave) {
            Cartel(
                obra,
                alPulsar = { alElegir?.invoke(obra) },
                destacado = destacado,
                alMantener = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) },
            )
        }
    }
    if (conVerMas && cuantas > 0 && (fila.buscando || !fila.acabada && cargadas < tope)) {
        CajaVerMas(fila.buscando) {
            if (!fila.buscando) {
                // Asks for everything left up to the cap at once: tope 40, cargadas 25 → 15.
                scope.launch { traer(fila, nueva, vistos, tope - cargadas) }
            }
        }
    }
    if (cuantas > 0 && verTodo != null) {
        TarjetaVerTodo("$titulo: ver todo") {
            DesdeLaFila.poner(id, fila.obras.size)
            verTodo()
        }
    }
}

/** Fuente nueva con relleno, filtrada por lo visto ahora. */
private fun nuevaConRelleno(nueva: () -> Fuente, vistos: State<Set<String>>): Fuente =
    Rellenar.si(nueva(), Rellenar.filtroDeAhora(vistos.value))

/**
 * Trae el siguiente lote de UNA fila. Una búsqueda por vez (nunca se piden
 * páginas en paralelo), y no rehace la fuente si ya la tiene. Un fallo NO
 * marca el final: el botón sigue y se reintenta. Todo corre seguido
 * (NonCancellable).
 */
private suspend fun traer(
    fila: FilaDeInicio,
    nueva: () -> Fuente,
    vistos: State<Set<String>>,
    n: Int,
) {
    // The check and the set happen with no suspension between them, so a call made while a fetch
    // is running returns here.
    if (fila.buscando) return
    fila.buscando = true
    try {
        // Keeps the source, the appended lot and the end flag updated together even if the scope
        // is cancelled mid-fetch.
        withContext(NonCancellable) {
            // The source is built once and kept, so later lots continue it instead of starting
            // over.
            val fuente = fila.fuente
                ?: withContext(Dispatchers.Default) { nuevaConRelleno(nueva, vistos) }
                    .also { fila.fuente = it }
            val nuevas = withContext(Dispatchers.Default) {
                fuente.proximas(n)
            }
            fila.obras.addAll(nuevas)
            // Only the source's hayMas ends the row.
            fila.acabada = !fuente.hayMas
            apuntarFallo(fila, fuente)
        }
    } finally {
        fila.buscando = false
    }
}
