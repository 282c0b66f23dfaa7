/*
 * Routes one argument by classId: 0 sends a String to trailerFondoTexto, 1 sends an Offset to the
 * tap toggle, and any other value sends a WebView.
 */
package com.zaldetec.nativa.pantallas

import android.webkit.WebView
import androidx.compose.ui.geometry.Offset

// Cuerpos de lambdas de TrailerFondo; `classId` elige cuál se ejecuta.
class TrailerFondoLambda12(
    private val `fondo`: TrailerFondo,
    private val `classId`: Int
) : Function1<Any?, Unit> {
    override fun invoke(valor: Any?): Unit = when (`classId`) {
        0 -> trailerFondoTexto(`fondo`, valor as String)
        // Uses the same toggle as TrailerFondoTapHandler.
        1 -> TrailerFondoTapHandler.alTocar(`fondo`, valor as Offset)
        else -> trailerFondoWebView(`fondo`, valor as WebView)
    }
}
