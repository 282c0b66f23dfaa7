package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App

// === menu_del_cartel ===
private suspend fun menuDelCartel(obra: Obra, app: App) {
    var tri = 0
    // Polls every 500 ms and returns with no notice after 60 unknown answers, about 30 seconds;
    // the first four answers never end it early.
    kotlinx.coroutines.delay(500)
    while (true) {
        val est = Disponibles.estado(obra)
        if (est == true) { app.avisar(obra.titulo + ": disponible"); return }
        if (est == false) { app.avisar(obra.titulo + ": no disponible"); return }
        // Desconocido: si tras unos intentos ya no se está preguntando, se da por imposible.
        if (tri > 3 && !Disponibles.preguntando(obra.clave)) { app.avisar(obra.titulo + ": no se ha podido saber"); return }
        tri++
        if (tri >= 60) return
        kotlinx.coroutines.delay(500)
    }
}
