/*
 * Shows a custom overlay through app.encima asking whether to leave the account with unsent
 * changes, and reports the answer through the given CompletableDeferred. Dismissing the overlay
 * completes it with false, "Salir igualmente" with true and "Cancelar" with false, and both
 * buttons then close the overlay.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.AlSalir
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.LocalMedidas
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Corrutina de [preguntarAlSalir]: el aviso que se interpone al intentar salir de la cuenta con
 * cambios sin subir. No es un AlertDialog de Android: es un encima propio.
 */
internal suspend fun CoroutineScope.preguntarAlSalirCorrutina(
    app: App,
    deferred: CompletableDeferred<Boolean>,
    aviso: AlSalir.Aviso,
) =
    app.encima("Cancelar salir de la cuenta", { deferred.complete(false) }) {
        // Sizes the message from the same 520 width given to the dialog, less 60, so the text fits
        // inside it.
        val medidas = LocalMedidas.current
        Dialogo(
            titulo = "¿Salir sin subir tus cambios?",
            ancho = 520f,
        ) {
            NavColumna(clave = "aviso al salir", espacio = 14.dp) {
                // The warning says the changes are lost because the session expired only for
                // CADUCADA, and blames the lack of internet otherwise.
                Texto(
                    if (aviso == AlSalir.Aviso.CADUCADA)
                        "Tienes cambios sin subir a tu cuenta y tu sesión ha caducado. Si sales ahora, se perderán."
                    else
                        "Tienes cambios sin subir a tu cuenta. Si sales ahora sin internet, se perderán.",
                    tamano = 15f,
                    color = Piel.TEXTO,
                    modifier = Modifier.width((medidas.anchoDialogo(520f) - 60f).dp),
                )
                NavFila(clave = "botones al salir", espacio = 12.dp) {
                    // Completes before closing, so if closing also runs the dismiss callback, the
                    // true already set stands, since a CompletableDeferred keeps its first value.
                    Boton("Salir igualmente", { deferred.complete(true); app.cerrarEncima() }, Icons.AutoMirrored.Filled.Logout, Estilo.CONTORNO, colorTexto = Piel.ROJO)
                    Boton("Cancelar", { deferred.complete(false); app.cerrarEncima() }, Icons.Filled.Close, Estilo.TENUE, etiqueta = "Cancelar salir de la cuenta")
                }
            }
        }
    }
