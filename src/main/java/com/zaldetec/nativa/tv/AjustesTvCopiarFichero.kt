package com.zaldetec.nativa.tv

import android.app.Activity
import android.net.Uri

/**
 * Copia el fichero elegido para la lista con ese id.
 * Devuelve null si sale bien o el mensaje de error si falla.
 */
internal suspend fun copiarFicheroAjustes(ctx: Activity, fichero: Uri, id: String): String? = try {
  Tv.copiarFichero(ctx, fichero, id); null
} catch (e: Exception) {
  // An exception with no message still yields text, so null only ever means success.
  e.message ?: "No se ha podido abrir el fichero."
}
