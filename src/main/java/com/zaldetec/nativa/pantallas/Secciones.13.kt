package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.DeTvdb
import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.ui.FormaActual
import kotlinx.coroutines.delay
import org.json.JSONObject

// Estado de cada sección, por id y huella del catálogo; se vacía cuando cambian los catálogos.
private val estados = HashMap<String, EstadoSeccion>()

private var estadosDe = -1

fun estadoDe(id: String): EstadoSeccion {
    // The -1 start never equals a change count, so the first call syncs; any later change to
    // Catalogos.cambiados drops every cached state.
    if (estadosDe != Catalogos.cambiados) {
        estados.clear()
        estadosDe = Catalogos.cambiados
    }
    // The key includes the catalogue's fingerprint, so an edited catalogue with the same id gets a
    // fresh state.
    return estados.getOrPut("$id#${Catalogos.huellaDe("cat:$id")}") { EstadoSeccion() }
}

// Fila única según el ajuste; nunca en móvil.
fun filaUnica() = Ajustes.si("fila_unica", true) && !FormaActual.movil

// IMDb id + título → DeTvdb (caché de ImagenesTvdb). Inactivo, null.
@Composable
fun imagenesTvdb(imdbId: String?, titulo: String = "", tipo: Boolean = true): DeTvdb? {
    val activo = tipo && imdbId != null && ImagenesTvdb.activo
    val r = remember(imdbId, activo) {
        mutableStateOf(if (activo) ImagenesTvdb.yaSabido(imdbId!!) else null)
    }
    // Hasta tres intentos, un minuto entre cada uno, mientras no haya un resultado válido.
    if (activo) LaunchedEffect(imdbId) {
        for (i in 0 until 3) {
            val v = r.value
            // A NADA result or a stale one triggers a new lookup; a valid, fresh one ends the loop
            // at once.
            if (v != null && v != DeTvdb.NADA && !ImagenesTvdb.viejo(v)) return@LaunchedEffect
            val d = ImagenesTvdb.de(imdbId!!, titulo)
            r.value = d
            if (d != DeTvdb.NADA) return@LaunchedEffect
            // After three NADA results the loop ends and NADA is returned as it stands.
            delay(60_000L)
        }
    }
    return r.value
}

// Precarga las filas de una sección: devuelve la primera obra permitida y hasta 8 permitidas de cada
// una de las dos primeras filas. Usa las mismas llaves que la pantalla (id + versión).
suspend fun precargarSeccion(id: String): Pair<Obra?, List<Obra>> {
    val ordenes = mutableListOf<List<Obra>>()
    val todas = Catalogos.deLaSeccion(Catalogos.leer(), id)
    val crudo = todas.filter { !Catalogos.esLocal(it) || conLocal(it.tipo) }
    val locals = crudo.filter { Catalogos.esLocal(it) }
    val ajenas = crudo.filter { !Catalogos.esLocal(it) }
    when {
        // un solo catálogo remoto sin especial: se carga en su propio estado de sección
        ajenas.size == 1 && ajenas[0].especial == null && (locals.isEmpty() || !filaUnica()) -> {
            val c = ajenas[0]
            val estE = estadoDe(c.id)
            // A section already loading or already filled is reused as is, not fetched again.
            if (!estE.buscando && estE.obras.isEmpty()) {
                estE.version = versionDeCatalogo(c)
                traerDeSeccion(c, estE, if (filaUnica()) 15 else 20)
            }
            ordenes.add(estE.obras.toList())
        }
        // un único catálogo y local: nada que precargar
        crudo.size == 1 && Catalogos.esLocal(crudo[0]) -> Unit
        // el resto: una fila por catálogo remoto; los especiales se omiten
        else -> ajenas.forEach { c ->
            if (c.especial == null && !Catalogos.esLocal(c)) {
                val clave = "cat:${c.id}"
                precargarFila(clave, versionDeCatalogo(c)) { fuenteDePrecarga(c) }
                ordenes.add(filaDe("cat:${c.id}").obras.toList())
            }
        }
    }
    // One entry per row, in row order: the row's first allowed work; rows with none allowed are
    // dropped.
    val orden = ordenes.mapNotNull { at -> at.firstOrNull(::permitidaObra) }
    return Pair(
        orden.firstOrNull(),
        ordenes.take(2).flatMap { at -> at.filter(::permitidaObra).take(8) }
    )
}

// Fuente con la que se precarga la fila de un catálogo.
private fun fuenteDePrecarga(cat: Catalogo) = Catalogos.fuente(cat)

private fun permitidaObra(o: Obra) = Parental.permitida(o)

// Sin carteles encendidos no se pregunta.
fun preguntaSolo() = !Disponibles.cartelesEncendidos()

// TVDB inactivo, o un resultado conocido sin cartel.
fun sinCartelDeTvdb(tvdb: DeTvdb?) = !ImagenesTvdb.activo || (tvdb != null && tvdb.cartel == null)

// Solo adoptamos el json si es de ESTA obra; si no, o sin título ni nombre, queda el título de la obra.
fun tituloDe(o: Obra, json: JSONObject?): String {
    // optLong gives 0 when "id" is missing, and the result is compared as text with o.tmdb;
    // "_libre" data is refused unless Tmdb.esLibre.
    if (json == null || json.optLong("id").toString() != o.tmdb || (!Tmdb.esLibre && json.has("_libre"))) return o.titulo
    return json.optString("title").ifEmpty { json.optString("name") }.ifEmpty { o.titulo }
}
