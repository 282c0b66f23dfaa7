/*
 * Reads a backup from the Uri through LeerCopia on the IO dispatcher, then merges it with juntar;
 * a read failure becomes a user notice instead.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import android.net.Uri

import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportarHistorial(private val app: App, private val copia: Copia, private val ctx: Context, private val uri: Uri) {
    suspend operator fun invoke() {
        var datos: ByteArray?
        try {
            datos = withContext(Dispatchers.IO) { LeerCopia(copia, ctx, uri).invoke() }
        } catch (e: Exception) {
            // Solo una copia no válida trae su propio mensaje
            app.avisar((e as? Copia.NoVale)?.message ?: "No se puede leer ese archivo.", true)
            // datos stays null after any failure, so juntar runs only after a successful read.
            datos = null
        }

        if (datos != null) juntar(copia, app, datos)
    }
}
