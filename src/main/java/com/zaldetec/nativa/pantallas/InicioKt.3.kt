@file:JvmName("InicioKt")

package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.AlinearFilas
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.DentroDeFilas
import com.zaldetec.nativa.ui.DentroDePagina
import com.zaldetec.nativa.ui.FinDeFilas
import com.zaldetec.nativa.ui.LocalDeslizado
import com.zaldetec.nativa.ui.PaginaSinMargenAbajo
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import com.zaldetec.nativa.ui.rememberFilasArriba
import com.zaldetec.nativa.ui.ventana
import com.zaldetec.nativa.ui.vistaDeFilas
import kotlin.jvm.internal.Ref
import kotlin.Pair

// --- Inicio ---

internal const val INICIO_MAX_HUELLAS: Int = 8

// Logs the first compositions of the home screen with the time elapsed since `inicio`.
private fun contarComposiciones(contador: IntArray, inicio: Long) {
    // The count lives in an IntArray, so it keeps growing across calls and keeps counting past the
    // logging limit.
    contador[0] += 1
    // Only the first INICIO_MAX_HUELLAS (8) compositions are logged. The ninth and later are
    // counted but not written.
    if (contador[0] <= INICIO_MAX_HUELLAS)
        MedirEntrada.apuntar(
            "Inicio: composición ${contador[0]} (${
                android.os.SystemClock.uptimeMillis() - inicio
            } ms)"
        )
}

@Composable
private fun ColumnScope.pantallaInicioColumna(
    app: App,
    laListaRef: Ref.ObjectRef<List<Pair<String, String>>>,
) {
    BarraDelTitulo(app, "Inicio", conAcciones = true)
    FilasDeCatalogos(
        app,
        laListaRef.element,
        excluirVistas = true
    )
    Box(Modifier.height(40.dp))
}

@Composable
private fun pantallaInicioCabecera(
    app: App,
    cabecera: Cabecera,
    altoCab: HuecoCabecera,
    laListaRef: Ref.ObjectRef<List<Pair<String, String>>>,
) {
    NavColumna(Modifier.fillMaxSize(), "inicio") {
        CabeceraCatalogo(app, cabecera, "Inicio")
        BarraDelTitulo(app, "Inicio", conAcciones = true)
        val filas = rememberFilasArriba()
        AlinearFilas(filas) {
            Box(
                Modifier
                    .weight(1f)
                    .onGloballyPositioned { altoCab.filasEn(it) }
                    .fillMaxWidth(1f)
                    .then(vistaDeFilas(filas))
                    .rebote()
                    .correVertical("inicio filas")
            ) {
                DentroDeFilas(filas) {
                    CartelesQueCaben {
                        NavColumna(Modifier, "filas de inicio", espacio = 6.dp) {
                            // Of the three screens, only this one passes onAbrirMas and
                            // onAbrirObra. Opening a collection or a work sets cabecera.coleccion
                            // or cabecera.obra.
                            FilasDeCatalogos(
                                app,
                                laListaRef.element,
                                excluirVistas = true,
                                onAbrirMas = { id, t -> cabecera.coleccion = Pair(id, t) },
                                onAbrirObra = { o -> cabecera.obra = o }
                            )
                            // This is the last child, so it comes after every catalog row.
                            FinDeFilas(filas)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun pantallaInicioPagina(
    altoCab: HuecoCabecera,
    control: ScrollState,
    app: App,
    laListaRef: Ref.ObjectRef<List<Pair<String, String>>>,
) {
    PaginaSinMargenAbajo {
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { vistaIn ->
                    altoCab.vista = vistaIn
                    // The coordinates are stored first, then enVista gets the current scroll
                    // offset, so both are refreshed on the same layout pass.
                    altoCab.enVista(control.value)
                }
                .rebote()
                .verticalScroll(control)
                .ventana(control, true)
                .hueco(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DentroDePagina {
                NavColumna(Modifier, "inicio", espacio = 6.dp) {
                    // The cover reads the page scroll through LocalDeslizado.
                    CompositionLocalProvider(LocalDeslizado provides control) {
                        Portada(app)
                    }
                    // This is false until a header height above zero has been measured, so the
                    // first composition always passes false.
                    BarraDelTitulo(app, "Inicio", altoCab.altoCab > 0f, true)
                    CartelesQueCaben {
                        Column(
                            modifier = Modifier.onGloballyPositioned {
                                altoCab.filasEn(it)
                            },
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            FilasDeCatalogos(
                                app,
                                laListaRef.element,
                                excluirVistas = true
                            )
                        }
                    }
                    // This is a fixed 40 dp gap after the rows, the same one the column variant
                    // adds.
                    Box(Modifier.height(40.dp))
                }
            }
        }
    }
}
