/*
 * Renders the Compose UI for shared and followed catalog pieces: a read-only sheet for a followed
 * catalog, a dialog that publishes a piece under a code and changes its visibility, and a dialog
 * that looks up a code and follows what it finds. Network calls go through CompartirRed inside
 * coroutines launched on app.nav.alcance, local changes go through Compartir, and guardarCatalogos
 * persists them. Both dialogs are opened with app.encima and closed with app.cerrarEncima, and
 * their state lives in remember blocks, so it lasts only while the overlay is shown. An ocupado
 * flag guards each async action so that taps during a running request are ignored, and errors are
 * kept in state and shown in red.
 */
package com.zaldetec.nativa.pantallas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.CompartirRed
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.catalogo.Seguida
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.TituloParte
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.LocalEscala as localEscala
import com.zaldetec.nativa.ui.LocalMedidas as localMedidas
import kotlinx.coroutines.launch

/**
 * Tinted banner: the background is the given color at 14% alpha and the icon uses the full color;
 * the default is pink.
 */
@Composable
fun AvisoCompartir(texto: String, color: Color = Piel.ROSA) {
    Row(
        Modifier.fillMaxWidth()
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Info, null, Modifier.size(aEscala(17f)), color)
        Texto(texto, 13f, Piel.TEXTO)
    }
}

@Composable
fun AvisoSeguida(seguida: Seguida) {
    // An empty creator becomes an ellipsis so the sentence still reads as "Es de …".
    val dueno = seguida.creador.ifEmpty { "…" }
    AvisoCompartir("Es de $dueno. La sigues y recibes sus cambios.")
    // The retirement warning stacks in yellow under the first notice instead of replacing it.
    if (seguida.retirada) AvisoCompartir(
        "El dueño ya no la comparte. Se puede guardar como propia.", Piel.AMARILLO)
}

/** Ficha de un catálogo seguido: sus reglas en modo lectura y las acciones para quedárselo o dejarlo. */
@Composable
fun CatalogoSeguido(app: App, cat: ConfCatalogos, c: Catalogo, alVolver: (String) -> Unit) {
    // Nothing is drawn unless the catalog is actually followed.
    val s = c.seguida ?: return
    AvisoSeguida(s)
    // Only "pelicula" and "serie" have their own labels; any other tipo, such as "ambas", falls
    // back to "Películas y series".
    Dato("Qué da", mapOf("pelicula" to "Películas", "serie" to "Series")[c.tipo] ?: "Películas y series")
    // false keeps the source names untranslated.
    Dato("Datos de", if (Catalogos.fuenteElegida(c) == "tmdb") "TMDB" else "CineNube", false)
    DatosDeFiltros(c.filtros, c.tipo)
    // The order label comes from the ORDENES_CAT pairs, and an unknown key falls back to
    // "Destacadas". A direction is appended only for other orders, e.g. "Título · Ascendente".
    Dato(
        "Orden",
        Traducir.t(Catalogos.ORDENES_CAT.toMap()[c.orden] ?: "Destacadas") +
            if (c.orden != "destacadas") " · " + Traducir.t(if (c.asc) "Ascendente" else "Descendente") else "",
        false,
    )
    if (Catalogos.enPausa(c)) {
        Nota("Sin clave de TMDB, algunas reglas están en pausa. Se reactivan al añadirla.",
            12f, Piel.AMARILLO)
    }
    Nota("Se puede elegir su sección, ocultarla o moverla. Para editar el resto, guárdala como propia.", 12f)

    NavFila(nombre = "cat:${c.id}: seguida", separacion = 10.dp) {
        // Makes the own copy first, stops counting this device as a follower, persists so the
        // saved config includes the copy, and only then navigates to the new id.
        Boton("Guardar como mía", {
            val nueva = Compartir.comoMia(cat, Compartir.Pieza(null, c))
            CompartirRed.contar(s.codigo, false)
            guardarCatalogos(app, cat)
            alVolver(nueva.id)
            app.avisar("Ya es tuyo: puedes cambiarlo a tu gusto.")
        }, Icons.Rounded.ContentCopy, Estilo.CONTORNO, etiqueta = "cat:${c.id}: como mía")
        // The action block is handed to DosVeces together with a second-press prompt. It removes
        // the piece, drops the follower count, saves with the "Crear catálogo" label, and
        // navigates with an empty id.
        DosVeces("Dejar de seguir", "¿Dejar de seguir? Pulsa otra vez",
            Icons.Rounded.LinkOff, Piel.ROJO, Estilo.TENUE, accion = "cat:${c.id}: dejar de seguir") {
            Compartir.quitar(cat, Compartir.Pieza(null, c))
            alBorrarCompartida(Compartir.Pieza(null, c))
            guardarCatalogos(app, cat, "Crear catálogo")
            alVolver("")
            app.avisar("Ya no lo sigues.")
        }
    }
}

@Composable
fun Dato(etiqueta: String, valor: String, traducir: Boolean = true) {
    // An empty value hides the whole row, which is how DatosDeFiltros leaves out unused filters.
    if (valor.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // The label is translated here, so traducir = false stops it from being translated a
        // second time.
        Texto("${Traducir.t(etiqueta)}:", 13f, Piel.TENUE, traducir = false)
        Texto(valor, 13f, Piel.TEXTO, traducir = traducir)
    }
}

/** Resumen legible de los filtros de un catálogo; los que no se usan no salen. */
@Composable
fun DatosDeFiltros(filtros: Filtros, tipo: String) {
    // If the genre labels come back empty, Dato hides this row.
    Dato("Géneros", Generos.etiquetas(filtros.generos), false)
    // The any/all mode is shown only with two or more genres, because with one genre both modes
    // behave the same.
    if (filtros.generos.size > 1) {
        Dato("Géneros", if (filtros.todos) "Todos los elegidos" else "Cualquiera de ellos")
    }
    Dato("Excluir géneros", Generos.etiquetas(filtros.sinGeneros), false)
    if (filtros.desde != null || filtros.hasta != null) {
        // Open ends are filled in: desde 1990 with no hasta gives "1990–hoy", and hasta 2000 alone
        // gives "…–2000".
        Dato("Años", "${filtros.desde ?: "…"}–${filtros.hasta ?: Traducir.t("hoy")}", false)
    }
    if (filtros.plataformas.isNotEmpty()) {
        // Platform ids are looked up as strings in nombresPlataformas; a missing or empty name
        // falls back to the numeric id itself.
        val nombres = filtros.plataformas.map { id ->
            filtros.nombresPlataformas[id.toString()]?.ifEmpty { null } ?: id.toString()
        }
        Dato("Plataformas", nombres.joinToString(", "), false)
    }
    if (filtros.nota > 0.0) {
        // Sin decimales cuando la nota es entera.
        val nota = if (filtros.nota % 1.0 == 0.0) filtros.nota.toInt().toString() else filtros.nota.toString()
        Dato("Nota mínima", "$nota o más")
    }
    if (filtros.votos > 0) {
        Dato("Votos mínimos", conMiles(filtros.votos), false)
    }
    if (filtros.idioma.isNotEmpty()) {
        Dato("Idioma original",
            IDIOMAS_EXPLORAR.firstOrNull { it.first == filtros.idioma }?.second ?: filtros.idioma)
    }
    // "ambas" expands to both types so that duration still shows; a series-only catalog skips it.
    val tipos = if (tipo == "ambas") listOf("pelicula", "serie") else listOf(tipo)
    if ("pelicula" in tipos) {
        // A max of 0 or less means no upper bound: (90, 0) gives "Más de 90 min", (0, 120) gives
        // "Menos de 120 min", and (80, 120) gives "80–120 min". The first branch is checked first.
        filtros.duracion?.let { (min, max) ->
            Dato("Duración", when {
                max <= 0 -> "Más de $min min"
                min <= 0 -> "Menos de $max min"
                else -> "$min–$max min"
            }, false)
        }
    }
}

/** Etiqueta traducida de la marca de una pieza compartida o seguida; null si no tiene. */
fun marcaDe(pieza: Compartir.Pieza): String? =
    Compartir.marca(pieza.compartida, pieza.seguida)?.let { Traducir.t(it) }

/** Lo que se va a seguir, tal como lo tiene su dueño. */
@Composable
private fun VistaPrevia(leida: Compartir.Leida, avisoSeguida: String?) {
    // A catalog is tried only when no collection came out, which includes a "coleccion" type whose
    // comoColeccion returns null.
    val col = if (leida.tipo == "coleccion") leida.comoColeccion() else null
    val cat = if (col == null) leida.comoCatalogo() else null
    CajaCatalogos(false, "importar: vista previa") {
        Texto(if (col != null) "Colección" else "Catálogo", 12f,
            Piel.ROSA, FontWeight.SemiBold)
        // The title falls back from the collection's name to the catalog's name and then to the
        // raw nombre.
        Texto(col?.nombre ?: cat?.nombre ?: leida.nombre,
            17f, Piel.TEXTO, FontWeight.Bold, traducir = false)
        Texto(if (leida.creador.isEmpty()) "De otra persona" else "De ${leida.creador}", 13f, Piel.TENUE)

        Texto((col?.let { Catalogos.describirColeccion(it) }
            ?: cat?.let { Catalogos.describir(it) } ?: ""), 13f, Piel.TEXTO)

        // listOfNotNull drops the hand-added count when the manual list is empty. A missing tipo
        // uses the key "ambas", which is not in the map, so it becomes "Películas y series".
        val datos = listOfNotNull(
            mapOf("pelicula" to "Películas", "serie" to "Series")[col?.tipo ?: cat?.tipo ?: "ambas"]
                ?: "Películas y series",
            col?.manual?.takeIf { it.isNotEmpty() }?.let { "${it.size} a mano" },
            when (leida.seguidores) {
                0 -> "Aún no la sigue nadie"
                1 -> "1 persona la sigue"
                else -> "${conMiles(leida.seguidores)} personas la siguen"
            },
        )
        // Each piece is translated separately before joining, so the joined string is not
        // translated again.
        Texto(datos.joinToString(" · ") { Traducir.t(it) }, 12f, Piel.TENUE, traducir = false)

        val enPausa = (col?.let { Catalogos.enPausa(it) }
            ?: cat?.let { Catalogos.enPausa(it) } ?: false)
        if (enPausa) Texto(
            "Sin clave de TMDB se pausan algunas reglas (temas, productora, país, plataformas y nota). Los títulos añadidos a mano, los géneros, los años y las personas funcionan siempre.",
            12f, Piel.AMARILLO)
        // Priority: a retired piece warns first, then an already-followed warning, and otherwise
        // the generic note.
        if (leida.retirada) Texto("El dueño ya no la comparte.", 13f, Piel.AMARILLO)
        else if (avisoSeguida != null) Texto(avisoSeguida, 13f, Piel.AMARILLO)
        else Nota("Se muestra tal como la tiene su dueño y recibe sus cambios. «Guardar como mía» crea una copia propia.")
    }
}

/** Al borrar una pieza deja de contarse como seguida y se retira lo que tenía compartido. */
fun alBorrarCompartida(pieza: Compartir.Pieza) {
    // A piece can be both followed and shared, so both branches may run.
    pieza.seguida?.let { CompartirRed.contar(it.codigo, false) }
    pieza.compartida?.let { CompartirRed.alBorrar(it.codigo) }
}

/**
 * The clip is labelled "CineNube"; any exception from the clipboard is swallowed, and "Copiado" is
 * then not shown.
 */
private fun copiar(app: App, texto: String) {
    try {
        val cm = app.actividad?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("CineNube", texto))
        app.avisar("Copiado")
    } catch (e: Exception) {
        // Si el portapapeles falla no se avisa de nada.
    }
}

/** Diálogo para publicar una pieza con un código, cambiar su visibilidad o dejar de compartirla. */
fun dialogoCompartir(
    app: App,
    c: ConfCatalogos,
    p: Compartir.Pieza,
    alCambiar: () -> Unit = {},
) {
    // The label chosen matches the etiqueta of the main button in each case: Cerrar without an
    // account, Compartir when not yet published, Copiar when published.
    val sujeto = if (!CompartirRed.hayCuenta()) "compartir: cerrar"
        else if (p.compartida == null) "compartir: compartir" else "compartir: copiar"
    app.encima(sujeto) {
    val medidas = localMedidas.current
    val portatil = localEscala.current
    // compEstado and the other holders are kept as MutableState objects so that
    // dejarDeCompartirPieza can write into them; the delegated vars read the same state.
    val compEstado = remember { mutableStateOf(p.compartida) }
    var comp by compEstado
    var vis by remember { mutableStateOf(p.compartida?.visibilidad ?: "codigo") }
    // Starts from the published creator if it is non-empty, otherwise from
    // CompartirRed.creadorDeFabrica().
    var creador by remember { mutableStateOf(p.compartida?.creador?.ifEmpty { null } ?: CompartirRed.creadorDeFabrica()) }
    val ocupadoEstado = remember { mutableStateOf(false) }
    var ocupado by ocupadoEstado
    val errorEstado = remember { mutableStateOf<String?>(null) }
    var error by errorEstado

    // Publica la pieza (o la actualiza) con la visibilidad v y el creador escrito.
    fun hacer(v: String) {
        // Ignores calls while a request runs. vis changes only after compartir succeeds, so a
        // failed attempt leaves the selected chip unchanged. The error text falls back when the
        // message is null or empty, and finally always clears ocupado.
        if (ocupado) return
        ocupado = true
        error = null
        app.nav.alcance.launch {
            try {
                comp = CompartirRed.compartir(p, v, creador)
                vis = v
                // When a code exists, the save passes the "compartir: copiar" label, which is the
                // Copiar button's etiqueta.
                guardarCatalogos(app, c, if (comp != null) "compartir: copiar" else null)
                alCambiar()
            } catch (e: Exception) {
                error = e.message?.ifEmpty { null } ?: "No se ha podido. Prueba otra vez."
            } finally {
                ocupado = false
            }
        }
    }

    // The dialog is 640 scaled units wide; anchoUtil takes 60 off the width medidas allows.
    val ancho = 640f * portatil
    val anchoUtil = medidas.anchoDialogo(ancho) - 60f
    Dialogo("Compartir", ancho) {
        // Height is 600 times the scale, capped at screen height minus 160, with a floor of 300.
        // At scale 1 and alto 700 that gives 540; at alto 400 the cap gives 240, which becomes 300
        // because the floor is applied last.
        val altoMax = (600f * portatil).coerceAtMost(medidas.alto - 160f)
            .coerceAtLeast(300f)
        Box(
            Modifier.heightIn(max = altoMax.dp).verticalScroll(rememberScrollState()),
        ) {
        NavColumna(nombre = "compartir", separacion = 12.dp) {
        Texto(p.nombre, 15f, Piel.TEXTO, FontWeight.SemiBold, lineas = 1, traducir = false)
        // Without an account only the note and Cerrar are drawn; return@NavColumna ends the column
        // early.
        if (!CompartirRed.hayCuenta()) {
            Nota("Para compartir hace falta una cuenta (Ajustes → Cuenta).", 13f, Piel.TEXTO)
            NavFila(nombre = "compartir: abajo") { Boton("Cerrar", { app.cerrarEncima() }, estilo = Estilo.TENUE, etiqueta = "compartir: cerrar") }
            return@NavColumna
        }
        // Taken into a local val so it can be smart-cast, since comp is a delegated var.
        val compartida = comp
        if (compartida != null) {
            // The copy buttons are built once and placed in either layout below.
            val copiarBotones = @Composable {
                NavFilaPartida(nombre = "compartir: copiar", espacio = 10.dp) {
                    Boton("Copiar", { copiar(app, Compartir.mostrar(compartida.codigo)) },
                        Icons.Rounded.ContentCopy, Estilo.CONTORNO, etiqueta = "compartir: copiar")
                    Boton("Copiar enlace", { copiar(app, Compartir.enlace(compartida.codigo)) },
                        Icons.Rounded.Link, Estilo.CONTORNO, etiqueta = "compartir: copiar enlace")
                }
            }
            // En el móvil el código va grande y encima del QR; en pantallas anchas, al lado.
            if (medidas.movil) {
                Texto(Compartir.mostrar(compartida.codigo), 40f, Piel.TEXTO,
                    FontWeight.Bold, traducir = false)
                Qr(Compartir.enlace(compartida.codigo),
                    "Escanéalo con el móvil para seguirla allí. No hace falta cuenta.")
                copiarBotones()
            } else {
                Qr(Compartir.enlace(compartida.codigo),
                    "Escanéalo con el móvil para seguirla allí. No hace falta cuenta.") {
                    Texto(Compartir.mostrar(compartida.codigo), 36f, Piel.TEXTO,
                        FontWeight.Bold, traducir = false)
                    copiarBotones()
                }
            }
        } else {
            Nota("Quien tenga el código la sigue tal como está y recibe tus cambios, sin poder modificarla.",
                13f, Piel.TEXTO)
        }

        TituloParte("Visibilidad")
        NavFilaPartida(nombre = "compartir: visibilidad", espacio = 8.dp) {
            // Once published, tapping a different chip republishes through hacer; before
            // publishing it only sets the local vis that the Compartir button will send.
            for ((k, l) in listOf("codigo" to "Solo con el código", "publica" to "Pública")) {
                Chip(l, vis == k,
                    { if (compartida != null) { if (k != vis) hacer(k) } else vis = k },
                    etiqueta = "compartir: $l")
            }
        }
        Nota(if (vis == "publica")
            "Pública: la sigue quien tenga el código y además sale en la galería de cinenube.example."
        else "Solo con el código: la sigue quien tenga el código; no sale en la web.")
        Linea {
            // The name is cut to 40 characters. The width is the smaller of 360 times the scale
            // and anchoUtil minus 20, divided by the scale. Enter republishes only when the piece
            // is published and the trimmed name differs from the saved one.
            Campo("Nombre de creador", creador, { creador = it.take(40) },
                modificador = minOf(360f * portatil, anchoUtil - 20f) / portatil,
                caracteres = 40,
                alEntrar = { if (compartida != null && creador.trim() != compartida.creador) hacer(vis) })
        }
        Nota("Quien la sigue lo ve como «De …». Vacío: el nombre de tu cuenta.")
        if (ocupado) Nota("Un momento…")
        error?.let { Nota(it, 13f, Piel.ROJO) }

        NavFila(nombre = "compartir: abajo", separacion = 10.dp) {
        if (compartida == null) {
            Boton("Compartir", { hacer(vis) }, Icons.Rounded.Share, Estilo.ROSA, etiqueta = "compartir: compartir")
        } else {
            DosVeces("Dejar de compartir", "¿Dejar de compartir? Pulsa otra vez",
                Icons.Rounded.LinkOff, Piel.ROJO, Estilo.TENUE, accion = "compartir: dejar") {
                // Uses the same guard as hacer. This block never clears ocupado; the state holders
                // are handed to dejarDeCompartirPieza so it can update comp, error and ocupado.
                if (!ocupado) {
                    ocupado = true
                    error = null
                    app.nav.alcance.launch {
                        dejarDeCompartirPieza(p, app, c, alCambiar, compEstado, errorEstado, ocupadoEstado)
                    }
                }
            }
        }
            Boton("Cerrar", { app.cerrarEncima() }, estilo = Estilo.TENUE, etiqueta = "compartir: cerrar")
        }
        if (compartida != null) Nota("Los cambios llegan a sus seguidores cada vez que se guarda.")
        }
        }
    }
    }
}

/** Busca una pieza compartida por su código o enlace y deja seguirla; no hace falta cuenta. */
fun importarConCodigo(app: App, cat: ConfCatalogos, alTerminar: (Compartir.Pieza) -> Unit) {
    // No account check: looking up and following a code works without signing in.
    app.encima("Código o enlace") {
    val medidas = localMedidas.current
    val portatil = localEscala.current
    var texto by remember { mutableStateOf("") }
    var ocupado by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var leida by remember { mutableStateOf<Compartir.Leida?>(null) }

    fun buscar() {
        if (ocupado) return
        // leerCodigo accepts either a code or a link; null gives the error at once, with no
        // network call.
        val codigo = Compartir.leerCodigo(texto)
        if (codigo == null) { error = "No hay nada con ese código."; leida = null; return }
        ocupado = true
        error = null
        // The previous preview is cleared before the request so a stale result is not shown during
        // the search.
        leida = null
        app.nav.alcance.launch {
            try {
                leida = CompartirRed.leer(codigo)
                // After a successful read, focus moves to the "importar: seguir" label, the
                // etiqueta of the Seguirla button.
                enfocarEnCatalogos(app, "importar: seguir")
            } catch (e: Exception) {
                error = e.message?.ifEmpty { null } ?: "No hay nada con ese código."
            } finally { ocupado = false }
        }
    }

    val ancho = 640f * portatil
    val anchoUtil = medidas.anchoDialogo(ancho) - 60f
    Dialogo("Importar con un código", ancho) {
        val altoMax = (600f * portatil).coerceAtMost(medidas.alto - 160f)
            .coerceAtLeast(300f)
        Box(
            Modifier.heightIn(max = altoMax.dp).verticalScroll(rememberScrollState()),
        ) {
        NavColumna(nombre = "importar", separacion = 12.dp) {
        Linea {
            // The field is the smaller of 320 times the scale and anchoUtil minus 140 scaled
            // units, which leaves room for Buscar. It allows 120 characters so pasted links fit.
            Campo("Código o enlace", texto, { texto = it },
                modificador = minOf(320f * portatil, anchoUtil - 140f * portatil) / portatil,
                permitirEscribir = true, caracteres = 120, alEntrar = { buscar() })
            Boton("Buscar", { buscar() }, Icons.Rounded.Search, Estilo.CONTORNO, etiqueta = "importar: buscar")
        }
        Nota("Escribe el código (por ejemplo, K7P-4QX) o pega el enlace. No hace falta cuenta.")
        if (ocupado) Nota("Buscando…")
        error?.let { Nota(it, 13f, Piel.ROJO) }

        val r = leida
        // yaEsta yields a warning text when the code is already in cat, or null. A non-null value
        // hides Seguirla and is shown in the preview.
        val seguida = r?.let { Compartir.yaEsta(cat, it.codigo) }
        if (r != null) VistaPrevia(r, seguida)

        NavFila(nombre = "importar: abajo", separacion = 10.dp) {
            // Seguirla appears only for a found piece that is not retired and not already present.
            if (r != null && !r.retirada && seguida == null) {
                Boton("Seguirla", {
                    // The piece is followed locally and counted on the server, the overlay is
                    // closed, and the new piece is then handed to alTerminar.
                    val nueva = Compartir.seguir(cat, r)
                    CompartirRed.contar(r.codigo, true)
                    app.cerrarEncima()
                    alTerminar(nueva)
                }, Icons.Rounded.Add, Estilo.ROSA, etiqueta = "importar: seguir")
            }
            Boton("Cancelar", { app.cerrarEncima() }, estilo = Estilo.TENUE, etiqueta = "importar: cancelar")
        }
        }
        }
    }
    }
}
