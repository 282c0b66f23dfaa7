/*
 * Draws the catalog and collection parts of Ajustes from one ConfCatalogos that Catalogos
 * supplies, re-read whenever Catalogos.version changes. Each button changes that configuration in
 * place and then calls guardarCatalogos. The changes are reordering, showing or hiding, placing or
 * removing an available item, and replacing an edited collection. guardarCatalogos persists the
 * configuration and sets cambiado. Given a focus label, it also launches enfocarLuego, so focus
 * returns to the same control after the redraw. The expanded catalog, chosen section, folded
 * groups and highlighted collection are kept in Abierto, not in local state.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.OfertaCatalogos
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.TituloParte
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlinx.coroutines.launch

/**
 * Catálogos y colecciones en Ajustes: los puestos (subir, bajar, ocultar, compartir), los
 * disponibles por fuente para ponerlos en una sección, y las colecciones con su editor.
 */
@Composable
fun AjustesCatalogos(app: App, ancho: Float) {
    // Se lee la versión para recomponer cuando se guardan.
    val conf = remember(Catalogos.version) { Catalogos.leer() }
    TituloParte("Catálogos", Icons.Rounded.ViewList)
    Nota("Los catálogos de Inicio, Películas y Series, en su orden. Un catálogo seguido es de otra persona: se actualiza solo.")
    Linea {
        BotonTexto("Importar con un código", Icons.Rounded.QrCode) {
            // After an import, focus goes to the box of the imported entry, which carries the same
            // "cat:<id>" label as the boxes below.
            importarConCodigo(app, conf) { p -> guardarCatalogos(app, conf, "cat:${p.id}") }
        }
    }
    // key(c.id) ties each box to the catalog id rather than its position, so a moved entry keeps
    // its state; i is still the current index, which the move buttons use.
    for ((i, c) in conf.lista.withIndex()) key(c.id) {
        // Only one followed catalog can show its panel at a time, since Abierto.rueda holds a
        // single id.
        val rueda = Abierto.rueda == c.id
        CajaCatalogos(rueda, "cat:${c.id}") {
            DatosYBotones(ancho, "cat:${c.id}", { m ->
                Column(m.padding(start = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Texto(c.nombre, 15f, if (c.visible) Piel.TEXTO else Piel.TENUE, FontWeight.SemiBold, lineas = 1)
                    Texto(OfertaCatalogos.nombreSeccion(c.donde) + " · " + Catalogos.describir(c), 12f, Piel.TENUE, lineas = 2)
                }
            }) {
                // Moving takes the entry out and puts it back next to its neighbour: with [A, B,
                // C] and i = 2, removeAt(2) takes C and add(1, C) gives [A, C, B]. On the first
                // entry nothing happens, and the focus label brings focus back to this same button
                // after saving.
                Boton("Subir", { if (i > 0) { conf.lista.add(i - 1, conf.lista.removeAt(i)); guardarCatalogos(app, conf, "cat:${c.id}: subir") } },
                    Icons.Rounded.ArrowUpward, Estilo.ICONO, "cat:${c.id}: subir")
                // Mirrors Subir; on the last entry (i = size - 1) nothing happens.
                Boton("Bajar", { if (i < conf.lista.size - 1) { conf.lista.add(i + 1, conf.lista.removeAt(i)); guardarCatalogos(app, conf, "cat:${c.id}: bajar") } },
                    Icons.Rounded.ArrowDownward, Estilo.ICONO, "cat:${c.id}: bajar")
                // Visibility is flipped on the shared object and saved with no focus label, so no
                // refocus job is launched.
                Boton(if (c.visible) "Ocultar" else "Mostrar", { c.visible = !c.visible; guardarCatalogos(app, conf) },
                    if (c.visible) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff, Estilo.ICONO, "cat:${c.id}: ver")
                Boton("Compartir", { dialogoCompartir(app, conf, Compartir.Pieza(null, c)) }, Icons.Rounded.Share, Estilo.ICONO, "cat:${c.id}: compartir")
                // The toggle appears only for catalogs with seguida set; pressing it on the open
                // one sets Abierto.rueda to null and closes the panel.
                if (c.seguida != null) Boton("Seguido", { Abierto.rueda = if (rueda) null else c.id },
                    if (rueda) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, Estilo.ICONO, "cat:${c.id}: rueda")
            }
            // The panel reports the id to keep open; an empty string maps to null and closes it.
            if (rueda) CatalogoSeguido(app, conf, c) { id -> Abierto.rueda = id.ifEmpty { null } }
        }
    }

    TituloParte("Disponibles", Icons.Rounded.Add)
    Nota("Pulsa uno para ponerlo en la sección elegida, al final; si ya está en ella, se quita.")
    // While no section has been chosen, "otro" is used, so a tap on an available item always has a
    // target section.
    val seccion = Abierto.filtros ?: "otro"
    Linea {
        for (s in OfertaCatalogos.SECCIONES) Chip(OfertaCatalogos.nombreSeccion(s), seccion == s, { Abierto.filtros = s }, etiqueta = "disponibles: $s")
    }
    // The third argument is passed as an empty list; each group is keyed by its clave, so its
    // folded state stays with it when the list changes.
    for (grupo in OfertaCatalogos.grupos(conf, addonsDeLaOferta(), emptyList())) key(grupo.clave) {
        // Groups start open; only those whose clave is in Abierto.plegados are shown folded.
        val abierto = grupo.clave !in Abierto.plegados
        CajaCatalogos(false, "grupo:${grupo.clave}") {
            // The header shows grupo.puestos against the item count, e.g. "2/5" for puestos = 2
            // and five items.
            Texto(
                grupo.nombre + " · " + grupo.puestos + "/" + grupo.items.size, 14f, Piel.TEXTO, FontWeight.SemiBold,
                modifier = Modifier.pointerInput(abierto, grupo) { with(GrupoDisponibleTapHandler(abierto, grupo)) { invoke() } },
            )
            if (abierto) Linea {
                // A chip shows as selected when item.seccion equals the chosen section. A tap
                // shows the message from OfertaCatalogos.pulsar through app.avisar, saves, and
                // returns focus to this chip.
                for (item in grupo.items) Chip(item.nombre, item.seccion == seccion, {
                    app.avisar(OfertaCatalogos.pulsar(conf, item, seccion))
                    guardarCatalogos(app, conf, "disponible:${item.clave}")
                }, etiqueta = "disponible:${item.clave}")
            }
        }
    }

    TituloParte("Colecciones", Icons.Rounded.Collections)
    Nota("Tus colecciones de películas y series: por reglas o a mano.")
    Linea {
        // A new collection goes through the same editor with nueva = true; it only joins
        // conf.colecciones when the editor hands it back.
        BotonTexto("Nueva colección", Icons.Rounded.Add) { editarColeccion(app, conf, Catalogos.nuevaColeccion(), true) }
    }
    for (col in conf.colecciones) key(col.id) {
        // The collection last opened in the editor keeps the highlighted border, because
        // editarColeccion stores its id in Abierto.col.
        CajaCatalogos(Abierto.col == col.id, "col:${col.id}") {
            DatosYBotones(ancho, "col:${col.id}", { m ->
                Column(m.padding(start = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Texto(col.nombre, 15f, if (col.oculta) Piel.TENUE else Piel.TEXTO, FontWeight.SemiBold, lineas = 1)
                    Texto(Catalogos.describirColeccion(col), 12f, Piel.TENUE, lineas = 2)
                }
            }) {
                // Collections whose editable flag is false get no edit button, only show/hide and
                // share.
                if (col.editable) Boton("Editar", { editarColeccion(app, conf, col, false) }, Icons.Rounded.Edit, Estilo.ICONO, "col:${col.id}: editar")
                Boton(if (col.oculta) "Mostrar" else "Ocultar", { col.oculta = !col.oculta; guardarCatalogos(app, conf) },
                    if (col.oculta) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, Estilo.ICONO, "col:${col.id}: ver")
                Boton("Compartir", { dialogoCompartir(app, conf, Compartir.Pieza(col, null)) }, Icons.Rounded.Share, Estilo.ICONO, "col:${col.id}: compartir")
            }
        }
    }
}

/** Caja de cristal de un catálogo; [resaltada], con el borde rosa. [etiqueta] nombra la columna. */
@Composable
fun CajaCatalogos(resaltada: Boolean, etiqueta: String, contenido: @Composable ColumnScope.() -> Unit) {
    // The glass fill and the border use the same 14 dp rounded shape so the outline sits on the
    // glass edge; the label becomes the column name that focus labels refer to.
    NavColumna(
        Modifier.fillMaxWidth().grupoDeCristal(RoundedCornerShape(14.dp), true)
            .border(1.dp, if (resaltada) Piel.ROSA else Piel.BORDE, RoundedCornerShape(14.dp))
            .padding(10.dp, 8.dp, 10.dp, 10.dp),
        nombre = etiqueta, espacio = 8.dp, contenido = contenido,
    )
}

/** Guarda los catálogos, marca los ajustes como cambiados y, con [foco], lo enfoca tras pintar. */
fun guardarCatalogos(app: App, conf: ConfCatalogos, foco: String? = null) {
    Catalogos.guardar(conf)
    cambiado = true
    // Without foco, only saving and the cambiado flag happen, as with the show/hide buttons.
    if (foco != null) enfocarEnCatalogos(app, foco)
}

/** Pone el foco en el elemento [foco] de Ajustes en cuanto se pinte. */
fun enfocarEnCatalogos(app: App, foco: String) {
    // The wait runs as a coroutine in app.nav.alcance, so this returns at once and enfocarLuego
    // can wait for the redraw.
    app.nav.alcance.launch { enfocarLuego(app, foco) }
}

/** Abre el editor de la colección [col] (una copia); al guardarla vuelve a los catálogos. */
private fun editarColeccion(app: App, conf: ConfCatalogos, col: com.zaldetec.nativa.catalogo.ColeccionConf, nueva: Boolean) {
    // The id is stored first so this collection's box shows highlighted in the list.
    Abierto.col = col.id
    EdCol.abrir(col, nueva)
    // The callback receives the finished collection and merges it into conf by id.
    abrirEditorColeccion(app) { hecha ->
        // La editada sustituye a la de antes; una nueva va al final.
        val i = conf.colecciones.indexOfFirst { it.id == hecha.id }
        // With collections [x, y] and hecha.id equal to y's, index 1 is overwritten; with an
        // unknown id, indexOfFirst returns -1 and the collection is appended as the third.
        if (i >= 0) conf.colecciones[i] = hecha else conf.colecciones.add(hecha)
        guardarCatalogos(app, conf, "col:${hecha.id}: editar")
    }
}

/** Los addons activos y sus catálogos de Stremio, como los pide la oferta. */
private fun addonsDeLaOferta(): List<OfertaCatalogos.Addon> = Addons.activos().map { p ->
    val cats = Addons.catalogosDeAddons(p.url)
    // The fourth argument is true when Proveedores.daFichas finds anything in the addon's
    // manifest; with no state for that url, null is passed as the manifest.
    OfertaCatalogos.Addon(
        p.url, p.nombre, cats.map { OfertaCatalogos.DeStremio(it.id, it.nombre, it.tipoStremio) },
        Proveedores.daFichas(Addons.estado(p.url)?.manifiesto).isNotEmpty(), p.desactivado,
    )
}
