/*
 * Shows the message and a navigable row of «Sí» and «No» buttons, passing the shared flag and
 * continuation down unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

@Composable
internal fun SeVeContenido(nombre: String, app: App, hecho: Ref.BooleanRef, k: CancellableContinuation<Any?>) {
    Texto("$nombre ha aceptado el vídeo, pero no dice si ya se ve.", 13f, Piel.TENUE)
    // Whichever button runs first decides the answer.
    NavFila(clave = "se ve", espacio = 12.dp) { SeVeBotones(app, hecho, k) }
}
