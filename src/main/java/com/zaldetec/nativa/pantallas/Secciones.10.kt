package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import com.zaldetec.nativa.ui.vistaDeFilas
import com.zaldetec.nativa.ui.DentroDeFilas
import com.zaldetec.nativa.ui.FinDeFilas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun pantallaRejillaContenido(
    colScope: ColumnScope,
    huecoCabecera: HuecoCabecera,
    arriba: FilasArriba,
    medidas: Medidas,
    catalogo: Catalogo?,
    seccion: EstadoSeccion,
    catalogoFiltro: Catalogo,
    app: App,
    titulo: String,
    cabecera: Cabecera,
    scopeRejilla: kotlinx.coroutines.CoroutineScope,
) {
    with(colScope) {
        Box(
            Modifier
                .weight(1f)
                .onGloballyPositioned { c -> huecoCabecera.filasEn(c) }
                .fillMaxWidth()
                .then(vistaDeFilas(arriba))
                .rebote()
                .correVertical("catálogo")
                .hueco(),
        ) {
            DentroDeFilas(arriba) {
                contenidoCabecera(
                    medidas, catalogo, seccion, catalogoFiltro, arriba, app, titulo, cabecera,
                    scopeRejilla, huecoCabecera,
                )
            }
        }
    }
}

// Barra del título (sólo en móvil), fila del catálogo, estados vacíos y la rejilla de obras.
@Composable
private fun contenidoCabecera(
    medidas: Medidas,
    catalogo: Catalogo?,
    seccion: EstadoSeccion,
    catalogoFiltro: Catalogo,
    arriba: FilasArriba,
    app: App,
    titulo: String,
    cabecera: Cabecera,
    scopeRejilla: kotlinx.coroutines.CoroutineScope,
    huecoCabecera: HuecoCabecera,
) {
    Column(
        Modifier
            .padding(start = medidas.margen, end = medidas.margen, bottom = 24.dp),
    ) {
        // La barra del título sólo se compone en móvil; va desplazada contra el margen.
        if (medidas.movil) {
            // Shifted left by the column margin so the bar starts at the outer edge rather than
            // inside the padding.
            Box(Modifier.padding(bottom = 10.dp).offset(x = -medidas.margen)) {
                BarraDelTitulo(app, titulo)
            }
        }
        catalogo?.let { cat ->
            Box(Modifier.offset(x = -medidas.margen)) {
                FilasDeCatalogos(
                    app, listOf(cat to cat.nombre), false,
                    { s, s1 -> cabecera.coleccion = Pair(s, s1) },
                    { o -> cabecera.obra = o },
                )
            }
        }
        // Estados del catálogo.
        if (seccion.obras.isEmpty() && seccion.buscando) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(aEscala(34f)), color = Piel.ROSA, strokeWidth = 3.dp,
                    trackColor = Color.Transparent, strokeCap = StrokeCap.Butt,
                )
            }
        }
        // The empty message waits until lista is non-null and nothing is loading, so it never
        // flashes before the first result.
        if (seccion.obras.isEmpty() && !seccion.buscando && seccion.lista != null) {
            Texto(
                if (catalogoFiltro.fuente == "tmdb" && catalogoFiltro.orden != "subidas")
                    "No hay nada que enseñar con estos filtros."
                else "Este catálogo sale de tus addons: llegará con ellos.",
                14f, Piel.TENUE,
            )
        }
        NavRejilla(
            clave = "rejilla",
            espacio = medidas.sepCartel,
        ) {
            for (obra in seccion.obras) {
                // Each card is keyed by its work's clave, so appended pages keep existing cards'
                // state; two works sharing a clave would collide.
                key(obra.clave) {
                    // The same mode, derived from catalogoFiltro, is provided to every card.
                    CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.modoDe(catalogoFiltro)) {
                        tarjetaObra(huecoCabecera, obra, cabecera, app)
                    }
                }
            }
            // "Ver más" appears only once some works exist and there is another page or a load in
            // progress. With an empty list, the spinner above covers the loading state.
            if (seccion.obras.isNotEmpty() && (seccion.hayMas || seccion.buscando)) {
                // Keyed by catalogue id, so switching catalogue gives the box fresh state instead
                // of reusing the previous one.
                key(catalogoFiltro.id) {
                    CajaVerMas(seccion.buscando) { cargarMasObras(seccion, scopeRejilla, catalogoFiltro) }
                }
            }
        }
        // Closes the rows opened by DentroDeFilas around this content.
        FinDeFilas(arriba)
    }
}

// Cartel de una obra de la rejilla; su alto se comunica al hueco de la cabecera.
@Composable
private fun tarjetaObra(
    huecoCabecera: HuecoCabecera,
    o: Obra, cabecera: Cabecera, app: App,
) {
    // Every card reports its height to huecoCabecera.
    Box(
        Modifier
            .onSizeChanged { sz ->
                huecoCabecera.filaMide(sz.height)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Cartel(
            obra = o,
            onClick = { seleccionarObra(cabecera, o) },
            onMas = { abrirFicha(app, o) },
        )
    }
}

private fun seleccionarObra(cabecera: Cabecera, o: Obra) { cabecera.obra = o }

// Abre la ficha de la obra.
private fun abrirFicha(app: App, o: Obra) {
    app.ir(Vista.Ficha(o.tipo, o.tmdb))
}

// Pide más obras del catálogo si no hay ya una búsqueda en curso.
private fun cargarMasObras(seccion: EstadoSeccion, scope: kotlinx.coroutines.CoroutineScope, catalogo: Catalogo) {
    // Guard against a second concurrent load: tapping "ver más" while a page is still loading does
    // nothing, so the same page is never requested twice.
    if (seccion.buscando) return
    scope.launch { cargarObras(catalogo, seccion) }
}
