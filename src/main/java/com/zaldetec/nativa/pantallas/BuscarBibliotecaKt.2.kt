package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote

@Composable
fun PantallaBiblioteca(app: App) {
    val med = LocalMedidas.current
    // Computed once while this screen stays composed. A positive count from the "mi_lista" row
    // opens the "guardado" subtab.
    val entrar = remember {
        val td = DesdeLaFila.tomar("mi_lista")
        if (td > 0) EnBiblioteca.sub = "guardado"
        td
    }
    val ahora = run {            // fuente de cada subpestaña
        when (EnBiblioteca.sub) {
            "guardado" -> Biblioteca.guardados.map {
                val d = Tmdb.ficha(it.clave)
                // Movies take "release_date" and series "first_air_date". Without a cached ficha
                // the date is empty.
                Obra(it.tipo, it.tmdb, it.titulo, it.cartel, null, d?.optString(if (it.tipo == "pelicula") "release_date" else "first_air_date").orEmpty(), 0.0, 0, 0.0, "", emptyList(), "")
            }
            "seguir" -> { Progreso.version; empezados().map { it.obra } }  // version cablea la recomposición al cambiar el progreso
            "vistos" -> { Progreso.version; vistos() }
            "local" -> { val f = Local.obras(); remember(f) { f.map { Catalogos.obraDe(it) } } }
            else -> emptyList()
        }
    }.filter { EnBiblioteca.tipo == "todo" || it.tipo == EnBiblioteca.tipo }
    // Keyed on subtab and type, so switching either resets the request count. A pending
    // EnBiblioteca.desde is added to filaMas() and then cleared, so later switches start again
    // from filaPrimeros().
    var pedir by remember(EnBiblioteca.sub, EnBiblioteca.tipo) { mutableIntStateOf(if (EnBiblioteca.desde > 0) EnBiblioteca.desde + filaMas() else filaPrimeros()).also { EnBiblioteca.desde = 0 } }
    val ancho = filaUnica()
    // Memoria propia por subpestaña.
    val rel = remember(EnBiblioteca.sub) { SnapshotStateMap<String, Int>() }
    val inicial = if (entrar > 0) filaMas() + entrar else filaPrimeros()
    Column(Modifier.fillMaxSize().rebote().correVertical("biblioteca " + EnBiblioteca.sub).hueco()) {
        NavColumna(clave = "biblioteca") {
            RejillaObras(med, ahora, rel, inicial, ancho, app, pedir) { pedir = it }
        }
    }
    // Keyed on Unit, so this runs once per entry.
    LaunchedEffect(Unit) {
        app.pantallaMostrada()
    }
}
