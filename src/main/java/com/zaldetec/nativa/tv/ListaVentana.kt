package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.Piel
import kotlinx.coroutines.Job
import kotlin.math.max
import kotlin.math.min

/**
 * Lista virtualizada con ventana propia y scroll por gesto.
 *
 * - Solo se dibujan las filas que caben en el alto disponible; [NavColumna] recibe el índice de
 *   foco solo si la fila seleccionada está dentro de la ventana.
 * - La ventana avanza por gesto de arrastre (con inercia al soltar) o por D-pad en los bordes de
 *   la ventana.
 * - Si no caben todas las filas, una barra a la derecha muestra la posición.
 *
 * Genérica sobre el proveedor: cada llamador aporta solo su fila ([fila]).
 *
 * @param total filas totales del proveedor.
 * @param altoFila alto fijo de cada fila (define cuántas caben en el alto disponible).
 * @param seleccionado índice seleccionado; recibe el foco si está dentro de la ventana.
 * @param onFoco avisa del índice absoluto al ganar foco.
 * @param onTecla bloque de teclas extra por fila; se evalúa con el índice absoluto
 *   y cae al scroll por teclas antes de ceder la salida.
 * @param fila la fila en sí; recibe el índice absoluto y su foco.
 */
@Composable
fun ListaVentana(
    prefijo: String,
    total: Int,
    altoFila: Float,
    seleccionado: Int,
    lista: VentanaLista,
    modifier: Modifier = Modifier,
    onScroll: (Int) -> Unit = {},
    onFoco: (Int) -> Unit,
    onPulsar: ((Int) -> Unit)? = null,
    onTecla: ((Int, Dir) -> Boolean)? = null,
    onMenu: ((Int) -> Unit)? = null,
    fila: @Composable (indice: Int, enfocado: Boolean) -> Unit
) {
    val alcance = rememberCoroutineScope()
    BoxWithConstraints(modifier) {
        // Cuántas filas caben: define la ventana y cuántas filas se componen a la vez.
        val visibles = max(1, (maxHeight.value / altoFila).toInt())
        val maxPrimero = max(0, total - visibles)
        // Si el total encoge, la ventana se recorta a su tope.
        if (lista.primero > maxPrimero) lista.primero = maxPrimero
        val altoPx = LocalDensity.current.run { altoFila.dp.toPx() }
        // A one-element array lets GestoVentana and its inertia coroutine update the sub-row
        // remainder in place; it survives handler renewal.
        val resto = remember { floatArrayOf(0f) }     // arrastre acumulado < una fila (px)
        // Holds the running inertia job so that a new drag can cancel it.
        val empuje = remember { mutableStateOf<Job?>(null) }
        val rastro = remember { VelocityTracker() }
        // El manejador del gesto se renueva si cambian sus datos.
        val gesto = remember(resto, rastro, alcance, altoPx, lista, maxPrimero) {
            GestoVentana(resto, rastro, empuje, alcance, altoPx, lista, maxPrimero)
        }
        // La fila seleccionada fuera de la ventana no se dibuja: no se le pasa índice de foco.
        val dibujadas = min(visibles, total - lista.primero).coerceAtLeast(0)
        val indiceFoco = (seleccionado - lista.primero).takeIf { it >= 0 && it < dibujadas }
        // Keyed on gesto, so the pointer handler restarts whenever the handler is rebuilt, for
        // example after total changes maxPrimero.
        NavColumna(Modifier.fillMaxWidth().pointerInput(total, visibles, gesto), prefijo,
            elegido = indiceFoco) {
            for (i in 0 until dibujadas) {
                val absoluto = lista.primero + i
                // Callbacks read lista.primero when invoked, not the composed absoluto, because a
                // key press can move the window before the next composition.
                Enfocable(
                    "$prefijo $i", Modifier.fillMaxWidth().height(altoFila.dp), 10.dp,
                    alPulsar = onPulsar?.let { p -> { p(lista.primero + i) } },
                    alMenu = onMenu?.let { p -> { p(lista.primero + i) } },
                    alEnfocar = { onFoco(lista.primero + i) },
                    alTecla = tecla@{ dir ->
                        val kIdx = lista.primero + i
                        // The caller's keys take priority; only unhandled ARRIBA and ABAJO scroll
                        // the window.
                        if (onTecla?.invoke(kIdx, dir) == true) return@tecla true
                        when (dir) {
                            // Up on the top row shifts the window by one and consumes the key, so
                            // focus stays on row 0, which now shows the previous item.
                            Dir.ARRIBA -> { if (i == 0 && lista.primero > 0) { lista.primero -= 1; onScroll(lista.primero); true } else false }
                            // After the shift, lista.primero + i is the new absolute index of the
                            // last drawn row.
                            Dir.ABAJO -> { if (i == dibujadas - 1 && lista.primero + visibles < total) { lista.primero += 1; onScroll(lista.primero + i); true } else false }
                            else -> false
                        }
                    },
                    sinMarco = true,
                ) { enfocado -> fila(absoluto, enfocado) }
            }
        }
        // Barra de posición a la derecha, solo si no caben todas las filas.
        if (total > visibles) {
            val altoCaja = maxHeight
            // The thumb is proportional to the visible share and at least 24dp: at 400dp high, 10
            // of 100 rows gives 40dp; 10 of 1000 gives 24dp.
            val altoTira = maxOf(24.dp, altoCaja * visibles / total)
            // Maps primero 0..maxPrimero onto 0..(altoCaja - altoTira): with 400dp, a 40dp thumb,
            // maxPrimero 90 and primero 45, y is 180dp.
            val y = (altoCaja - altoTira) * lista.primero / max(1, maxPrimero)
            Box(Modifier.align(Alignment.TopEnd).fillMaxHeight().width(3.dp)
                .background(Piel.alfa(Piel.TEXTO, 20), RoundedCornerShape(2.dp)))
            Box(Modifier.align(Alignment.TopEnd).offset(y = y).width(3.dp).height(altoTira)
                .background(Piel.alfa(Piel.ROSA, 170), RoundedCornerShape(2.dp)))
        }
    }
}

/** Mueve la ventana saturando en sus topes; false si no se movió. */
internal fun moverVentana(ventana: VentanaLista, maxPrimero: Int, delta: Int): Boolean {
    val nuevo = (ventana.primero + delta).coerceIn(0, maxPrimero)
    if (nuevo == ventana.primero) return false
    ventana.primero = nuevo
    return true
}

/**
 * Desplaza [ventana] para que [seleccionado] quede a la vista, centrado si estaba fuera.
 */
fun mostrar(ventana: VentanaLista, seleccionado: Int, visibles: Int, total: Int) {
    if (seleccionado in ventana.primero until ventana.primero + visibles) return
    // Centres the selection, then clamps: with visibles 10, seleccionado 50 gives primero 45; near
    // the end it stops at total - visibles.
    ventana.primero = (seleccionado - visibles / 2).coerceIn(0, max(0, total - visibles))
}
