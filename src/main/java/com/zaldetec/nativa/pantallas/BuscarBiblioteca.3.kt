package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Vista

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// === la tira ===

/** Tira de carteles de un [Hallado]: muestra los primeros `cuantos` y pide más con «ver más». */
@Composable
private fun TiraDeCarteles(app: App, hallado: Hallado, tira: Tira, ruta: String) {
    val visibles = tira.listas.take(tira.cuantos)
    Bloque(ruta, hallado.cuenta(tira)) {
        RejillaOFila(
            ruta = ruta,
            porRuta = true,
            clave = "${System.identityHashCode(hallado)}|$ruta",
            fila = {
                visibles.forEach { obra ->
                    key(obra.clave) {
                        Cartel(obra, onRef = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) })
                    }
                }
                if (hallado.quedan(tira) || tira.llenando) {
                    CajaVerMas(
                        cargando = tira.llenando,
                        onMas = {
                            if (!tira.llenando && hallado.quedan(tira)) {
                                // Asks for 15 beyond what is on screen now, not beyond the old
                                // count. For example, 30 shown gives 45. It is set before
                                // `llenando` so the fill already knows the target.
                                tira.cuantos = visibles.size + 15 // pide la consulta siguiente y marca
                                // Marked before launching, so a second tap fails the guard above
                                // and cannot start a duplicate fill.
                                tira.llenando = true
                                app.nav.alcance.launch { hallado.llenar(tira, true) }
                            }
                        },
                    )
                }
            },
        )
    }
}

@Composable
private fun TiraDeTemporada(app: App, temporada: Temporada, ruta: String) {
    Bloque(ruta, temporada.cuenta) {
        val visibles = temporada.listas.take(temporada.cuantos)
        RejillaOFila(
            ruta = ruta,
            porRuta = true,
            clave = "temp|$ruta",
            fila = {
                visibles.forEach { obra ->
                    key(obra.clave) {
                        Cartel(obra, onRef = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) })
                    }
                }
                if (temporada.quedan || temporada.llenando) {
                    CajaVerMas(
                        cargando = temporada.llenando,
                        onMas = {
                            if (!temporada.llenando && temporada.quedan) {
                                temporada.cuantos = visibles.size + 15 // pide la página siguiente y marca
                                temporada.llenando = true
                                app.nav.alcance.launch { temporada.llenar() }
                            }
                        },
                    )
                }
            },
        )
    }
}

// === la búsqueda de cada add-on ===
/**
 * Pregunta a cada fuente por `texto`. Primero deja una fila «buscando» por fuente y luego cada
 * fuente rellena la suya según contesta; si no contesta en 15 s su fila queda en «fallo».
 * Solo se escribe la fila si `pedido` sigue siendo la búsqueda en curso.
 */
private fun CoroutineScope.buscarEnAddons(texto: String, pedido: Int, fuentes: List<Proveedores.Fuente>) {
    // Every source gets a row before any answer arrives, so the rows show up together.
    fuentes.forEach { f ->
        Busqueda.filas["$pedido|${f.clave}"] = FilaDeAddon(
            pedido, f.clave, f.nombre, f.cat?.let { Proveedores.tipoDe(it.tipoStremio) }, emptyList(), "buscando"
        )
    }
    fuentes.forEach { f ->
        launch {
            val cat = f.cat ?: return@launch // sin definición no hay a quién preguntar
            // A null here means the 15 s ran out.
            val encontrados = withTimeoutOrNull(15_000) { metas(cat, texto) }
            val tipo = Proveedores.tipoDe(cat.tipoStremio)
            if (encontrados == null) {
                Log.w("PlayerStream", "Buscar: ${f.nombre} no ha contestado")
                if (pedido == Busqueda.pedido) Busqueda.filas["$pedido|${f.clave}"] =
                    FilaDeAddon(pedido, f.clave, f.nombre, tipo, emptyList(), "fallo")
                return@launch
            }
            val solo = tipo?.takeIf { it != "anime" } // "anime" no se pasa como tipo
            val locales = mutableListOf<Obra?>()
            // At most 40 results, resolved ten at a time. Each batch finishes before the next one
            // starts, so 40 results make four rounds. The original order is kept.
            encontrados.take(40).chunked(10).forEach { tanda -> // se resuelven de diez en diez
                locales += coroutineScope { tanda.map { m -> async { obraDeMeta(m, solo) } }.awaitAll() }
            }
            val sinRepes = locales.filterNotNull().distinctBy { it.clave }
            // Must run before `permitida`, which judges the entries it has prepared.
            Parental.asegurar(sinRepes)                                  // y se quitan los prohibidos
            val ahoraSi = sinRepes.filter { Parental.permitida(it) }
            // Checked only after the slow work, because a newer search may have started in the
            // meantime.
            if (pedido != Busqueda.pedido) return@launch                 // el usuario ya busca otra cosa
            Log.i("PlayerStream", "Buscar: ${f.nombre}: ${ahoraSi.size} de ${encontrados.size}")
            Busqueda.filas["$pedido|${f.clave}"] = FilaDeAddon(pedido, f.clave, f.nombre, tipo, ahoraSi)
        }
    }
}
