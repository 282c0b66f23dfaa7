package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.AlinearFilas
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.DentroDeFilas
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.FinDeFilas
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import com.zaldetec.nativa.ui.rememberFilasArriba
import com.zaldetec.nativa.ui.vistaDeFilas

private val LocalHuecoCabecera = compositionLocalOf<HuecoCabecera?> { null }

/** Filas de una sección dentro de la columna: ocupan el resto del alto y avisan de dónde quedan. */
@Composable
private fun ColumnScope.ContenidoDeSeccion(
    cabecera: HuecoCabecera,
    losArriba: FilasArriba,
    seccion: String,
    m: Medidas,
    app: App,
    grupo: String,
    catalogos: List<Catalogo>,
    snav: Cabecera,
) {
    // Takes all height left in the column and reports its placement to the header slot.
    val vista = Modifier
        .weight(1f)
        .onGloballyPositioned { cabecera.filasEn(it) }
        .fillMaxWidth()
        .then(vistaDeFilas(losArriba))
        .rebote()
        .correVertical("sección")
        .hueco()
    Box(vista) {
        losArriba.DentroDeFilas { ContenidoCarteles(seccion, m, app, grupo, catalogos, losArriba, snav) }
    }
}

@Composable
private fun ContenidoCarteles(
    seccion: String,
    m: Medidas,
    app: App,
    grupo: String,
    catalogos: List<Catalogo>,
    losArriba: FilasArriba,
    snav: Cabecera,
) {
    CartelesQueCaben { ContenidoNav(seccion, m, app, grupo, catalogos, losArriba, snav) }
}

@Composable
private fun ContenidoNav(
    seccion: String,
    m: Medidas,
    app: App,
    grupo: String,
    catalogos: List<Catalogo>,
    losArriba: FilasArriba,
    snav: Cabecera,
) {
    NavColumna(tag = "filas de $seccion", espacio = 6.dp) {
        ContenidoFilas(m, app, grupo, catalogos, losArriba, snav, this)
    }
}

@Composable
private fun ContenidoFilas(
    m: Medidas,
    app: App,
    seccion: String,
    catalogos: List<Catalogo>,
    losArriba: FilasArriba,
    snav: Cabecera,
    columna: ColumnScope,
) {
    if (m.movil) BarraDelTitulo(app, seccion)
    // With no catalogues the hint is shown, but the row list is still composed with an empty list.
    if (catalogos.isEmpty()) {
        Box(Modifier.padding(start = m.margen, top = 12.dp, end = m.margen), Alignment.TopStart) {
            Texto("No hay nada que enseñar aquí: elige los catálogos de esta sección en Ajustes → Contenido → Catálogos.", 14f, Piel.TENUE)
        }
    }
    // Choosing a collection or a work only writes it into snav; navigation follows from that
    // state.
    FilasDeCatalogos(
        app = app,
        catalogos = catalogos.map { it to it.nombre },
        autoriza = false,
        irAColeccion = { id, nombre -> snav.coleccion = id to nombre },
        irAObra = { obra -> snav.obra = obra },
    )
    losArriba.FinDeFilas()
}

/** Contenido de una sección abierta: sus carteles. */
@Composable
fun PantallaRejilla(app: App, catalogo: Catalogo, seccion: String, enPortada: Boolean, porInicio: Catalogo? = null) {
    val m = LocalMedidas.current
    val huella = Catalogos.huella(catalogo)
    // A new state object is made whenever the id, Catalogos.cambiados or huella changes; it then
    // starts with no works, so the effect below loads it.
    val estado = remember(catalogo.id, Catalogos.cambiados, huella) { estadoDe(catalogo.id) }
    // Keyed only on the id, so navigation state survives huella and version changes of the same
    // catalogue.
    val snav = remember(catalogo.id) { Cabecera() }
    val alcance = rememberCoroutineScope()
    val unica = filaUnica()
    val version = versionDeCatalogo(catalogo)
    LaunchedEffect(catalogo.id, version, huella) {
        // Skip the reload when works are already loaded for this same version, so a restart caused
        // only by a changed huella keeps the current rows.
        if (estado.obras != null && estado.version == version) return@LaunchedEffect   // sin nada nuevo, se queda como está
        estado.cargar(catalogo, version, unica, enPortada, app)
        // Cleared only after a load, never on the early-return path.
        snav.volver = false
    }
    SeguirAlCartel(snav)
    // Remembered on m, so a change in Medidas gives a new HuecoCabecera.
    CompositionLocalProvider(LocalHuecoCabecera provides remember(m) { HuecoCabecera() }) {
        NavColumna(Modifier.fillMaxSize(), tag = catalogo.tipo) {
            // On wide layouts the header and title sit above the scrolling rows; on mobile the
            // title scrolls with them instead, so it is never drawn twice.
            if (!m.movil) {
                CabeceraCatalogo(app, snav, seccion)
                BarraDelTitulo(app, seccion)
            }
            val losArriba = rememberFilasArriba()
            CartelesQueCaben {
                if (unica) FilaUnica(app, estado, snav, catalogo) { estado.cargarMas(catalogo) }
                else losArriba.AlinearFilas {
                    // The top offset is zero on mobile because no header is drawn above the rows
                    // there.
                    BarridoSeccion(
                        x = { 0 },
                        estado = estado,
                        app = app,
                        d = catalogo.id,
                        forzarFoco = true,
                        antesEntrar = { it.soltarDestino(); snav.recuerdo = it },
                        alEntrar = { cartel, fila -> lanzarRecomendado(fila, cartel, snav, porInicio, catalogo.id, scope = alcance) },
                        alArriba = null,
                        sobrarriba = if (m.movil) 0.dp else STRIP,
                        inicioVisible = true,
                    )
                }
            }
        }
    }
}
