package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import com.zaldetec.nativa.nav.GrupoUi

/** Una capa flotante: su clave, el foco asociado, la acción de cierre y
 *  su contenido, más el estado de su apertura. */
class Capa(
    val clave: Int,
    val foco: String?,
    val alCerrar: (() -> Unit)?,
    val contenido: @Composable (Capa) -> Unit,
) {
    /**
     * These four start unset (false or null) and change only through setters. clave, foco,
     * alCerrar and contenido are fixed at construction.
     */
    var abierta: Boolean = false
    var llegada: Boolean = false
    /**
     * Stays null until it is set, so readers must allow for null.
     */
    var origen: Offset? = null
    /**
     * The root may be replaced at any time, and nothing here checks it against the other fields.
     */
    var raiz: GrupoUi? = null
}
