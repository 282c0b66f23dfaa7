/*
 * Builds the collection screen for a collection holding both films and series, plus the buttons,
 * dialogs and option that add works to collections, remove them or choose the Home image. Each
 * DeUnTipo loads its first four works in its own effect. Once both are loaded, the screen either
 * jumps straight into the only type with content or shows a 2×2 poster mosaic per type. Changes go
 * through Catalogos.alternarEnColeccion, quitarDeColeccion and ponerPortada and are reported with
 * app.avisar. DesdeColeccion carries shared state telling BotonesColeccion which collection the
 * user came from. Focus moves to the first mosaic only after loading and two frames.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.CompartirRed
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.withFrameNanos

@Composable
fun BarraProgreso(vistos: Int, total: Int) {
    // Draws nothing when total is zero or negative, which also keeps the width division below from
    // dividing by zero.
    if (total <= 0) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Texto("Has visto $vistos de $total", 13f, Piel.TENUE)
        Box(Modifier.width(260.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Piel.BORDE)) {
            // vistos is capped at total so the fill never passes the 260dp track: 5 of 10 gives
            // 130dp, and 12 of 10 gives the full 260dp.
            Box(
                Modifier.width((260f * (if (vistos > total) total else vistos) / total).dp)
                    .height(6.dp).background(Piel.ROSA)
            )
        }
    }
}

@Composable
fun BotonesColeccion(app: App, clave: String, titulo: String, estilo: Estilo) {
    // The value is discarded; only the read of Catalogos.version matters here.
    @Suppress("UNUSED_VARIABLE") val v = Catalogos.version
    val fav = Catalogos.favoritas()
    // The Favoritas toggle appears only when Catalogos.favoritas() returns a collection.
    if (fav != null) {
        // Membership is checked against the manually added keys only.
        val enFavs = clave in fav.manual
        Boton(
            if (enFavs) "Quitar de Favoritas" else "Añadir a Favoritas",
            alPulsar = {
                val ahora = Catalogos.alternarEnColeccion(fav.id, clave)
                app.avisar((if (ahora) "Añadido a Favoritas: " else "Quitado de Favoritas: ") + titulo)
            },
            icono = if (enFavs) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            estilo = estilo,
            etiqueta = "Favoritas",
        )
    }
    Boton(
        "Añadir a colección…",
        alPulsar = { menuColecciones(app, clave, titulo) },
        icono = Icons.Rounded.PlaylistAdd,
        estilo = estilo,
        etiqueta = "Añadir a colección",
    )
    // Si se entró desde una colección editable (que no sea Favoritas), se ofrece quitar el título de ahí mismo.
    val desde = DesdeColeccion.id.takeIf { DesdeColeccion.clave == clave }?.let(::coleccionDeClave)
        ?.takeIf { it.editable }
    // Favoritas is excluded because the first button already toggles it. Setting DesdeColeccion.id
    // to null after removing hides this button on the next composition.
    if (desde != null && !desde.fav) {
        Boton(
            "Quitar de esta colección",
            alPulsar = {
                Catalogos.quitarDeColeccion(desde.id, clave)
                DesdeColeccion.id = null
                app.avisar("Quitado de ${desde.nombre}: $titulo")
            },
            icono = Icons.Rounded.RemoveCircleOutline,
            estilo = estilo,
            etiqueta = "Quitar de esta colección",
        )
    }
}

/** Celda del mosaico: cartel de la obra o, si no tiene, el de TVDB. */
@Composable
private fun CeldaMosaico(obra: Obra) {
    val img = imagenesTvdb(obra.clave, obra.titulo, obra.cartel == null)
    // Prefers the work's own poster, then the small TVDB poster, then the full TVDB one. With
    // none, the cell shows only the mosaic background.
    val path = obra.cartel ?: img?.let { it.cartelPeque ?: it.cartel }
    path?.let {
        AsyncImage(
            model = Tmdb.imagen(it, "w185", false), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
    }
}

/** Rejilla 2×2 con los carteles de las primeras obras. */
@Composable
fun Mosaico(obras: List<Obra>, ancho: Float) {
    // Cells are half the width and 1.5 times as tall as wide: ancho 200 gives 100×150 cells and a
    // 200×300 mosaic.
    val celda = ancho / 2f
    Column(
        Modifier.width(ancho.dp).clip(RoundedCornerShape(8.dp)).background(Piel.BORDE),
    ) {
        repeat(2) { f ->
            Row {
                repeat(2) { c ->
                    Box(Modifier.size(celda.dp, (1.5f * celda).dp), Alignment.TopStart) {
                        // Index f*2+c fills row by row (0,1 on top, 2,3 below). With fewer than
                        // four works, the trailing cells stay empty.
                        obras.getOrNull(f * 2 + c)?.let { CeldaMosaico(it) }
                    }
                }
            }
        }
    }
}

/**
 * Colección de película+serie. Si después de cargar solo queda un tipo con contenido, entra
 * directamente a ese tipo; si quedan ambos, muestra los dos mosaicos.
 */
@Composable
fun PantallaDosTipos(app: App, conf: ColeccionConf) {
    val medidas = LocalMedidas.current
    // Keyed on conf.id and Catalogos.cambiados, so a change to either creates fresh DeUnTipo
    // objects with no works. Their keyed loading effects then start again.
    val tipos = remember(conf.id, Catalogos.cambiados) {
        listOf(DeUnTipo("pelicula", "Películas"), DeUnTipo("serie", "Series"))
    }
    // Si la colección es seguida, se pone al día al abrirla.
    LaunchedEffect(conf.id) { conf.seguida?.let { CompartirRed.alDia(it.codigo) } }
    // Each type loads in its own effect, so films and series load in parallel. The effects are
    // cancelled if tipos changes.
    tipos.forEach { t -> t.observar(conf) }
    // Loading counts as finished only when both types have a non-null list, even if that list is
    // empty.
    val todosCargados = tipos.all { it.obras != null }
    val conContenido = tipos.filter { it.obras?.isNotEmpty() == true }
    // With exactly one non-empty type, the screen delegates to PantallaColeccion with a key such
    // as "abc@serie".
    if (todosCargados && conContenido.size == 1) {
        PantallaColeccion(app, "${conf.id}@${conContenido[0].tipo}")
        return
    }
    // Called on every composition before the layout; the effect inside reacts only when its keys
    // change.
    enfocarPrimeraColeccion(todosCargados, app, conContenido)
    Column(
        Modifier.fillMaxSize().padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title is passed with traducir set only for Favoritas.
        Texto(conf.nombre, if (medidas.movil) 24f else 30f, Piel.TEXTO, FontWeight.ExtraBold, traducir = conf.fav)
        if (!todosCargados) {
            CircularProgressIndicator(Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
        } else if (conContenido.isEmpty()) {
            Texto(
                if (conf.fav) "Aún no hay nada. Márcalo con el corazón de su ficha." else "No hay nada aquí todavía.",
                14f, Piel.TENUE,
            )
        } else {
            NavFila(nombre = "colección: tipos", espacio = 18.dp) {
                conContenido.forEach { t ->
                    val foco = "colección: ${t.rotulo}"
                    Enfocable(
                        foco,
                        radio = 8.dp,
                        onClick = { app.ir(Vista.ColeccionV("${conf.id}@${t.tipo}")) },
                    ) {
                        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Mosaico(t.obras ?: emptyList(), if (medidas.movil) 150f else 200f)
                            Texto(t.rotulo, 16f, Piel.TEXTO, FontWeight.Bold)
                            // t.total comes from observar, which sets it before the works, so it
                            // is ready once obras is non-null.
                            Texto("${conMiles(t.total)} títulos", 12f, Piel.TENUE)
                        }
                    }
                }
            }
        }
    }
}

/** Colección a la que una clave pertenece de forma EDITABLE (propia o Favoritas), o null. */
fun coleccionDeClave(clave: String): ColeccionConf? =
    Catalogos.leer().coleccion(clave.substringBefore('@'))?.takeIf { it.propia || it.fav }

/** Clave sin tipo concreto ('@') de una colección editable de tipo «ambas». */
fun conDosTipos(clave: String): Boolean =
    !clave.contains('@') && coleccionDeClave(clave)?.tipo == "ambas"

/** Menú «Añadir a colección…»: Favoritas y colecciones propias, marcando las que
 *  contienen la clave. */
fun menuColecciones(app: App, clave: String, titulo: String) {
    // The name passed to encima is the same as the Cerrar row's name and label.
    app.encima("colecciones: cerrar") { _ ->
        @Suppress("UNUSED_VARIABLE") val v = Catalogos.version
        val cat = Catalogos.leer()
        // Only own collections that are not followed are offered. Favoritas goes first via
        // favoritas() and is filtered out here so it is not listed twice.
        val colecciones = cat.colecciones.filter { it.propia && it.seguida == null }
        // Arriba las Favoritas; tocar una la añade o la quita.
        val todas = listOfNotNull(Catalogos.favoritas()) + colecciones.filter { !it.fav }
        Dialogo("Añadir a colección", 480f) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Texto(titulo, 14f, Piel.TENUE, maxLineas = 1, traducir = false)
                todas.forEach { c ->
                    val dentro = clave in c.manual
                    val nombre = if (c.fav) "Favoritas" else c.nombre
                    NavFila(nombre = "colección:${c.id}") {
                        Boton(
                            nombre,
                            alPulsar = {
                                val ahora = Catalogos.alternarEnColeccion(c.id, clave)
                                app.avisar((if (ahora) "Añadido a " else "Quitado de ") + "$nombre: $titulo")
                            },
                            icono = if (dentro) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
                            estilo = if (dentro) Estilo.ROSA else Estilo.NORMAL,
                            etiqueta = "colección:${c.id}",
                        )
                    }
                }
                if (colecciones.isEmpty()) {
                    Nota("Sin colecciones propias. Se crean en Ajustes → Catálogos → Colecciones.")
                }
                // The rules note appears when any listed collection is not manual-only.
                if (colecciones.any { !it.soloAMano }) {
                    Nota("En las colecciones con reglas, lo añadido a mano aparece aunque no las cumpla.")
                }
                NavFila(nombre = "colecciones: cerrar") {
                    Boton(
                        "Cerrar",
                        alPulsar = { app.cerrarEncima() },
                        estilo = Estilo.TENUE,
                        etiqueta = "colecciones: cerrar",
                    )
                }
            }
        }
    }
}

/** Menú «Quitar de esta colección»: confirma quitar la obra y avisa si entró por las reglas. */
fun menuQuitar(app: App, conf: ColeccionConf, obra: Obra) {
    app.encima("Quitar de esta colección") { _ ->
        Dialogo(obra.titulo.ifEmpty { "Colección" }, 460f) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // Manually added works, or any work in a manual-only collection, are removed from
                // the manual list. Otherwise the text warns that the work moves to «Quitadas a
                // mano».
                Nota(
                    if (obra.clave in conf.manual || conf.soloAMano) "Se quita de lo añadido a mano."
                    else "Aparece por las reglas: pasará a «Quitadas a mano» (se puede restaurar desde el editor).",
                )
                NavFila(nombre = "quitar", espacio = 10.dp) {
                    Boton(
                        "Quitar de esta colección",
                        alPulsar = {
                            Catalogos.quitarDeColeccion(conf.id, obra.clave)
                            app.cerrarEncima()
                        },
                        icono = Icons.Rounded.RemoveCircleOutline,
                        estilo = Estilo.ROSA,
                    )
                    Boton("Cancelar", alPulsar = { app.cerrarEncima() }, estilo = Estilo.TENUE)
                }
            }
        }
    }
}

/** Opción «Usar como imagen en Inicio» (o «…automática») para la tarjeta de una colección:
 *  refleja el estado actual de la portada en el rótulo. */
fun opcionPortada(app: App, colId: String, obra: Obra): App.Opcion {
    // If the collection is not found, conf is null and the else branch offers setting this work as
    // the image.
    val conf = Catalogos.leer().coleccion(colId)
    // Acts as a toggle: when this work is already the Home image, the option clears it back to
    // automatic by passing an empty key.
    return if (conf?.portada == obra.clave) {
        App.Opcion("Imagen en Inicio: automática", Icons.Rounded.Image) {
            Catalogos.ponerPortada(colId, "")
            app.avisar("Imagen en Inicio: automática")
        }
    } else {
        App.Opcion("Usar como imagen en Inicio", Icons.Rounded.Image) {
            Catalogos.ponerPortada(colId, obra.clave)
            app.avisar("Imagen en Inicio: ${obra.titulo}")
        }
    }
}

// Loads the first works of this type in the collection; on failure the list stays empty.
@Composable
internal fun DeUnTipo.observar(coleccion: ColeccionConf) {
    // Keyed on the collection and this DeUnTipo, so the fresh objects made by PantallaDosTipos'
    // remember restart the load.
    LaunchedEffect(coleccion, this) {
        try {
            val fuente = Catalogos.fuenteDeColeccion(coleccion, tipo)
            // Asks for four works, one per mosaic cell.
            val iniciales = fuente.mas(4)
            // maxOf keeps total from falling below what was actually loaded: a source total of 0
            // with 4 works loaded gives 4.
            total = maxOf(iniciales.size, fuente.total)
            // obras is written last, so a non-null obras means total is already set.
            obras = iniciales
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled load ends instead of being recorded as
            // an empty list.
            if (e is CancellationException) throw e
            obras = emptyList()
        }
    }
}

// Moves focus to the first non-empty collection row, unless something else already owns the focus.
@Composable
internal fun enfocarPrimeraColeccion(listas: Boolean, app: App, llenas: List<DeUnTipo>) {
    // Keyed on the loaded flag and the non-empty list, so the effect runs again once loading
    // finishes.
    LaunchedEffect(listas, llenas) {
        if (!listas) {
            return@LaunchedEffect
        }
        // Wait two frames so the rows are laid out before looking them up.
        withFrameNanos { }
        withFrameNanos { }
        val foco = app.nav.foco
        // Does nothing while an overlay is open.
        if (!app.nav.motor.encima) {
            // Existing focus is left alone unless it sits inside the barraGrupo group; with no
            // focus at all, the code goes on.
            if (foco != null) {
                val barraGrupo = app.barraGrupo
                if (barraGrupo == null || !barraGrupo.contiene(foco)) {
                    return@LaunchedEffect
                }
            }
            // Skipped when app.focoAlVolver is set.
            if (app.focoAlVolver == null) {
                val tipo = llenas.firstOrNull()
                if (tipo != null) {
                    // Looks up the name given to each mosaic's Enfocable in PantallaDosTipos; a
                    // missing element is ignored.
                    val elemento = app.nav.buscar("colección: " + tipo.rotulo)
                    if (elemento != null) {
                        app.nav.enfocar(elemento)
                    }
                }
            }
        }
    }
}
