package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Corrutina que guarda el registro fuera del hilo principal y avisa de la ruta o del fallo.
 */
internal class AcercaGuardarRegistro(
    private val app: App,
    private val mantenimiento: Mantenimiento,
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        try {
            // The save runs on the IO dispatcher, and the notices below run back on the caller's
            // context.
            val ruta = withContext(Dispatchers.IO) { mantenimiento.guardarRegistro(ctx) }
            app.avisar("Registro guardado en $ruta")
        } catch (e: Exception) {
            app.avisar("No se ha podido guardar el registro.", true)
        }
    }
}
