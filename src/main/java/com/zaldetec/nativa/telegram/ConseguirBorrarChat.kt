package com.zaldetec.nativa.telegram

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log

/** Borra las partes de un trabajo pendiente desde el chat donde se subieron. */
internal suspend fun conseguirBorrarChat(
    usuario: String, clave: String, id: List<Long>,
    cuenta: String, chat: String, enlace: Enlace
) {
    val datos = Datos.leer(Bots.pedidosDe(usuario))
    val viejo = datos.optJSONObject(clave)
    val antigua = viejo?.optJSONArray("ids")
    // Stored "ids" for this key take priority; id is used only if the entry or its array is
    // missing.
    val guardados = if (viejo != null && antigua != null)
        (0 until antigua.length()).map { antigua.optLong(it) }
    else id
    datos.remove(clave)
    // Saved before deleting, so the pending entry is gone even if the chat deletion fails.
    Datos.guardarYa(Bots.pedidosDe(usuario), datos)
    Bots.borrar(cuenta, chat, guardados)
    Log.i("PlayerStream", "Borrado del chat con @$usuario: ${enlace.fichero} (${guardados.size} parte(s))")
}
