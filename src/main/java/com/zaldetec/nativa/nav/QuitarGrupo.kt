/*
 * On dispose, removes the group from a GrupoUi parent; otherwise nothing happens.
 */
package com.zaldetec.nativa.nav

import androidx.compose.runtime.DisposableEffectResult

internal class QuitarGrupo(private val g: GrupoUi) : DisposableEffectResult {
        override fun dispose() { (g.padre as? GrupoUi)?.quitar(g) }
    }
