/*
 * Asks Local to add this link for the title in q and shows the user one notice per result code of
 * anadir.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.ui.App

internal suspend fun guardarEnLocal(local: Local, q: QueVer, en: Enlace, app: App) {
    when (local.anadir(q.tipo, q.tmdb, q.temporada, q.episodio, q.rotulo, en)) {
        0 -> app.avisar("Guardando en Local…")
        1 -> app.avisar("Ya está en Local (Ajustes → Contenido → Addons → Local).")
        2 -> app.avisar("Ya se está guardando en Local (Ajustes → Contenido → Addons → Local).")
        // Code 4 and any unlisted code, such as 3, pass true to avisar, unlike codes 0 to 2.
        4 -> app.avisar("No cabe en este dispositivo: libera espacio y vuelve a probar.", true)
        else -> app.avisar("Este enlace no se puede guardar en Local.", true)
    }
}
