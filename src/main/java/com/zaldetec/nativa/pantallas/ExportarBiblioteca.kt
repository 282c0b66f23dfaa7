package com.zaldetec.nativa.pantallas

import android.content.Context

import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Guarda una copia de la biblioteca de [perfil] y avisa del resultado. */
suspend fun exportarBiblioteca(app: App, copia: Copia, ctx: Context, perfil: String) {
    try {
        // The file is written on the IO dispatcher.
        val linea = withContext(Dispatchers.IO) { guardarCopia(copia, ctx, perfil) }
        app.avisar("Copia guardada en $linea")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure is logged and reported, not rethrown.
        Log.w("PlayerStream", "Exportar la biblioteca: $e")
        app.avisar("No se ha podido guardar la copia.", true)
    }
}
