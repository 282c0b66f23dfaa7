package com.zaldetec.nativa.pantallas

import android.content.Context
import android.net.Uri

import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee la copia [i] de [copias] y la junta a la biblioteca; si no se puede leer, avisa. */
suspend fun importarCopia(app: App, copia: Copia, ctx: Context, copias: List<Pair<String, Uri>>, i: Int) {
    // A Copia.NoVale message is shown as is, any other failure gets generic text; both yield null,
    // so nothing is merged.
    val bytes =
        try { withContext(Dispatchers.IO) { leerCopia(copia, ctx, copias, i) } }
        catch (e: Exception) { app.avisar((e as? Copia.NoVale)?.message ?: "No se puede leer ese archivo.", true); null }
    if (bytes != null) juntar(copia, app, bytes)
}

/** Junta a la biblioteca y al historial lo que trae la copia leída y dice cuánto ha entrado. */
internal suspend fun juntar(copia: Copia, app: App, bytes: ByteArray) {
    val (guardados, vistos) = try {
        withContext(Dispatchers.IO) { copia.importar(bytes) }
    } catch (e: Exception) {
        app.avisar((e as? Copia.NoVale)?.message ?: "No se puede leer ese archivo.", true)
        return
    }
    app.avisar("Copia importada: ${guardados ?: 0} en la biblioteca y ${vistos ?: 0} en el historial.")
}
