/*
 * Draws the «Sí» and «No» buttons of the is-it-showing question; each button's action settles the
 * shared wait once through seVeAcabar, then closes the top layer.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

@Composable
internal fun RowScope.SeVeBotones(app: App, hecho: Ref.BooleanRef, k: CancellableContinuation<Any?>) {
    // «Sí» resumes the continuation with true.
    Boton("Sí", SeVeSi(app, hecho, k), Icons.Default.Check, Estilo.BLANCO)
    Boton("No", SeVeNo(app, hecho, k), Icons.Default.Close, Estilo.CONTORNO)
}
