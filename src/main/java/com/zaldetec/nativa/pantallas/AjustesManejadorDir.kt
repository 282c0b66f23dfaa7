/*
 * Bundles measures, the app and a scroll state into a direction handler so it can be passed
 * wherever a (Dir) -> Boolean is expected.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

internal class AjustesManejadorDir(
    private val medidas: Medidas,
    private val app: App,
    private val scroll: ScrollState,
    private val classId: Int,
) : (Dir) -> Boolean {
    /**
     * 0 moves the menu and any other value the panel; the Boolean comes straight from that call.
     */
    override fun invoke(dir: Dir): Boolean = when (classId) {
        0 -> ajustesMoverMenu(medidas, app, scroll, dir)
        else -> ajustesMoverPanel(medidas, app, scroll, dir)
    }
}
