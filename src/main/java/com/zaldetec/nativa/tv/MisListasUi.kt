/*
 * Adds a channel to one of the user's own lists, or to a new one, and renames or deletes those
 * lists, using App menus and dialogs backed by MisListas. The list menu shows the existing list
 * names plus one extra "Nueva lista…" entry. That entry has no list behind it, so getOrNull
 * returns null for it and the name prompt opens instead. pedirNombreDeLista serves both creating
 * and renaming a list, and it only calls back after it has closed its own overlay.
 */
package com.zaldetec.nativa.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Traducir

/** Añade el canal a una de «Mis listas» (o a una nueva); las listas van con el plan. */
fun anadirALista(app: App, canal: FilaCanal) {
    // Without the plan feature, the user gets the plan notice and no list menu opens.
    if (!Planes.tvExtras()) {
        Planes.avisar(app, Planes.Que.MIS_LISTAS)
        return
    }
    val listas = MisListas.todas()
    app.lista("Añadir a una lista", listas.map { it.nombre } + Traducir.t("Nueva lista…"), -1, false) { i ->
        val lista = listas.getOrNull(i)
        // An index past the real lists is the "Nueva lista…" entry; with two lists, that is index
        // 2.
        if (lista == null) {
            pedirNombreDeLista(app, "Nueva lista", "") { nombre ->
                val nueva = MisListas.crear(nombre)
                MisListas.anadir(nueva.id, canal)
                app.avisar("${CanalesKt.tal(canal.nombre)}: en «${nueva.nombre}».")
            }
        } else if (MisListas.anadir(lista.id, canal)) {
            app.avisar("${CanalesKt.tal(canal.nombre)}: en «${lista.nombre}».")
        } else {
            app.avisar("${CanalesKt.tal(canal.nombre)} ya estaba en «${lista.nombre}».")
        }
    }
}

/** Las acciones de una lista propia: cambiarle el nombre o borrarla. */
fun editarLista(app: App, id: String) {
    val lista = MisListas.de(id) ?: return
    app.menu(lista.nombre, listOf(
        App.Opcion("Cambiar el nombre", Icons.Default.Edit) {
            pedirNombreDeLista(app, "Cambiar el nombre", lista.nombre) { MisListas.renombrar(id, it) }
        },
        App.Opcion("Borrar la lista", Icons.Default.DeleteSweep) {
            MisListas.borrar(id)
            // If the TV view was showing the deleted list, the group selection is cleared so it
            // does not keep a key whose list no longer exists.
            if (EstadoTv.grupo == lista.clave) EstadoTv.grupo = null
            app.avisar("Lista borrada.")
        },
    ), false)
}

/** Pide el nombre de una lista; uno vacío no se acepta. */
private fun pedirNombreDeLista(app: App, titulo: String, antes: String, alAceptar: (String) -> Unit) {
    app.encima { _ ->
        var nombre by remember { mutableStateOf(antes) }
        Dialogo(titulo, 460f) {
            NavColumna(nombre = "lista nombre", espacio = 12.dp) {
                Campo("Nombre de la lista", nombre, { nombre = it }, 380f, permitirEscribir = true, escribiendoAlEmpezar = true)
                Boton("Aceptar", {
                    // A blank name keeps the dialog open. The overlay is closed before alAceptar
                    // runs, so the callback runs with the dialog already gone.
                    if (nombre.isNotBlank()) {
                        app.cerrarEncima()
                        alAceptar(nombre)
                    }
                }, Icons.Default.Check, Estilo.NORMAL, "lista nombre: aceptar")
            }
        }
    }
}
