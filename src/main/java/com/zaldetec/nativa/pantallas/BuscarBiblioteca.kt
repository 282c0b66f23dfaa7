package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.nav.NavRejilla
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.LocalEscala
import org.json.JSONObject
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.datos.Parental
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import com.zaldetec.nativa.catalogo.BuscarConIa
import kotlin.coroutines.coroutineContext
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.zaldetec.nativa.ui.Medidas
import java.util.ArrayList
import kotlin.collections.mapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Progreso
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Dictado

// Fila de los chips de tipo de la biblioteca, navegable como una fila.
@Composable
private fun FilaTipos(chips: @Composable (Boolean) -> Unit) {
    NavFila(nombre = "tipo", espacio = 8.dp) { chips(false) }
}

// Cabecera de una sección de la biblioteca: título, número de obras y, si la
// sección no acaba en una tarjeta "ver todas", el botón para verlas todas.
@Composable
private fun CabeceraSeccion(
    titulo: String,
    obras: List<Obra>,
    verTodasAlFinal: Boolean,
    mostradas: Int,
    tipo: String,
) {
    Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
    Texto(conMiles(obras.size), 13f, Piel.TENUE)
    // Shown only when there is no trailing card, so exactly one "see all" entry appears when works
    // are hidden.
    if (!verTodasAlFinal && obras.size > mostradas) {
        Boton(
            "Ver todas (${obras.size})",
            { verTodas(mostradas, obras, tipo) },
            Icons.AutoMirrored.Filled.ArrowForward,
            Estilo.TENUE,
        )
    }
}

// Carteles de una sección; "ver más" crece dentro de la fila hasta su tope.
@Composable
private fun SeccionBiblioteca(
    obras: List<Obra>,
    mostradas: Int,
    mostradasPorTipo: SnapshotStateMap<String, Int>,
    tipo: String,
    verTodasAlFinal: Boolean,
    titulo: String,
    app: App,
) {
    obras.take(mostradas).forEach { obra ->
        key(obra.clave) {
            Cartel(obra, onClic = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }, onFoco = {})
        }
    }
    if (obras.size > mostradas && mostradas < filaTope()) {
        // Growth is capped: with a step of 10, 15 shown and a cap of 20, the row shows 20, and the
        // button then disappears.
        CajaVerMas(false) { mostradasPorTipo[tipo] = min(filaMas() + mostradas, filaTope()) }
    }
    if (verTodasAlFinal && obras.size > mostradas) {
        TarjetaVerTodo("$titulo: ver todas") { verTodas(mostradas, obras, tipo) }
    }
}

// Abre la lista completa del tipo, empezando tras lo ya mostrado.
private fun verTodas(mostradas: Int, obras: List<Obra>, tipo: String) {
    // The start is clamped to the list size, so with 20 shown and only 12 works the full list
    // starts at 12.
    EnBiblioteca.desde = min(mostradas, obras.size)
    EnBiblioteca.tipo = tipo
}

// Lista de carteles que crece con "ver más".
@Composable
private fun MasBiblioteca(obras: List<Obra>, mostradas: MutableIntState, app: App) {
    obras.take(mostradas.intValue).forEach { obra ->
        key(obra.clave) {
            Cartel(obra, onClic = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }, onFoco = {})
        }
    }
    if (obras.size > mostradas.intValue) {
        // Unlike the row, this list has no cap; take() simply stops at the list size.
        CajaVerMas(false) { mostradas.intValue = filaMas() + mostradas.intValue }
    }
}

@Composable
fun PantallaBuscar(app: App) {
    val m = LocalMedidas.current
    // La búsqueda en vuelo: una nueva sustituye a la anterior.
    val trabajo = remember { mutableStateOf<Job?>(null) }

    // ¿Lo escrito parece un enlace todavía sin reconocer?
    val enlace = Busqueda.enlace == null && EnlaceSuelto.pareceEnlace(Busqueda.texto)

    // Rótulo de estado del pie; vacío si no hay nada que decir.
    val estado = when {
        // Order matters: a recognized link silences the status, and link-like text wins over the
        // short-text hint.
        Busqueda.enlace != null -> ""
        enlace -> "Enlace incompleto: sigue escribiendo o pégalo entero."
        Busqueda.texto.isEmpty() && Busqueda.buscado.isEmpty() && !Busqueda.buscando ->
            if (!Disponibles.cartelesEncendidos())
                "Escribe para buscar películas, series y personas. Las disponibles se resaltan."
            else "Escribe para buscar películas, series y personas."
        Busqueda.texto.isNotEmpty() && Busqueda.texto.trim().length < 2 -> "Sigue escribiendo..."
        Busqueda.conIa -> "Buscando con IA…"
        Busqueda.buscando -> "Buscando…"
        totalVisto() > 0 -> totalVisto().let { if (it == 1) "1 resultado" else "$it resultados" }
        // Rows still searching for the shown query keep the "searching" label even after the main
        // search has ended.
        Busqueda.filas.values.any { it.n == Busqueda.mostrado && it.estado == "buscando" } -> "Buscando…"
        Busqueda.buscado.isNotEmpty() -> "Nada con ese nombre."
        else -> ""
    }

    // Al salir de la pantalla, anula lo que esté en vuelo.
    DisposableEffect(Unit) { alSalir(app, trabajo) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        NavColumna(nombre = "buscar") {
            PantallaBuscarContenido(m, Busqueda.buscando, estado, app, trabajo)
        }
    }

    // Al abrir la pantalla, el foco va a la búsqueda.
    LaunchedEffect(Unit) {
        enfocarCampoBusqueda(app)
    }
}

/** Al escribir: un enlace pegado se reconoce y se abre sin buscar; si no es un
 *  enlace, se busca el texto tras una breve pausa. */
private fun alEscribir(app: App, trabajo: MutableState<Job?>, nuevo: String) {
    // The previous text is kept before overwriting so that pegado() can compare old and new and
    // tell a real paste from typing.
    val antes = Busqueda.texto
    Busqueda.texto = nuevo
    // Every keystroke cancels the pending search first, so a stale query never runs after the text
    // has changed.
    trabajo.value?.cancel()
    val suelto = EnlaceSuelto.reconocer(nuevo)
    Busqueda.enlace = suelto
    if (suelto == null && !EnlaceSuelto.pareceEnlace(nuevo)) {
        // Below two trimmed characters nothing is launched, which matches the "Sigue
        // escribiendo..." status.
        if (nuevo.trim().length >= 2) {
            trabajo.value = app.nav.alcance.launch {
                // Debounce: a search starts only once the text has stayed unchanged for 350 ms,
                // since any newer keystroke cancels this job during the wait.
                delay(350)
                buscarYa(nuevo.trim())
            }
        }
    } else {
        // Recognized or link-like text never searches, and anything already in flight is
        // cancelled.
        anularBusqueda(trabajo)
        // Solo un pegado real de un enlace no dudoso se abre directamente.
        if (suelto != null && suelto !is EnlaceSuelto.Dudoso && EnlaceSuelto.pegado(antes, nuevo)) {
            Log.i("PlayerStream", "Buscar: enlace pegado (${suelto::class.java.simpleName}): se abre sin buscar")
            Busqueda.abiertoAlPegar = nuevo.trim()
            app.abrirEnlaceSuelto(suelto)
        }
    }
}

/**
 * Consume el texto de la barra: abre el enlace pegado si se pide, o lanza la búsqueda.
 */
private fun soltar(app: App, state: MutableState<Job?>, pegarSiEnlace: Boolean = false) {
    val b = Busqueda
    val q = b.texto.trim()
    // The text and the paste marker are cleared before deciding, so every submit empties the bar
    // even when it neither opens nor searches.
    b.texto = ""
    // Read before being reset, because the check below compares against the value from the paste.
    val ivPegado = b.abiertoAlPegar
    b.abiertoAlPegar = null
    val enlace = b.enlace
    when {
        // Con un enlace pegado solo se abre si se pide, hay texto y no es el que ya se abrió al pegar.
        enlace != null -> when {
            !pegarSiEnlace -> Unit
            // Text equal to what pasting already opened is skipped, so submitting right after a
            // paste does not open the same link twice.
            q.isEmpty() || q == ivPegado -> Unit
            else -> app.abrirEnlaceSuelto(enlace)
        }
        // Se busca si no parece un enlace, tiene al menos 2 letras y no repite la búsqueda ya hecha.
        !EnlaceSuelto.pareceEnlace(q) && q.length >= 2 &&
                (q != b.buscado || b.buscando) -> buscarDe(app, state, q)
    }
}

/** Tarjeta de un enlace pegado (torrent, Ace Stream o dudoso) con los botones para abrirlo. */
@Composable
private fun TarjetaEnlace(app: App, suelto: EnlaceSuelto) {
    val medidas = LocalMedidas.current
    Column(
        modifier = (if (medidas.movil) Modifier.fillMaxWidth() else Modifier.widthIn(max = 620.dp))
            .background(Color(0x14FFFFFF), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // For a torrent, the file comes before the magnet, it is empty if neither exists, and it
        // is cut to 90 characters.
        val (titulo, detalle) = when (suelto) {
            is EnlaceSuelto.Torrent -> "Enlace de torrent" to (suelto.fichero ?: suelto.magnet ?: "").take(90)
            is EnlaceSuelto.Ace -> "Enlace de Ace Stream" to suelto.ref.valor
            is EnlaceSuelto.Dudoso -> "Torrent o Ace Stream" to suelto.hex
        }
        Texto(titulo, tamano = 16f, color = Piel.TEXTO, peso = FontWeight.Bold)
        Texto(detalle, tamano = 12f, color = Piel.TENUE, maxLineas = 2)
        NavFila(nombre = "abrir enlace", espacio = 12.dp) {
            // Un hash sin prefijo puede ser torrent o Ace Stream: se ofrecen los dos.
            if (suelto is EnlaceSuelto.Dudoso) {
                // Keyed on app and suelto so the click lambda is rebuilt only when they change.
                Boton("Abrir como torrent", remember(app, suelto) {
                    { app.abrirEnlaceSuelto(suelto.comoTorrent) }
                }, icono = Icons.Filled.PlayArrow, estilo = Estilo.ROSA)
                Boton("Abrir con Ace Stream", remember(app, suelto) {
                    { app.abrirEnlaceSuelto(suelto.comoAce) }
                }, icono = Icons.Filled.PlayArrow, estilo = Estilo.CONTORNO)
            }
            else Boton("Abrir este enlace", remember(app, suelto) {
                { app.abrirEnlaceSuelto(suelto) }
            }, icono = Icons.Filled.PlayArrow, estilo = Estilo.ROSA)
        }
    }
}

@Composable
private fun TarjetaPersona(app: App, p: JSONObject) {
    val medidas = LocalMedidas.current
    val escala = LocalEscala.current
    // The side scales with the display scale, e.g. mobile at scale 1.5 gives 96 × 1.5 = 144.
    val lado = (if (medidas.movil) 96f else if (medidas.media) 120f else 150f) * escala
    // Known departments are mapped through OFICIOS_PERSONA, unknown ones are shown as they come,
    // and an empty one becomes "Persona".
    val oficio = p.optString("known_for_department").let { OFICIOS_PERSONA[it] ?: it.ifEmpty { "Persona" } }
    val nombre = p.optString("name")
    // An empty profile_path becomes null so the placeholder icon is drawn instead of loading an
    // image.
    val foto = p.optString("profile_path").takeIf { it.isNotEmpty() }
    // The focus radius is half the side, matching the circular photo; optLong gives 0 when "id" is
    // missing, so the view then gets "0".
    Enfocable(nombre, radio = (lado / 2).dp, alPulsar = remember(app, p) {
        { app.ir(Vista.Persona(p.optLong("id").toString())) }
    }, brotar = {
        Column(modifier = Modifier.width(((lado + 16)).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Texto(nombre, tamano = 13f, color = Piel.TEXTO, peso = FontWeight.Bold,
                alineacion = TextAlign.Center, maxLineas = 2)
            Texto(oficio, tamano = 11f, color = Piel.TENUE, alineacion = TextAlign.Center)
        }
    }) { _ ->
        Box(modifier = Modifier.size(lado.dp).clip(CircleShape).background(Piel.TARJETA),
            contentAlignment = Alignment.Center) {
            if (foto == null) {
                // The icon takes 40% of the circle, e.g. 60 on a side of 150.
                Icon(Icons.Filled.Person, null, Modifier.size((lado * 0.4f).dp), tint = Piel.BORDE)
            } else {
                AsyncImage(model = Tmdb.imagen(foto, "w185", false), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }
}

// === la tira ===

/** Tira de carteles de un [Hallado]: muestra los primeros `cuantos` y pide más con «ver más». */
@Composable
private fun TiraDeCarteles(app: App, hallado: Hallado, tira: Tira, ruta: String) {
    val visibles = tira.listas.take(tira.cuantos)
    Bloque(ruta, hallado.cuenta(tira)) {
        RejillaOFila(
            ruta,
            clave = "${System.identityHashCode(hallado)}|$ruta",
            contenido = {
                visibles.forEach { obra ->
                    key(obra.clave) {
                        Cartel(obra, onClic = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }, onFoco = {})
                    }
                }
                if (hallado.quedan(tira) || tira.llenando) {
                    CajaVerMas(
                        tira.llenando,
                        {
                            if (!tira.llenando && hallado.quedan(tira)) {
                                // Asks for 15 beyond what is on screen now, not beyond the old
                                // count. For example, 30 shown gives 45. It is set before
                                // `llenando` so the fill already knows the target.
                                tira.cuantos = visibles.size + 15 // pide la consulta siguiente y marca
                                // Marked before launching, so a second tap fails the guard above
                                // and cannot start a duplicate fill.
                                tira.llenando = true
                                app.nav.alcance.launch { hallado.llenar(tira, true) }
                            }
                        },
                    )
                }
            },
        )
    }
}

// === la búsqueda de cada add-on ===
/**
 * Pregunta a cada fuente por `texto`. Primero deja una fila «buscando» por fuente y luego cada
 * fuente rellena la suya según contesta; si no contesta en 15 s su fila queda en «fallo».
 * Solo se escribe la fila si `pedido` sigue siendo la búsqueda en curso.
 */
private fun CoroutineScope.buscarEnAddons(texto: String, pedido: Int, fuentes: List<Proveedores.Fuente>) {
    // Every source gets a row before any answer arrives, so the rows show up together.
    fuentes.forEach { f ->
        Busqueda.filas["$pedido|${f.clave}"] = FilaDeAddon(
            pedido, f.clave, f.nombre, f.cat?.let { Proveedores.tipoDe(it.tipoStremio) }, emptyList(), "buscando"
        )
    }
    fuentes.forEach { f ->
        launch {
            val cat = f.cat ?: return@launch // sin definición no hay a quién preguntar
            // A null here means the 15 s ran out.
            val encontrados = withTimeoutOrNull(15_000) { buscarMetasCatalogo(cat, texto) }
            val tipo = Proveedores.tipoDe(cat.tipoStremio)
            if (encontrados == null) {
                Log.w("PlayerStream", "Buscar: ${f.nombre} no ha contestado")
                if (pedido == Busqueda.pedido) Busqueda.filas["$pedido|${f.clave}"] =
                    FilaDeAddon(pedido, f.clave, f.nombre, tipo, emptyList(), "fallo")
                return@launch
            }
            val solo = tipo?.takeIf { it != "anime" } // "anime" no se pasa como tipo
            val locales = mutableListOf<Obra?>()
            // At most 40 results, resolved ten at a time. Each batch finishes before the next one
            // starts, so 40 results make four rounds. The original order is kept.
            encontrados.take(40).chunked(10).forEach { tanda -> // se resuelven de diez en diez
                locales += coroutineScope { tanda.map { m -> async { buscarObra(m, solo.orEmpty()) } }.awaitAll() }
            }
            val sinRepes = locales.filterNotNull().distinctBy { it.clave }
            // Must run before `permitida`, which judges the entries it has prepared.
            Parental.asegurar(sinRepes)                                  // y se quitan los prohibidos
            val ahoraSi = sinRepes.filter { Parental.permitida(it) }
            // Checked only after the slow work, because a newer search may have started in the
            // meantime.
            if (pedido != Busqueda.pedido) return@launch                 // el usuario ya busca otra cosa
            Log.i("PlayerStream", "Buscar: ${f.nombre}: ${ahoraSi.size} de ${encontrados.size}")
            Busqueda.filas["$pedido|${f.clave}"] = FilaDeAddon(pedido, f.clave, f.nombre, tipo, ahoraSi)
        }
    }
}

/** La búsqueda desde el principio. Con [recoger] se pregunta a la IA sin la espera previa. */
private suspend fun buscarYa(sub: String, recoger: Boolean = false) {
    val q = sub
    // Each search takes a new number. After every suspension, comparing it with the current one
    // drops results that a newer search has superseded.
    val n = ++Busqueda.pedido
    Busqueda.buscando = true
    try {
        val prov = Proveedores
        val encendidas = prov.fuentesEncendidas()
        val nuestraOn = !prov.apagada("nuestro")
        val iaOn = !prov.apagada("ia")
        // Las fuentes con catálogo propio se buscan aparte, cada una en su fila.
        val conCat = encendidas.filter { it.cat != null }
        // This runs in the caller's context, so the add-on rows fill in alongside the rest of this
        // search.
        if (conCat.isNotEmpty()) CoroutineScope(coroutineContext).buscarEnAddons(q, n, conCat)

        var lista = if (nuestraOn) Tmdb.buscar(q) else emptyList()
        if (n != Busqueda.pedido) return

        var entendido = ""
        var resultado: BuscarConIa.Resultado? = null
        var falloIa = ""
        val ia = BuscarConIa
        val describe = ia.pareceDescripcion(q) && !ia.tituloClaro(q, lista)
        Busqueda.avisoIa = false
        if (describe && iaOn && ia.lista()) {
            // Se deja un momento para seguir escribiendo antes de preguntar a la IA.
            if (!recoger) delay(900L)
            // A newer keystroke during the pause ends this search before the AI is asked.
            if (n != Busqueda.pedido) return
            Busqueda.conIa = true
            Busqueda.buscado = q
            Busqueda.hallado = null
            Busqueda.entendido = ""
            Busqueda.falloIa = ""
            try {
                // Envuelto en una lista para distinguir el plazo agotado de una respuesta vacía.
                val r = withTimeoutOrNull(30_000L) { buscarEntendido(ia, q, n) }
                if (r == null) {
                    falloIa = "la IA tarda demasiado"
                } else {
                    val res = r[0] as BuscarConIa.Resultado?
                    if (res != null) {
                        lista = res.lista
                        entendido = res.resumen
                        resultado = res
                    }
                }
            } catch (e: BuscarConIa.Fallo) {
                falloIa = e.message ?: ""
                Log.w("PlayerStream", "Buscar con IA: $falloIa")
            }
        } else if (describe && iaOn && !Tmdb.esLibre && !Busqueda.avisado) {
            // Describió pero la IA no está lista: decirlo una vez.
            Busqueda.avisoIa = true
            Busqueda.avisado = true
        }

        if (n != Busqueda.pedido) return
        val hallado = Hallado(lista, resultado)
        hallado.llenar(hallado.pelis)
        hallado.llenar(hallado.series)

        Log.i("PlayerStream", "Buscar «$q»: ${hallado.pelis.encontradas} películas, ${hallado.series.encontradas} series y ${hallado.personas.size} personas${if (!nuestraOn) " (la fuente PlayerStream, apagada)" else ""}")
        if (n != Busqueda.pedido) return
        Busqueda.hallado = hallado
        Busqueda.buscado = q
        Busqueda.entendido = entendido
        Busqueda.falloIa = falloIa
        // Se quitan las filas que no son de este pedido.
        Busqueda.filas.keys.filter { Busqueda.filas[it]?.n != n }.forEach { Busqueda.filas.remove(it) }
        Busqueda.orden = encendidas.map { it.clave }
        Busqueda.mostrado = n
    } finally {
        // Only the newest request clears these flags; an older one finishing late must not switch
        // off the state of a search still running.
        if (n == Busqueda.pedido) { Busqueda.buscando = false; Busqueda.conIa = false }
    }
}


/** Lo que hay pintado en los mosaicos del pedido que ahora se muestra. */
private fun totalVisto(): Int {
    val h = Busqueda.hallado?.total ?: 0
    var m = 0
    // Rows left over from earlier requests are not counted.
    for (f in Busqueda.filas.values) if (f.n == Busqueda.mostrado) m += f.obras.size
    return h + m
}

// Pantallas de búsqueda y biblioteca.

private const val POR_TANDA = 15 // resultados por tanda

// Nombres en español de los oficios de una persona
private val OFICIOS_PERSONA = mapOf(
    "Acting" to "Interpretaci\u00f3n",
    "Directing" to "Direcci\u00f3n",
    "Writing" to "Guion",
    "Production" to "Producci\u00f3n",
    "Sound" to "M\u00fasica y sonido",
    "Camera" to "Fotograf\u00eda",
    "Editing" to "Montaje",
    "Creator" to "Creaci\u00f3n",
    "Art" to "Direcci\u00f3n de arte",
    "Costume & Make-Up" to "Vestuario y maquillaje",
    "Visual Effects" to "Efectos visuales",
    "Crew" to "Equipo",
    "Lighting" to "Iluminaci\u00f3n"
)

// Sección con título y recuento sobre su contenido; con recuento 0 no dibuja nada.
@Composable
fun Bloque(titulo: String, cantidad: Int, contenido: @Composable () -> Unit) {
    if (cantidad == 0) return
    // Reading the composition local ties this section to LocalMedidas, so a change in Medidas
    // recomposes it.
    val medidas = LocalMedidas.current
    Column(
        Modifier.padding(horizontal = medidas.margen.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title and the count sit side by side, 12 apart, centered vertically against each
        // other. The 20-point bold title can therefore share a line with the smaller 13-point
        // count.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Texto(titulo, 20.0f, Piel.TEXTO, FontWeight.Bold)
            Texto(conMiles(cantidad), 13.0f, Piel.TENUE)
        }
        // contenido goes in the column below the row, spaced by the same 10, instead of beside
        // the title and count.
        contenido()
    }
}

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
            "seguir" -> { Progreso.version; empezadosDeAhora().orEmpty().map { it.obra } }  // version cablea la recomposición al cambiar el progreso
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
    // Al abrir la biblioteca, el foco va a la pestaña de su sub-vista.
    LaunchedEffect(Unit) { enfocarBibliotecaSeleccion(app) }
    Column(Modifier.fillMaxSize().rebote().correVertical("biblioteca " + EnBiblioteca.sub).hueco()) {
        NavColumna(nombre = "biblioteca") {
            RejillaObras(med, ahora, rel, inicial, ancho, app, pedir) { pedir = it }
        }
    }
}

// ── Pantalla Buscar ───────────────────────────────────────────────────────────

// Anula la búsqueda en curso: cancela su trabajo y abre un pedido nuevo, así las respuestas
// del pedido anterior se ignoran.
private fun anularBusqueda(trabajo: MutableState<Job?>) {
    trabajo.value?.cancel()
    Busqueda.pedido = Busqueda.pedido + 1
    // The flags are cleared here instead of being left to the cancelled job, so no spinner or AI
    // state stays on screen.
    Busqueda.buscando = false
    Busqueda.conIa = false
}

// Lanza una búsqueda nueva de `t`, cancelando antes la que esté en curso.
private fun buscarDe(app: App, trabajo: MutableState<Job?>, t: String) {
    trabajo.value?.cancel()
    // The job runs in app.nav.alcance, not in composition, so it outlives this screen; that is why
    // leaving the screen must cancel it. Only the latest job is kept in trabajo.
    trabajo.value = app.nav.alcance.launch { buscarYa(t, true) }
}

// Al salir de la pantalla se anula la búsqueda en curso.
private fun DisposableEffectScope.alSalir(app: App, trabajo: MutableState<Job?>): DisposableEffectResult =
    onDispose { anularBusqueda(trabajo) }

@Composable
private fun ColumnScope.PantallaBuscarContenido(medidas: Medidas, cargando: Boolean, error: String, app: App, trabajo: MutableState<Job?>) {
    Column(
        Modifier.padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (medidas.movil) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Texto("Buscar", 24f, Piel.TEXTO, FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                NavFila(clave = "explorar") { botonExplorar(app) }
            }
        } else {
            Texto("Buscar", 30f, Piel.TEXTO, FontWeight.ExtraBold)
        }

        NavFila(clave = "campo") { campoBuscar(medidas, app, trabajo) }
        val e = Busqueda.enlace
        if (e != null) TarjetaEnlace(app, e)
        // The label is hidden while a link card is shown or results are loading.
        if (Busqueda.buscado.isNotEmpty() && Busqueda.enlace == null && !cargando) {
            Texto("Buscando «${Busqueda.buscado}»", 15f, Piel.TEXTO, FontWeight.SemiBold)
        }
        if (Busqueda.entendido.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(14.dp), tint = Piel.ROSA)
                Texto(Busqueda.entendido, 13f, Piel.ROSA)
            }
        }
        if (error.isNotEmpty()) Texto(error, 13f, Piel.TENUE)
        if (Busqueda.falloIa.isNotEmpty()) {
            Texto("La IA no ha contestado (${Busqueda.falloIa}). Resultados por título.", 12f, Piel.AMARILLO)
        }
        // Aviso discreto (no es error) cuando la búsqueda fue solo por título por no tener clave.
        if (Busqueda.avisoIa) Texto("Para buscar describiendo lo que quieres ver, pon tu clave de IA en Ajustes → Cuenta → Conexiones.", 12f, Piel.TENUE)
    }

    // Filas de la búsqueda mostrada ([Busqueda.mostrado]), en el orden fijo de [Busqueda.orden].
    if (Busqueda.enlace == null && !cargando) Busqueda.hallado?.let { hallado ->
        key(hallado) {
            val orden = Busqueda.orden
            // Row keys are "mostrado|clave", so only rows of the search on screen match. For
            // example, "dune|nuestro" matches when mostrado is "dune". Keys with no row are
            // dropped.
            val filas = orden.mapNotNull { clave -> Busqueda.filas["${Busqueda.mostrado}|$clave"] }
            // If "nuestro" is not in orden, corte is -1, so no row goes before the strips and all
            // of them go after.
            val corte = orden.indexOf("nuestro")   // las filas anteriores a "nuestro" van antes de las tiras
            filas.filter { orden.indexOf(it.clave) < corte }.forEach { FilaDeAddonVista(app, it) }
            TiraDeCarteles(app, hallado, hallado.pelis, "Películas")
            TiraDeCarteles(app, hallado, hallado.series, "Series")
            Bloque("Personas", hallado.personas.size) { seccionPersonas(hallado, app) }
            // This is the complement of the earlier group, so each row is drawn exactly once,
            // either before or after the strips.
            filas.filter { it !in filas.filter { o -> orden.indexOf(o.clave) < corte } }.forEach { FilaDeAddonVista(app, it) }
        }
    }
    Box(Modifier.height(30.dp))   // un poco de aire al final
}

@Composable
private fun RowScope.botonExplorar(app: App) {
    Boton("Explorar", { irAExplorar(app) }, Icons.Filled.Tune, Estilo.CONTORNO)
}

private fun irAExplorar(app: App) { app.ir(Vista.Explorar) }

@Composable
private fun RowScope.campoBuscar(medidas: Medidas, app: App, trabajo: MutableState<Job?>) {
    val texto = Busqueda.texto
    // On mobile the field fills the row minus both margins and 16 extra. For example, ancho 400
    // and margen 16 give 352. Other layouts use a fixed 620.
    val ancho = if (medidas.movil) (medidas.ancho - medidas.margen * 2 - 16).toFloat() else 620f
    val placeholder = "Películas, series, actores, directores..."
    val icono = Icons.Filled.Search
    val vacio = Busqueda.texto.isEmpty() && Busqueda.buscado.isEmpty()
    // Dictado.pendiente is cleared once focus is taken, so auto-focus happens only once per
    // request.
    Campo(
        "Buscar", texto, { alEscribir(app, trabajo, it) }, ancho, placeholder, permitirEscribir = true, voz = true,
        descripcion = "Campo de búsqueda", icono = icono, alEntrar = { soltar(app, trabajo, true) },
        escribiendoAlEmpezar = vacio, dictarAlEmpezar = Dictado.pendiente,
        alDictarAlEmpezar = { Dictado.pendiente = false },
    )
}

@Composable
private fun seccionPersonas(hallado: Hallado, app: App) {
    // identityHashCode gives each Hallado object its own key. A new search rewinds the list even
    // when its results look the same.
    RejillaOFila("Personas", clave = "Personas|${System.identityHashCode(hallado)}") {
        hallado.personas.forEach { p -> TarjetaPersona(app, p) }
    }
}

/** La fila de resultados de un add-on: sus carteles o, mientras busca o si falló, su estado. */
@Composable
private fun FilaDeAddonVista(app: App, fila: FilaDeAddon) {
    val rotulo = when (fila.estado) {
        "buscando" -> "Buscando…"
        "fallo" -> "No ha contestado."
        else -> if (fila.obras.isEmpty()) "Nada." else null
    }
    if (rotulo != null) {
        Column(Modifier.padding(horizontal = LocalMedidas.current.margen.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Texto(fila.nombre, 20f, Piel.TEXTO, FontWeight.Bold)
            Texto(rotulo, 13f, Piel.TENUE)
        }
        return
    }
    Bloque(fila.nombre, fila.obras.size) {
        RejillaOFila(fila.nombre, clave = "${fila.n}|${fila.clave}") {
            fila.obras.forEach { obra ->
                key(obra.clave) { Cartel(obra, onClic = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }, onFoco = {}) }
            }
        }
    }
}

/** Lo visto de este perfil, lo más reciente primero: una entrada por película o serie. */
private fun vistos(): List<Obra> = Progreso.todo().filter { it.second.visto }
    .distinctBy { (_, a) -> a.tipo + ":" + a.tmdb }
    .map { (_, a) ->
        val d = Tmdb.ficha(a.tmdb)
        Obra(a.tipo, a.tmdb, a.titulo, d?.optString("poster_path")?.ifEmpty { null }, null, "", 0.0, 0, 0.0, "", emptyList(), "")
    }

/**
 * La biblioteca: subpestañas y tipos arriba y, debajo, las obras; en filas por tipo con [enFilas]
 * (cada una crece con «ver más» hasta su tope) o en una rejilla que pide [pedir] y crece con [alPedir].
 */
@Composable
private fun RejillaObras(
    med: Medidas, obras: List<Obra>, mostradasPorTipo: SnapshotStateMap<String, Int>, inicial: Int,
    enFilas: Boolean, app: App, pedir: Int, alPedir: (Int) -> Unit,
) {
    Column(
        Modifier.padding(start = med.margen.dp, top = 20.dp, end = med.margen.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Texto("Biblioteca", if (med.movil) 24f else 30f, Piel.TEXTO, FontWeight.ExtraBold)
        NavFila(nombre = "subpestañas", espacio = 8.dp) { ComposableSingletonsBuscarBibliotecaKt.chipsSub(med.movil) }
        FilaTipos(ComposableSingletonsBuscarBibliotecaKt.chipsTipo)
        if (obras.isEmpty()) {
            Texto("Aún no hay nada aquí.", 14f, Piel.TENUE)
        } else if (enFilas && EnBiblioteca.tipo == "todo") {
            for ((tipo, titulo) in listOf("pelicula" to "Películas", "serie" to "Series")) {
                val deTipo = obras.filter { if (tipo == "pelicula") it.tipo == "pelicula" else it.tipo != "pelicula" }
                if (deTipo.isEmpty()) continue
                val mostradas = mostradasPorTipo[tipo] ?: inicial
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CabeceraSeccion(titulo, deTipo, true, mostradas, tipo)
                }
                RejillaOFila(titulo, clave = "biblioteca ${EnBiblioteca.sub} $tipo") {
                    SeccionBiblioteca(deTipo, mostradas, mostradasPorTipo, tipo, true, titulo, app)
                }
            }
        } else {
            val mostradas = remember(pedir) { mutableIntStateOf(pedir) }
            NavRejilla(nombre = "biblioteca ${EnBiblioteca.sub}", hueco = med.sepCartel.dp) {
                MasBiblioteca(obras, mostradas, app)
            }
            // Lo pedido sigue a lo que la rejilla va mostrando.
            LaunchedEffect(mostradas.intValue) { if (mostradas.intValue != pedir) alPedir(mostradas.intValue) }
        }
    }
}
