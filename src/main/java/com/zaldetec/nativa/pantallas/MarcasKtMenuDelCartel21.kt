package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.App

// === menu_del_cartel ===
private suspend fun menuDelCartel(obra: Obra, app: App) {
    val datos = Tmdb.traer(obra.clave)
    // Missing data or a missing field gives an empty language, and the trailer is still looked up.
    val idioma = datos?.optString("original_language") ?: ""
    val trailer = Tmdb.trailer(obra.clave, idioma)
    val key = trailer
    if (key != null) abrirTrailer(app, key, obra.titulo) else app.avisar("Este título no tiene tráiler.")
}
