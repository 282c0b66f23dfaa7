package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Corrutina que manda el registro con la nota al soporte y vacía la nota si fue bien.
 * Al acabar, haya ido bien o mal, deja de marcar el envío en curso.
 */
internal class AcercaMandarRegistro(
    private val app: App,
    private val mantenimiento: Mantenimiento,
    private val version: String?,
    private val nota: MutableState<String>,
    private val mandando: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                // A null version is sent as an empty string.
                mantenimiento.mandarRegistro(nota.value, version ?: "")
            }
            // The note is cleared only after a successful send, so after a failure the text stays
            // for another try.
            nota.value = ""
            app.avisar("Registro mandado al soporte. Gracias.")
        } catch (e: Exception) {
            // The exception's own message is shown when it has one.
            app.avisar(e.message ?: "No se ha podido mandar el registro.", true)
        }
        // This sits outside the try, so the flag is reset after success and after any caught
        // exception.
        mandando.value = false
    }
}
