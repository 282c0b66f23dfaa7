package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.addons.app.estrenos.Paises
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.LocalApp
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.correDeLado

@Composable
private fun PieDeFuentes() {
    val t = LocalMedidas.current
    // Sources the user excluded through the filters get no attribution notes.
    val usadas = Estrenos.usadas - Estrenos.filtros.fuera
    val app = LocalApp.current
    Column(
        modifier = Modifier.padding(start = t.margen, top = 18.dp, end = t.margen),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The yellow warning appears only in free mode, which explains the reduced coverage.
        if (Tmdb.esLibre) {
            Nota(
                "Sin clave de TMDB solo se usan fuentes libres: series de TVmaze y " +
                    "algunas películas de Wikidata, con carteles de TheTVDB (no en " +
                    "todas) y sin alquiler ni compra. Con tu clave de TMDB (Ajustes → " +
                    "Cuenta → Conexiones) se ven todos los estrenos de tu país.",
                size = 12f,
                color = Piel.AMARILLO,
            )
        }
        // Notas por fuente: solo de las fuentes en uso.
        val nombres = Estrenos.FUENTES
            .filter { it.id in usadas }.map { it.nombre }
        // With no source in use, the "Fuentes:" line is left out instead of shown empty.
        if (nombres.isNotEmpty()) {
            Nota("Fuentes: " + nombres.joinToString(", "), size = 11f)
        }
        if ("tmdb" in usadas) {
            Nota("Plataformas por país: JustWatch, a través de TMDB.", size = 11f)
        }
        if ("tvmaze" in usadas) {
            Nota("Datos de series de TVmaze (CC BY-SA).", size = 11f)
        }
        if ("playmax" in usadas) {
            Nota("Este producto utiliza la API de PlayMax pero no está respaldado ni certificado por PlayMax.", size = 11f)
        }
        if ("motn" in usadas) {
            Nota("La información de dónde ver procede de Streaming Availability API by Movie of the Night.", size = 11f)
            Nota("https://www.movieofthenight.com/about/api", size = 11f)
        }
        if ("simkl" in usadas) {
            // Tapping opens the Simkl website through the app context.
            Box(modifier = Modifier.clickable { abrirWeb(app, "https://simkl.com") }) {
                Texto(Traducir.t("Calendario de series y anime de Simkl.") + "  ↗", size = 11f, color = Piel.ROSA)
            }
        }
        // Fallos de las secciones: mensajes de fuentes conocidas que no son
        // un número ni "Nada en estas fechas.".
        val fallos = Estrenos.dichas.filter { (id, mensaje) ->
            mensaje.toIntOrNull() == null && mensaje != "Nada en estas fechas." &&
                id in Estrenos.FUENTES.map { it.id }
        }
        for ((id, mensaje) in fallos) {
            // first cannot throw here, because fallos only keeps ids that appear in FUENTES.
            val nombre = Estrenos.FUENTES.first { it.id == id }.nombre
            Nota(nombre + ": " + mensaje, size = 11f, color = Piel.ROJO)
        }
    }
}

/** Selector de país; la primera opción deja el país del aparato. */
@Composable
fun SelectorPais(
    estrenos: FiltrosEstrenos,
    ancho: Float = 300f,
    alElegir: (String) -> Unit,
) {
    val paises = remember { Paises.todos() }
    // Built once per paises list, so the device country in the first label is read when the
    // selector is first composed.
    val nombres = remember(paises) {
        listOf("Automático (" + Paises.nombre(Paises.delAparato()) + ")") +
            paises.map { Paises.nombre(it) }
    }
    // Option 0 is "Automático", so a stored country sits one place later than in paises. An empty
    // country maps to 0, and a country missing from the list also lands on 0 because indexOf gives
    // -1.
    val pos = if (estrenos.pais.isEmpty()) 0 else paises.indexOf(estrenos.pais) + 1
    // This is the inverse of pos: choosing 0 stores "", and any other position stores paises[pos -
    // 1].
    Selector("País", nombres, pos, { pos -> alElegir(if (pos == 0) "" else paises[pos - 1]) }, ancho)
}

/**
 * Tira de chips con desplazamiento lateral; cada tira guarda su estado
 * con su propia clave ("chips " + s).
 */
@Composable
fun TiraDeChips(s: String, contenido: @Composable () -> Unit) {
    val t = LocalMedidas.current
    Box(modifier = Modifier.fillMaxWidth().correDeLado("chips $s")) {
        NavFila(
            Modifier.padding(horizontal = t.margen),
            s,
            espacio = 8.dp,
            alineacion = Alignment.CenterVertically,
        ) {
            contenido()
        }
    }
}
