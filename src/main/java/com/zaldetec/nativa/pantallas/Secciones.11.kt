package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.localAsoma
import com.zaldetec.nativa.ui.localMedidas

/** Trae datos de la sección para la rejilla; el resultado se descarta. */
private suspend fun pantallaRejillaTraer(catalogo: Catalogo, seccion: EstadoSeccion, i: Int) {
    traerDeSeccion(catalogo, seccion, i)
}

/**
 * Una sección del índice (Películas/Series). Los catálogos locales solo entran si
 * [conLocal] acepta su tipo.
 */
@Composable
fun PantallaSeccion(app: App, seccion: String) {
    val catalogos = Catalogos.deLaSeccion(Catalogos.leer(), seccion)
        .filter { !Catalogos.esLocal(it) || conLocal(it.tipo) }
    // Any seccion other than "pelicula" gets the "Series" title.
    val titulo = if (seccion == "pelicula") "Películas" else "Series"
    // campos holds the local catalogs and sueltos the rest. Both lists keep their original order.
    val (campos, sueltos) = catalogos.partition { Catalogos.esLocal(it) }

    // Sin conexión y sin catálogos que mostrar: aviso en vez de una pantalla vacía.
    if (Red.sinConexion && catalogos.isEmpty()) { SinConexionVacia(); return }

    // Un único catálogo no local y no especial: su rejilla, con el primer local (si lo hay) aparte.
    val unico = sueltos.singleOrNull()
    // This check runs before the single-local check. With filaUnica() and local catalogs present,
    // it falls through to the row layout.
    if (unico != null && unico.especial == null &&
        (campos.isEmpty() || !filaUnica())
    ) {
        PantallaRejilla(app, unico, titulo, false, campos.firstOrNull()); return
    }
    // Un solo catálogo y es local: su rejilla dentro de la sección
    if (catalogos.size == 1 && Catalogos.esLocal(catalogos[0])) {
        PantallaRejilla(app, catalogos[0], titulo, false); return
    }
    PantallaFilasDeSeccion(app, seccion, catalogos, titulo)
}

/**
 * "Ver todo" → rejilla paginable de UN catálogo. Si el catálogo no existe, vuelve atrás
 * en vez de dejar la pantalla vacía.
 */
@Composable
fun PantallaVerTodo(app: App, catalogoId: String) {
    val cat = Catalogos.leer().deId(catalogoId)
    // Keyed on catalogoId, so atras() fires once per missing id rather than on every
    // recomposition.
    if (cat == null) { LaunchedEffect(catalogoId) { app.atras() }; return }
    PantallaRejilla(app, cat, cat.nombre, true)
}

/**
 * Con [filaUnica] pinta el contenido en una fila a todo el ancho; si no, en una rejilla.
 */
@Composable
fun RejillaOFila(
    titulo: String,
    paginable: Boolean = false,
    clave: String? = titulo,
    contenido: @Composable () -> Unit,
) {
    val medidas = localMedidas.current
    val margen = 8.dp
    if (filaUnica()) {
        Box(
            Modifier
                .fillMaxWidth()
                // Con ancho acotado, mide el hijo con el margen extra a ambos lados y lo
                // desplaza a la izquierda para que la fila ocupe también los márgenes.
                .layout { measurable, constraints ->
                    val px = margen.roundToPx()
                    // Unbounded width cannot be widened, so the child is measured and placed
                    // unchanged.
                    if (!constraints.hasBoundedWidth) {
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    } else {
                        val extra = px * 2
                        val placeable = measurable.measure(
                            constraints.copy(
                                minWidth = constraints.minWidth + extra,
                                maxWidth = constraints.maxWidth + extra,
                            )
                        )
                        // With margen 8.dp at density 2, px is 16 and extra is 32. A 400 px max
                        // width measures the child at up to 432 px but reports 400, and placing it
                        // at -16 makes it span -16..416.
                        layout(placeable.width - extra, placeable.height) { placeable.place(-px, 0) }
                    }
                }
                .correDeLado("fila $clave")
        ) {
            // The inner padding keeps the first and last items on the original edge, while
            // scrolled content still reaches the widened margins.
            NavFila(
                Modifier.padding(horizontal = margen),
                titulo,
                paginable,
                espacio = medidas.sepCartel,
                alineacion = Alignment.Top,
            ) { contenido() }
        }
    } else {
        // localAsoma is only provided as true in the grid branch, not in the row.
        CompositionLocalProvider(localAsoma provides true) {
            NavRejilla(
                titulo = titulo,
                espacio = medidas.sepCartel,
                paginable = paginable,
            ) { contenido() }
        }
    }
}
