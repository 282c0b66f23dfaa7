package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Dialogo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

// Pregunta si el vídeo ya se ve en la tele; «Sí» y «No» acaban la espera.
@Composable
internal fun Capa.SeVeDialogo(nombre: String, app: App, hecho: Ref.BooleanRef, k: CancellableContinuation<Any?>) {
    // hecho and k pass down untouched to the buttons, which are the only places here that end the
    // wait.
    Dialogo("¿Se está viendo en la tele?", 460f) { SeVeContenido(nombre, app, hecho, k) }
}
