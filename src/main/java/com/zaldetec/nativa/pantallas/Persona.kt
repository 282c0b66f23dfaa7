/*
 * Shows a person's profile screen from a TMDB JSON object: a header with photo, name, tags, life
 * dates and a collapsible biography, followed by a paged filmography. PantallaPersona starts from
 * whatever Tmdb.personaGuardada holds for pid, and launches pantallaPersonaCarga to fill the
 * persona and intentado states; until a person exists it shows a spinner or an error. Once it has
 * the person, it flattens the cast and crew credits into ObraDePersona entries, merged per credit
 * type and work. It then filters them by the chosen role tab and, optionally, by what Dedicados
 * reports the user has. vida builds the birth, death and age line, and cargarGeneros requests
 * genres once per distinct media type.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import java.time.LocalDate
import java.time.Period
import org.json.JSONObject

// Ficha de persona: cabecera con foto, datos y biografía, y la filmografía
// filtrable por rol o por lo que tiene el usuario.
private val OFICIOS = mapOf(
    "Acting" to "Interpretación", "Directing" to "Dirección", "Writing" to "Guion",
    "Production" to "Producción", "Sound" to "Música y sonido", "Camera" to "Fotografía",
    "Editing" to "Montaje", "Creator" to "Creación", "Art" to "Dirección de arte",
    "Costume & Make-Up" to "Vestuario y maquillaje", "Visual Effects" to "Efectos visuales",
    "Crew" to "Equipo", "Lighting" to "Iluminación")

// créditos de "relleno" (no son la obra en sí), retirándolos de la filmografía:
private val RELLENO = Regex("(?i)\\b(self|himself|herself|themselves|archive|thanks|él mismo|ella misma)\\b")

@Composable
fun PantallaPersona(app: App, pid: String) {
    val medidas = LocalMedidas.current
    val escala = LocalEscala.current
    // The initial value comes from the saved lookup, so a person already stored renders
    // immediately without waiting for the effect.
    val persona = remember { mutableStateOf(Tmdb.personaGuardada(pid)) }
    // Se ha terminado de intentar la carga (con o sin éxito).
    val intentado = remember { mutableStateOf(persona.value != null) }

    // Keyed on pid, so navigating to another person restarts the load. Both states are handed over
    // so the loader can publish the result and mark the attempt finished.
    LaunchedEffect(pid) { pantallaPersonaCarga(pid, persona, intentado) }

    val p = persona.value
    // With no person yet, intentado picks between the spinner (still loading) and the error text
    // (attempt finished without data). The early return keeps the rest of the screen from touching
    // a null object.
    if (p == null) {
        Column(Modifier.fillMaxSize().padding(if (intentado.value) 60.dp else 80.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            if (!intentado.value) {
                CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
                Texto("Cargando…", 14f, Piel.TENUE)
            } else Texto("No se ha podido cargar esta persona.", 15f, Piel.ROJO)
        }
        return
    }

    // Recomputed only when the person object changes. A missing combined_credits yields an empty
    // list rather than a failure.
    val obras = remember(p) {
        val cc = p.optJSONObject("combined_credits") ?: JSONObject()
        val merged = HashMap<String, ObraDePersona>()
        for ((arr, tipoCred) in listOf(cc.optJSONArray("cast") to "reparto", cc.optJSONArray("crew") to "equipo")) {
            if (arr == null) continue
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                // Only "movie" and "tv" credits survive; anything else, including a missing
                // media_type, is skipped.
                val tipo = when (item.optString("media_type")) { "movie" -> "pelicula"; "tv" -> "serie"; else -> null } ?: continue
                val gids = item.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
                // A work is dropped if any one of its genre ids is in Tmdb.GENEROS_FUERA, even if
                // its other genres are allowed.
                if (gids.any { it in Tmdb.GENEROS_FUERA }) continue
                val papel = item.optString(if (tipoCred == "reparto") "character" else "job")
                // Cast uses the character name and crew the job. An empty role never matches
                // RELLENO, so uncredited roles are kept. "Himself" or "Archive Footage" are
                // removed.
                if (RELLENO.containsMatchIn(papel)) continue
                // The credit type is part of the key, so someone who both acted in and directed a
                // work gets two separate entries, one under each tab.
                val clave = "$tipoCred ${item.optString("media_type")}/${item.optLong("id")}"
                val previo = merged[clave]
                // Repeated credits for the same work merge their roles: "Doctor" then "Narrator"
                // gives "Doctor · Narrator". A role already contained as a substring, or an empty
                // one, leaves the entry unchanged.
                if (previo != null) { if (papel.isNotEmpty() && papel !in previo.papel) merged[clave] = ObraDePersona(previo.o, "${previo.papel} · $papel", tipoCred) }
                else merged[clave] = ObraDePersona(Obra.de(item, tipo), papel, tipoCred)
            }
        }
        merged.values.sortedByDescending { it.o.fecha }
    }
    // Falls back to the raw department text when there is no translation, and is empty when the
    // field is missing.
    val oficio = OFICIOS[p.optString("known_for_department")] ?: p.optString("known_for_department")
    // Pestañas para filtrar la filmografía por rol: (id, texto, total).
    val filtros = listOf(Triple("reparto", "Interpretación", obras.count { it.como == "reparto" }),
                         Triple("equipo", "Dirección y equipo", obras.count { it.como == "equipo" })).filter { it.third > 0 }
    // Si la persona no es conocida por interpretar, el equipo va primero.
    val filtrosOrdenados = if (p.optString("known_for_department") == "Acting") filtros
        else filtros.sortedWith { a, b -> compareValues(a.first != "equipo", b.first != "equipo") }
    // Not keyed, so the selection survives recompositions. If neither tab has works, it defaults
    // to "reparto", which then simply shows the empty message.
    val filtroSel = remember { mutableStateOf(filtrosOrdenados.firstOrNull()?.first ?: "reparto") }
    // Keyed on the selected tab, so switching tabs resets the page size to 15.
    val limite = remember(filtroSel.value) { mutableIntStateOf(15) }

    val soloTengo = remember { mutableStateOf(false) }
    val leerMas = remember { mutableStateOf(false) }

    val pad = if (medidas.movil) medidas.margen else medidas.margen + 16

    // Runs once while this branch stays composed, passing every work's type and id even though
    // only the types are used.
    LaunchedEffect(Unit) {
        app.cargarGeneros(obras.map { it.o.tipo to it.o.tmdb })
    }

    Column(
        Modifier.fillMaxSize().rebote().correVertical("persona").hueco(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
    NavColumna(nombre = "persona") {
        // Cabecera: foto y datos en fila; en móvil, uno debajo del otro.
        NavColumna(Modifier.fillMaxWidth()
            .then(if (medidas.movil) Modifier
                  else Modifier.background(Brush.radialGradient(listOf(Piel.RESPLANDOR, Piel.FONDO), center = Offset.Zero, radius = 1600f)))
            .padding(start = pad.dp, top = if (medidas.movil) 20.dp else 30.dp,
                end = pad.dp, bottom = if (medidas.movil) 12.dp else 20.dp),
            nombre = "cabecera", entradaInicio = true) {
            // Foto
            val retrato = @Composable {
                // On phones the portrait is a fixed 140×210 scaled by escala. Otherwise it is the
                // poster size shrunk by 20 and 30 scaled units.
                val (fw, fh) = if (medidas.movil) (140f * escala) to (210f * escala)
                               else (medidas.anchoPoster - 20f * escala) to (medidas.altoPoster - 30f * escala)
                Box(Modifier.size(fw.dp, fh.dp).clip(RoundedCornerShape(14.dp)).background(Piel.TARJETA),
                    contentAlignment = Alignment.Center) {
                    val foto = p.optString("profile_path")
                    // An empty profile_path shows a placeholder person icon instead of loading an
                    // image.
                    if (foto.isEmpty()) Icon(Icons.Default.Person, null, Modifier.size(60.dp), tint = Piel.BORDE)
                    else AsyncImage(Tmdb.imagen(foto, "h632", false), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            // Datos: nombre, etiquetas, fechas y biografía
            val datos: @Composable (Modifier) -> Unit = { modifier ->
                Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    val nombre = p.optString("name")
                    Texto(nombre, if (medidas.movil) medidas.tituloGrande / escala else if (medidas.media) 30f else 40f,
                        Piel.TEXTO, peso = FontWeight.ExtraBold)
                    NavFilaPartida(espacio = 8.dp) {
                        if (oficio.isNotEmpty()) Etiqueta(oficio, Piel.ROSA, Color(0x22FFFFFF))
                        // Counts distinct work keys, so a work credited in both cast and crew
                        // counts once here. The "obras" tag below counts both entries.
                        val disp = obras.map { it.o.clave }.toSet().count { Dedicados.tengo(it) }
                        if (disp > 0) Etiqueta("$disp disponibles", Piel.VERDE, Color(0x1A34D399), Icons.Default.CheckCircle)
                        Etiqueta("${obras.size} obras", Piel.TEXTO, Color(0x22FFFFFF))
                    }
                    // The line is omitted entirely when vida finds nothing usable.
                    vida(p).takeIf { it.isNotEmpty() }?.let { Texto(it, 13f, Piel.TENUE) }
                    val bio = p.optString("biography")
                    val cortada = remember { mutableStateOf(false) }
                    // cortada is only updated while collapsed. Once expanded, nothing overflows,
                    // and updating it then would hide the "Leer menos" toggle.
                    Texto(bio.ifEmpty { "Sin biografía." }, 14f, Color(0xE6FFFFFF), maxLineas = if (leerMas.value) Int.MAX_VALUE else 7,
                        alMedir = { if (!leerMas.value) cortada.value = it.hasVisualOverflow })
                    // The toggle only appears when the collapsed bio is cut at 7 lines.
                    if (cortada.value) NavFila(nombre = "leer más") {
                        // The same label is passed to Enfocable as its name and drawn inside it.
                        val texto = if (leerMas.value) "Leer menos" else "Leer más"
                        Enfocable(texto, radio = 8.dp, onClick = { leerMas.value = !leerMas.value }) {
                            Box(Modifier.padding(8.dp, 4.dp)) { Texto(if (leerMas.value) "Leer menos" else "Leer más", 13f, Piel.ROSA) }
                        }
                    }
                }
            }
            // Phones stack the centred portrait above the data. Wider screens put them side by
            // side, with the data taking the remaining width.
            if (medidas.movil) Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { retrato() }
                datos(Modifier.fillMaxWidth())
            } else Row(horizontalArrangement = Arrangement.spacedBy(((if (medidas.media) 24f else 36f) * escala).dp),
                verticalAlignment = Alignment.Top) {
                retrato()
                datos(Modifier.weight(1f))
            }
        }

    Column(Modifier.padding(horizontal = pad.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // Título de la filmografía con los filtros
        val cabeceraObras = @Composable {
            Texto("Filmografía", 20f, Piel.TEXTO, FontWeight.Bold)
            NavFilaPartida(nombre = "filmografía", espacio = 8.dp) {
                for ((id, texto, total) in filtrosOrdenados) Chip("$texto · $total", filtroSel.value == id, { filtroSel.value = id })
                // The checkbox only appears when Dedicados has titles. Toggling it resets the page
                // size explicitly, because limite is keyed on the tab, not on this flag.
                if (Dedicados.titulos.isNotEmpty()) Casilla("Solo lo que tengo", soloTengo.value, { soloTengo.value = it; limite.intValue = 15 })
            }
        }
        if (medidas.movil) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            cabeceraObras()
        } else Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            cabeceraObras()
        }
        // Both filters apply together: the selected credit type, and, when soloTengo is on, only
        // works Dedicados reports as owned.
        val filtradas = obras.filter { it.como == filtroSel.value && (!soloTengo.value || Dedicados.tengo(it.o.clave)) }
        if (filtradas.isEmpty()) Texto("Nada por aquí.", 13f, Piel.TENUE)
        val hayMas = filtradas.size > limite.intValue
        // The clave string changes whenever the tab or the checkbox changes, e.g.
        // "obras|equipo|true".
        RejillaOFila("obras", clave = "obras|${filtroSel.value}|${soloTengo.value}") {
            // Keyed by the work's own key, so each poster keeps its identity as the list is
            // re-filtered or grows.
            for (op in filtradas.take(limite.intValue)) key(op.o.clave) {
                Cartel(op.o,
                    listOf(op.o.anio, op.papel).filter { it.isNotEmpty() }.joinToString(" · "),
                    onClic = { app.ir(Vista.Ficha(op.o.tipo, op.o.tmdb)) },
                    onLargo = { menuDelCartel(app, op.o) }, onFoco = {})
            }
            // Each press shows 15 more. With 40 works the list shows 15, then 30, then 40, and the
            // button disappears because 40 is not above 45.
            if (hayMas) key(filtroSel.value, soloTengo.value) { CajaVerMas(false) { limite.intValue += 15 } }
        }
        Box(Modifier.height(40.dp))
    }
    }
    }
}

// Fila de datos vitales: nació / murió (calcula la edad) / edad si vive.
private fun vida(p: JSONObject): String {
    // Empty strings become null, so missing fields are treated the same as absent ones.
    val nac = p.optString("birthday").ifEmpty { null }
    val mue = p.optString("deathday").ifEmpty { null }
    val lugar = p.optString("place_of_birth").ifEmpty { null }
    val partes = ArrayList<String>()
    // Returns whole years between the dates, or null when the start date does not parse as ISO
    // yyyy-MM-dd.
    fun edad(desde: String, hasta: LocalDate): Int? {
        return try {
            Period.between(LocalDate.parse(desde), hasta).years
        } catch (e: Exception) { null }
    }
    if (nac != null) {
        val fecha = fechaLarga(nac)
        // If fechaLarga cannot format the date, the birth text is left out, even when the place is
        // known.
        if (fecha != null) partes += if (lugar != null) "Nació el $fecha en $lugar" else "Nació el $fecha"
    }
    if (mue != null) {
        val e = if (nac != null) {
            // An unparseable death date falls back to today for the age. Born 1950-03-10 and died
            // 2020-01-05 gives 69 years.
            val hasta = try { LocalDate.parse(mue) } catch (ex: Exception) { LocalDate.now() }
            edad(nac, hasta)
        } else null
        val fecha = fechaLarga(mue)
        if (fecha != null) partes += if (e != null) "Murió el $fecha ($e años)" else "Murió el $fecha"
    } else if (nac != null) { val e = edad(nac, LocalDate.now()); if (e != null) partes += "$e años" }
    // Parts are joined with " · ", giving an empty string when nothing was added.
    return partes.joinToString(" · ")
}

/** Trae los géneros de los tipos (película, serie) de las obras de la lista. */
private suspend fun App.cargarGeneros(obras: List<Pair<String, String>>) {
    // Only the first element of each pair is used, so at most one request is made per distinct
    // type.
    for (tipo in obras.map { it.first }.distinct()) Tmdb.generos(tipo)
}
