/*
 * Shows a dialog where the user types the numeric code shown on the TV and hands it to a suspended
 * caller through k. The typed text and the error message are remembered state. The field's enter
 * key and the Accept button run the same accept action. It validates the code, finishes k through
 * pedirCodigoAcabar, which uses the shared hecho flag so k is resumed at most once, and then
 * closes the top layer.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

/** El cuadro del código: el usuario escribe el que sale en la tele y se entrega por [k]. */
@Composable
internal fun Capa.DialogoCodigo(
    otraVez: Boolean,
    nombre: String,
    app: App,
    hecho: Ref.BooleanRef,
    k: CancellableContinuation<String?>,
) {
    var codigo by remember { mutableStateOf("") }
    var fallo by remember {
        // Si se pide otra vez, el código tecleado antes no valía.
        mutableStateOf(if (otraVez) "Ese no es el código: mira el nuevo en la tele." else "")
    }
    val aceptar: () -> Unit = aceptar@{
        val c = codigo.trim()
        // Runs after trimming, so "1234 " is accepted, while "123", "123456789" or "12a4" keep the
        // dialog open with an error.
        if (c.length !in 4..8 || !c.all(Char::isDigit)) {
            fallo = "Escribe las cifras que salen en la tele."
            return@aceptar
        }
        // A second accept finds hecho already set and does not resume k again.
        pedirCodigoAcabar(hecho, k, c)
        app.cerrarEncima()
    }
    Dialogo("Código de la tele", ancho = 440f) {
        Texto("Escribe el código que sale en la pantalla de $nombre.", tam = 13f, color = Piel.TENUE)
        Campo(
            "Código", codigo, { codigo = it; fallo = "" },
            modificador = 240f, caracteres = 8, alEntrar = aceptar, escribiendoAlEmpezar = true,
        )
        if (fallo.isNotEmpty()) Texto(fallo, tam = 12f, color = Piel.ROJO)
        NavFila(nombre = "código", espacio = 12.dp) {
            Boton("Aceptar", aceptar, Icons.Rounded.Check, Estilo.BLANCO)
            // Cancel only closes the layer and does not resume k itself.
            Boton("Cancelar", { app.cerrarEncima() }, null, Estilo.TENUE)
        }
    }
}
