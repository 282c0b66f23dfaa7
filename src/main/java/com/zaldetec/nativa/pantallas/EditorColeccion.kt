/*
 * Draws an overlay dialog that edits the collection held in EdCol, with tabs for general settings,
 * TMDB search rules and hand-added titles, and a preview count below them. Every edit changes the
 * same ColeccionConf object in place and then calls cambio(). That increment of EdCol.v both
 * recomposes the dialog and restarts the delayed preview query. Saving closes the overlay and
 * passes that same object to alGuardar. The TMDB helpers at the end turn search results into tags
 * or saga entries.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Etiqueta
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Las pestañas del editor: clave y nombre.
private val PESTANAS_COL = listOf("general" to "General", "reglas" to "Reglas", "mano" to "A mano")
/**
 * Pairs of stored key and shown label. The Selector shows the labels, and a chosen index is mapped
 * back to the key that goes into col.tipo.
 */
private val TIPOS_COL = listOf("ambas" to "Películas y series", "pelicula" to "Películas", "serie" to "Series")

/** Abre encima el editor de la colección que tiene [EdCol]; al guardar da la colección editada. */
fun abrirEditorColeccion(app: App, alGuardar: (ColeccionConf) -> Unit) {
    app.encima("col: nombre", alCerrar = { EdCol.cerrar() }) {
        // With no collection in EdCol, the overlay draws nothing.
        val col = EdCol.col ?: return@encima
        // Se lee v para recomponer con cada cambio de la copia.
        EdCol.v
        val medidas = LocalMedidas.current
        // La vista previa: cuántas da y las primeras, tras una pausa sin cambios.
        LaunchedEffect(EdCol.v) {
            // The effect is keyed on EdCol.v, so each edit cancels the pending run. Only an edit
            // followed by 600 ms of quiet reaches the source; typing five letters within a second
            // queries once.
            delay(600)
            try {
                val fuente = Catalogos.fuenteDeColeccion(col)
                EdCol.muestra = fuente.mas(10)
                EdCol.total = fuente.total
            } catch (e: Exception) {
                // On any failure the total becomes null, so the note falls back to "Contando…".
                // The sample keeps its earlier titles.
                EdCol.total = null
            }
        }
        Dialogo(if (EdCol.nueva) "Nueva colección" else "Editar colección", 720f) {
            // Height is capped at the screen height minus 160, but never below 300. For example, a
            // height of 700 gives 540 and a height of 400 gives 300.
            Box(Modifier.heightIn(max = maxOf(300f, medidas.alto - 160f).dp).verticalScroll(rememberScrollState())) {
                NavColumna(nombre = "editor de colección", espacio = 12.dp) {
                    Linea {
                        // A chip is selected when EdCol.pestana equals its key, and tapping it
                        // stores that key.
                        for ((clave, nombre) in PESTANAS_COL) Chip(nombre, EdCol.pestana == clave, { EdCol.pestana = clave }, etiqueta = "col: $clave")
                    }
                    // Any key other than "general" or "reglas" shows the hand-added tab.
                    when (EdCol.pestana) {
                        "general" -> GeneralColeccion(col)
                        "reglas" -> ReglasColeccion(col)
                        else -> AManoColeccion(col)
                    }
                    // A total of 1 gives "1 título", other numbers go through conMiles, and null
                    // shows "Contando…".
                    Nota(
                        EdCol.total?.let { if (it == 1) "1 título" else "${conMiles(it)} títulos" } ?: "Contando…",
                        12f, Piel.TENUE,
                    )
                    if (EdCol.muestra.isNotEmpty()) Nota(EdCol.muestra.joinToString(" · ") { it.titulo }, 12f, Piel.TENUE)
                    Linea {
                        Boton("Guardar", {
                            // The overlay is closed before the callback gets the edited object.
                            app.cerrarEncima()
                            alGuardar(col)
                        }, Icons.Rounded.Check, Estilo.ROSA, "col: guardar")
                        // Cancelling only closes the overlay. Changes already written into col are
                        // not passed to alGuardar.
                        Boton("Cancelar", { app.cerrarEncima() }, Icons.Rounded.Close, Estilo.TENUE, "col: cancelar")
                    }
                }
            }
        }
    }
}

/** Marca la copia en edición como cambiada, para que se repinte y se cuente otra vez. */
private fun cambio() { EdCol.v++ }

@Composable
private fun GeneralColeccion(col: ColeccionConf) {
    Linea { Campo("Nombre", col.nombre, { col.nombre = it; cambio() }, 420f, "Nombre de la colección", true) }
    Linea {
        // indexOfFirst gives -1 when col.tipo matches none of the keys.
        Selector("Qué da", TIPOS_COL.map { it.second }, TIPOS_COL.indexOfFirst { it.first == col.tipo }, { col.tipo = TIPOS_COL[it].first; cambio() })
        Selector("Orden", Catalogos.ORDENES_CAT.map { it.second }, Catalogos.ORDENES_CAT.indexOfFirst { it.first == col.orden }, {
            col.orden = Catalogos.ORDENES_CAT[it].first; cambio()
        })
        Casilla("Ascendente", col.asc, { col.asc = it; cambio() })
    }
    Linea {
        // These two chips switch col.que, which ReglasColeccion reads to decide whether rules
        // apply.
        Chip("Por reglas", col.que == "reglas", { col.que = "reglas"; cambio() }, etiqueta = "col: por reglas")
        Chip("A mano", col.que == "mano", { col.que = "mano"; cambio() }, etiqueta = "col: a mano")
    }
    Casilla("Ocultar lo ya visto", col.ocultarVistos, { col.ocultarVistos = it; cambio() })
    Casilla("Mostrar el progreso", col.progreso, { col.progreso = it; cambio() })
}

@Composable
private fun ReglasColeccion(col: ColeccionConf) {
    // In hand-added mode the tab returns here, before any of the remembered states below are
    // created.
    if (col.que == "mano") { Nota("Esta colección es a mano: sus reglas no cuentan."); return }
    // Search results survive recomposition. The theme and company lists are typed List<Any>, and
    // BuscadorDeReglas keeps only the Etiqueta entries.
    val personas = remember { mutableStateOf<List<Etiqueta>>(emptyList()) }
    val temas = remember { mutableStateOf<List<Any>>(emptyList()) }
    val productoras = remember { mutableStateOf<List<Any>>(emptyList()) }
    // The setters here do not call cambio(); BuscadorDeReglas calls it after each poner.
    BuscadorDeReglas("Personas", col.personas, personas, { col.personas = it }) { q -> buscarPersonasRegla(q, personas) }
    BuscadorDeReglas("Temas", col.temas, temas, { col.temas = it }) { q -> buscarTemasRegla(q, temas) }
    BuscadorDeReglas("Productoras", col.productoras, productoras, { col.productoras = it }) { q -> buscarProductorasRegla(q, productoras) }
}

/** Las etiquetas puestas de una regla (quitar al pulsar) y un campo para buscar y añadir más. */
@Composable
private fun BuscadorDeReglas(
    titulo: String, puestas: List<Etiqueta>, halladas: MutableState<out List<Any>>,
    poner: (List<Etiqueta>) -> Unit, buscar: suspend (String) -> Unit,
) {
    val alcance = rememberCoroutineScope()
    val texto = remember { mutableStateOf("") }
    // Holds the pending delayed search so the next keystroke can cancel it.
    val trabajo = remember { mutableStateOf<Job?>(null) }
    Texto(titulo, 14f)
    Linea {
        Campo("Buscar $titulo", texto.value, { t ->
            texto.value = t
            // Una búsqueda nueva sustituye a la que siga en marcha.
            trabajo.value?.cancel()
            // The search waits 400 ms and runs only if the trimmed text has at least two
            // characters. "a " triggers nothing; " ab" searches "ab".
            trabajo.value = alcance.launch { delay(400); if (t.trim().length >= 2) buscar(t.trim()) }
        }, 320f, titulo, true)
        // Tapping a tag that is set removes it with list minus and marks the copy as changed.
        for (e in puestas) Chip(e.nombre, true, { poner(puestas - e); cambio() }, etiqueta = "quitar ${e.nombre}")
    }
    // Tags that are already set are left out of the offered results.
    val nuevas = halladas.value.filterIsInstance<Etiqueta>().filter { it !in puestas }
    if (nuevas.isNotEmpty()) Linea {
        for (e in nuevas) Chip(e.nombre, false, { poner(puestas + e); cambio() }, etiqueta = "añadir ${e.nombre}")
    }
}

@Composable
private fun AManoColeccion(col: ColeccionConf) {
    // Keyed on the list size, so titles are loaded again whenever an entry is added or removed.
    LaunchedEffect(col.manual.size) { cargarTitulos(col) }
    if (col.manual.isEmpty()) Nota("Aún no tiene ninguna. Se añaden desde la ficha de cada película o serie.")
    Linea {
        // Removing a key drops it from manual and appends it to quitados.
        for (k in col.manual) Chip(tituloDe(k), true, { col.manual = col.manual - k; col.quitados = col.quitados + k; cambio() }, etiqueta = "quitar $k")
    }
}

/** El título ya traído de la entrada [clave] del editor, o «…» si aún no está. */
internal fun tituloDe(clave: String): String = EdCol.titulos[clave] ?: "…"

/** Busca en TMDB ([ruta]: search/company, search/keyword) y da las etiquetas (id y nombre). */
internal suspend fun buscarEn(ruta: String, q: String): List<Etiqueta> {
    // A null reply or a missing "results" array gives an empty list.
    val res = Tmdb.pedir(ruta, "query" to q)?.optJSONArray("results") ?: return emptyList()
    // Entries that are not objects are skipped, and only the first ten are kept. A missing id
    // becomes 0 and a missing name becomes an empty string.
    return (0 until res.length()).mapNotNull { res.optJSONObject(it) }
        .map { Etiqueta(it.optLong("id"), it.optString("name")) }.take(10)
}

/** Una saga hallada en TMDB. */
class PeliculaCat(val id: Int, val nombre: String)

/** Busca las sagas de TMDB que se llaman como [q] y apunta qué se buscó. */
internal suspend fun buscarSagaBuscar(q: MutableState<String>, buscado: MutableState<String>, resultados: MutableState<List<PeliculaCat>?>) {
    val texto = q.value.trim()
    /**
     * The trimmed query is recorded even when it is too short to search.
     */
    buscado.value = texto
    /**
     * Null, as opposed to an empty list, means no search was made.
     */
    if (texto.length < 2) { resultados.value = null; return }
    val res = Tmdb.pedir("search/collection", "query" to texto)?.optJSONArray("results")
    /**
     * When the request yields no array, the range is empty, so the !! is never reached and the
     * result is an empty list.
     */
    resultados.value = (0 until (res?.length() ?: 0)).mapNotNull { res!!.optJSONObject(it) }
        .map { PeliculaCat(it.optInt("id"), it.optString("name")) }
}
