package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.filaArriba
import com.zaldetec.nativa.ui.soloALaVista
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fila horizontal de carteles con su cargador.
 *
 * Con [ocultarVistas] se esconden las películas ya vistas. Con el control
 * parental activo solo cuentan las obras que [Parental.permitida] deja pasar.
 */
@Composable
fun FilaDeCarteles(
    app: App, clave: String, titulo: String, onVerMas: () -> Unit,
    conTitulo: Boolean = true, alFiltrar: (() -> Unit)? = null, onElegir: ((Obra) -> Unit)? = null,
    ocultarVistas: Boolean = false, soloNuevas: Boolean = false, indice: Int = 0,
) {
    val medidas = LocalMedidas.current

    // Si hay un hueco de cabecera, se le pasa el tamaño de esta fila.
    val huecoCabecera = LocalHuecoCabecera.current

    // La fila se vuelve a tomar cuando cambia el catálogo o su huella.
    val huella = Catalogos.huellaDe(clave)
    val obj = remember(clave, Catalogos.cambiados, huella) { filaDe(clave) }
    // Datos de progreso reactivos: la fila se actualiza al volver de ver algo.
    val version = Progreso.version
    // Recomputed only when Progreso.version or ocultarVistas changes; an empty set means nothing
    // is hidden.
    val vistos: Set<String> =
        remember(version, ocultarVistas) { if (ocultarVistas) Progreso.peliculasVistas() else emptySet() }
    val obras = if (vistos.isEmpty()) obj.obras else obj.obras.filter { it.clave !in vistos }

    val parentalActivo = Parental.reglas() != null
    val controlActivo = parentalActivo || vistos.isNotEmpty()
    // Obras que se pueden mostrar: con el parental activo, solo las permitidas.
    val mostrables = if (parentalActivo) obras.filter { Parental.permitida(it) } else obras
    // Example: 10 loaded, 3 watched and hidden, 2 of the rest blocked: obras has 7, mostrables 5,
    // mioCantidad 5.
    val mioCantidad = if (controlActivo) mostrables.size else obras.size
    val scope = rememberCoroutineScope()
    // Wrapped so traer, which can run past this composition pass, reads the latest vistos rather
    // than the set captured when the effect started.
    val vistosAhora = rememberUpdatedState(vistos)
    // Reruns when clave, indice or huella change. Polling obj.buscando every 60 ms stops this
    // effect from starting a load while another load of the same row is in progress.
    LaunchedEffect(clave, indice, huella) {
        // Espera a que termine otra carga en curso de la misma fila.
        while (obj.buscando) delay(60)
        // obj.version keeps the index the row was last loaded for. A different indice clears the
        // source and end flag. It then refetches as many works as the row held, which is the
        // filtered count when a control is active. With zero it only empties the list.
        if (obj.version != indice) {
            val mi = if (controlActivo) mioCantidad else obj.obras.size
            // Índice nuevo: vuelve a empezar
            obj.version = indice; obj.fuente = null; obj.acabada = false
            if (mi == 0 || obj.buscando) { obj.obras.clear() }
            else { obj.buscando = true; try { withContext(NonCancellable) { traer(obj, onVerMas, vistosAhora, mi) } } finally { obj.buscando = false } }
        }
        // AUTO-REINTENTO: una fila que terminó vacía tras un fallo se vuelve a
        // probar sola pasados dos minutos (tope: tres reintentos).
        if (obj.obras.isEmpty() && obj.acabada && obj.falloEn > 0L && obj.reintentos < 3 &&
            SystemClock.elapsedRealtime() - obj.falloEn >= 120_000L
        ) { obj.reintentos++; obj.falloEn = 0L; obj.fuente = null; obj.acabada = false }
        // Only an empty, unfinished row fetches here, asking for filaPrimeros() works; this also
        // covers a row just reset by the retry above.
        if (obj.obras.isEmpty() && !obj.acabada) traer(obj, onVerMas, vistosAhora, filaPrimeros())
    }

    // Fila vacía y ya terminada: no se muestra.
    if (obras.isEmpty() && obj.acabada) return
    // Con el filtro activo no queda ninguna obra que mostrar y no hay carga en curso.
    if (controlActivo && mioCantidad == 0 && obj.obras.isNotEmpty() && !obj.buscando) return

    // The size goes to the header slot only when one is provided.
    val modLista = soloALaVista(
        (if (huecoCabecera == null) Modifier else Modifier.onSizeChanged { huecoCabecera.medir(it) })
            .alAsomar()
            .then(filaArriba()),
    )

    val mioOnOclick = onElegir
    val mioVistos = vistosAhora
    val mioApp = app

    Column(
        modifier = modLista.then(Modifier.padding(vertical = 10.dp)),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = medidas.margen),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
            // Todavía no hay obras que mostrar: indicador de carga junto al título.
            if (mioCantidad == 0) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), color = Piel.ROSA, strokeWidth = 2.dp,
                    trackColor = Color.Transparent, strokeCap = StrokeCap.Butt,
                )
            }
        }
        Box(
            modifier = correDeLado(Modifier.fillMaxWidth(1f), "fila $titulo"),
            contentAlignment = Alignment.TopStart,
        ) {
        NavFila(
            Modifier.padding(horizontal = medidas.margen * 2),
            titulo, false, null, false, medidas.sepCartel, Alignment.Top, false,
        ) {
            contenidoFila(
                obras, conTitulo, mioCantidad, obj, mioCantidad, scope, onVerMas,
                mioVistos, alFiltrar, titulo, clave, mioOnOclick, soloNuevas, mioApp,
            )
        }
        }
    }
}
