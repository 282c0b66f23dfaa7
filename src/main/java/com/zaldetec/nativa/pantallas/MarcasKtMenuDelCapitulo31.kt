package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

private suspend fun menuDelCapitulo(tmdb: String, titulo: String, app: App, t: Int, e: Int) {
    // Keeps every episode up to and including season t, episode e, plus all earlier seasons.
    val antes = capitulosDe(tmdb).filter { (T, E) -> T < t || (T == t && E <= e) }
    marcarCaps(tmdb, titulo, antes)
    app.avisar(titulo + ": " + if (antes.size == 1) "1 capítulo visto" else "${antes.size} capítulos vistos")
}
