package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.correDeLado
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hueco de la cabecera, al que las filas dan su posición y su alto. */
val LocalHuecoCabecera = compositionLocalOf<HuecoCabecera?> { null }

// Una sección en una sola fila que se desliza en horizontal.
@Composable
private fun FilaUnica(app: App, seccion: EstadoSeccion, cabecera: Cabecera, catalogo: Catalogo, pideMas: suspend CoroutineScope.() -> Unit) {
    val m = LocalMedidas.current
    val scope = rememberCoroutineScope()
    // Con cabecera, la fila le pasa su posición y su alto.
    val hueco = LocalHuecoCabecera.current
    // Only with a cabecera: unbounded height lets the row measure its full height from the top,
    // which is then reported with its position.
    val ineluible = if (hueco != null) Modifier.wrapContentHeight(Alignment.Top, true)
        .onGloballyPositioned { c -> hueco.filasEn(c); hueco.filaMide(c.size.height) }
    else Modifier
    // The cabecera modifiers come after the -14dp offset, so the reported position includes that
    // shift.
    Column(Modifier.fillMaxWidth().offset(y = (-14).dp).then(ineluible)) {
        // The spinner shows only before the first items arrive; after that the CajaVerMas shows
        // the search.
        if (seccion.obras.isEmpty() && seccion.buscando) { Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(34f.aEscala()), color = Piel.ROSA, strokeWidth = 3.dp) } }
        // A finished search with no items shows a message, and only when a lista is set.
        if (seccion.obras.isEmpty() && !seccion.buscando && seccion.lista != null) {
            val texto = when {
                catalogo.fuente == "tmdb" && catalogo.orden != "subidas" -> "No hay nada que enseñar con estos filtros."
                else -> "Este catálogo sale de tus addons: llegará con ellos."
            }
            Box(Modifier.padding(start = m.margen)) {
                Texto(texto, tamano = 14f, color = Piel.TENUE)
            }
        }
        Box(Modifier.fillMaxWidth().correDeLado("fila única|${catalogo.id}")) {
            NavFila(
                modifier = Modifier.padding(horizontal = m.margen * 2),
                idFoco = "rejilla",
                sep = m.sepCartel,
                verticalAlignment = Alignment.Top,
            ) {
                seccion.obras.forEach { o ->
                    key(o.clave) {
                        CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.modoDe(catalogo)) {
                            Cartel(o, onEnter = { cabecera.obra = o }, onClick = { app.ir(Vista.Ficha(o.tipo, o.tmdb)) })
                        }
                    }
                }
                // There is no "ver más" on an empty row, nor once the search is over and hayMas is
                // false.
                if (seccion.obras.isNotEmpty() && (seccion.buscando || seccion.hayMas)) {
                    key(catalogo.id) {
                        // A tap during a search is ignored, so only one pideMas runs at a time.
                        CajaVerMas(seccion.buscando) { if (!seccion.buscando) scope.launch { pideMas() } }
                    }
                }
            }
        }
    }
}
