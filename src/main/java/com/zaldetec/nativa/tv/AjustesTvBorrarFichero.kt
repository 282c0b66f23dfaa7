package com.zaldetec.nativa.tv

import android.app.Activity

/** Borra el fichero de la lista con ese id. */
internal suspend fun borrarFicheroAjustes(ctx: Activity, id: String) {
  // Suspends until Tv.borrarFichero returns, and any exception it throws reaches the caller.
  Tv.borrarFichero(ctx, id)
}
