/*
 * Builds and edits an avatar stored as a map, showing a preview, part tabs, colour palettes and
 * thumbnails in an overlay. The helpers `actual`, `con`, `conColor` and `alAzar` read the map or
 * return a modified copy, and the UI stores each new map in `estado`. A change to `estado`
 * produces a new `texto`, which restarts the preview paint. Focusing a thumbnail asks
 * `AvataresPropios.preparar` to paint the candidate ahead of time. Saving reuses the preview
 * bitmap when it matches `texto`, writes it on the IO dispatcher, closes the overlay and then
 * calls `alCrear`.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil3.PlatformContext
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Avatares
import com.zaldetec.nativa.ui.AvataresPropios
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.LocalMedidas as localMedidas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Creador de avatares por capas. El avatar es un MAPA:
 *  · `cara`, `orejas` -> id de pieza.
 *  · `piezas` -> el resto de partes (hair, eyes, brows, glasses, nose, mouth, beard, body)
 *    -> id de pieza o null.
 *  · `colores` -> { piel, cabello, ropa } como color hex de su paleta (la barba y las
 *    cejas siguen el cabello).
 */

// Pestañas del editor: id interno de la pieza -> título.
private val PESTANAS_AVATAR = listOf(
    "cara" to "Cara",
    "hair" to "Peinado",
    "orejas" to "Orejas",
    "eyes" to "Ojos",
    "brows" to "Cejas",
    "glasses" to "Gafas",
    "nose" to "Nariz",
    "mouth" to "Boca",
    "beard" to "Barba y bigote",
    "body" to "Ropa",
)

/** Pestaña -> qué color edita (piel, el tinte del pelo/vello, o la ropa). */
private val COLOR_DE = mapOf(
    "cara" to "piel", "orejas" to "piel", "nose" to "piel",
    "hair" to "cabello", "brows" to "cabello", "beard" to "cabello",
    "body" to "ropa",
)
/**
 * Keys are the colour names used as values in COLOR_DE; the options panel calls getValue on this
 * map and on PALETAS, so any new colour name needs an entry in both or it throws
 * NoSuchElementException.
 */
private val TITULO_COLOR = mapOf(
    "piel" to "Piel", "cabello" to "Pelo, cejas y barba", "ropa" to "Ropa",
)

// Paletas de tinte (hex RGB) de cada color editable.
private val PALETAS: Map<String, List<String>> = mapOf(
    "piel" to listOf(
        // Escala clara -> oscura.
        "#FFEFE6", "#FDE7D6", "#F9D4B8", "#F7DBB5", "#F5C09B", "#E6A57A",
        "#C98B63", "#A86B45", "#8D5A3B", "#5C3A26", "#3E2516",
    ),
    "cabello" to listOf(
        "#0E0E0E", "#24180F", "#3B2A20", "#6B4226", "#A0693B", "#6E2B1F", "#B5532A",
        "#E3BE6A", "#CDBB8E", "#F1DFA0",
        "#4A4A4A", "#9B9B9B", "#E8E8E8", "#4A0E1F", "#7A1F35", "#A3324F", "#3B6FD8", "#E06AA8",
        "#4FA36B", "#6A4C93",
    ),
    "ropa" to listOf(
        "#151515", "#3A3A3A", "#5E5E5E", "#D8D8D8", "#F2F2F2", "#2B1D14",
        "#6B4A2E", "#B08B5B", "#AEA08B",
        "#4A0E1F", "#7A1F35", "#A3324F", "#8C3B3B", "#D9783B", "#E0C060",
        "#6B7A3A", "#273D32", "#1F2A44", "#5A6B8C", "#7FA7D9", "#6A4C93", "#D98BA8",
    ),
)

/** Piezas que admiten "ninguna" (opcionales). Las demás siempre llevan una. */
private val OPCIONALES = setOf("glasses", "beard", "brows")

// --- Lógica del modelo ---

// Cara y orejas van en la raíz del avatar; el resto de piezas, dentro de `piezas`.
private fun actual(avatar: Map<String, Any?>, pieza: String): String? {
    // A null result covers three cases alike: a part set to "none", a missing key, and a value
    // that is not a String.
    if (pieza != "cara" && pieza != "orejas") {
        return piezasDe(avatar)[pieza] as? String
    }
    return avatar[pieza] as? String
}

/** Avatar al azar: piezas, cara y colores nuevos; gafas (20 %) y barba (35 %) a veces. */
private fun alAzar(avatar: Map<String, Any?>, opciones: Map<String, List<String>>): Map<String, Any?> {
    // Picks one element uniformly; an empty list makes Random.nextInt(0) throw
    // IllegalArgumentException.
    fun uno(lista: List<String>) = lista[Random.nextInt(lista.size)]

    // Copies the parts map so the map still held in `estado` is never mutated.
    val piezas = LinkedHashMap(piezasDe(avatar))
    // Ears are not in this list, so they keep their current value; a part with no option list also
    // keeps its current value.
    for (pieza in listOf("hair", "eyes", "brows", "nose", "mouth", "body")) {
        val lista = opciones[pieza]
        if (lista != null) {
            piezas[pieza] = uno(lista)
        }
    }
    // nextDouble is in [0, 1), so this gives glasses 20 % of the time, and beard 35 % on the next
    // line; with no option list the result is null anyway.
    piezas["glasses"] = if (Random.nextDouble() < 0.2) opciones["glasses"]?.let { uno(it) } else null
    piezas["beard"] = if (Random.nextDouble() < 0.35) opciones["beard"]?.let { uno(it) } else null
    // Shallow copy of the root; the next line swaps in the new parts map.
    val nuevo = LinkedHashMap(avatar)
    nuevo["piezas"] = piezas
    val caras = opciones["cara"]
    if (caras != null) {
        nuevo["cara"] = uno(caras)
    }
    // The colours map is replaced whole, so it ends up with exactly these three keys and drops any
    // others.
    nuevo["colores"] = linkedMapOf(
        "piel" to uno(PALETAS.getValue("piel")),
        "cabello" to uno(PALETAS.getValue("cabello")),
        "ropa" to uno(PALETAS.getValue("ropa")),
    )
    return nuevo
}

/**
 * Returns a copy of the avatar with one part set, using the same root-or-`piezas` split as
 * `actual`; a null `valor` means "none". Both the root and the nested map are copied, so the
 * previous state object stays unchanged.
 */
private fun con(avatar: Map<String, Any?>, pieza: String, valor: String?): Map<String, Any?> {
    val nuevo = LinkedHashMap(avatar)
    if (pieza != "cara" && pieza != "orejas") {
        val piezas = LinkedHashMap(piezasDe(avatar))
        piezas[pieza] = valor
        nuevo["piezas"] = piezas
        return nuevo
    }
    nuevo[pieza] = valor
    return nuevo
}

/**
 * Replaces one colour key in a copied colours map and keeps the other colours as they were.
 */
private fun conColor(avatar: Map<String, Any?>, color: String, hex: String): Map<String, Any?> {
    val nuevo = LinkedHashMap(avatar)
    val colores = LinkedHashMap(coloresDe(avatar))
    colores[color] = hex
    nuevo["colores"] = colores
    return nuevo
}

// --- Render ---

// Imagen de cara vacía (assets/paco/vacia.webp) dentro de un círculo.
@Composable
fun CaraVacia(tamano: Float) {
    val ctx = LocalContext.current
    // Decode size in physical pixels, at least 1; for example, 112 dp at density 2.75 gives 308
    // px.
    val px = max(with(LocalDensity.current) { tamano.dp.roundToPx() }, 1)
    // Keyed on px, so the request is rebuilt only when the pixel size changes.
    val peticion = remember(px) {
        ImageRequest.Builder(PlatformContext.INSTANCE).data("file:///android_asset/paco/vacia.webp").size(px, px).crossfade(true).build()
    }
    // Uses the same themed background as the thumbnails and the preview circle.
    Box(Modifier.size(tamano.dp).clip(CircleShape).background(Piel.conAjuste(Avatares.fondoDelTema(Piel.ROSA_BASE)))) {
        AsyncImage(model = peticion, contentDescription = null, modifier = Modifier.fillMaxSize())
    }
}

// Miniatura de una opción de pieza; sin opción muestra el icono de "ninguna".
@Composable
private fun Miniatura(pieza: String, valor: String?, tamano: Float, seleccionada: Boolean, alEnfocar: () -> Unit, alPulsar: () -> Unit) {
    val ctx = LocalContext.current
    val px = max(with(LocalDensity.current) { tamano.dp.roundToPx() }, 1)
    val forma = RoundedCornerShape(12.dp)
    // The focus label joins the part id with the option id, or with "sin" for the "none" option.
    Enfocable("Opción $pieza ${valor ?: "sin"}", radio = 12.dp, onClick = alPulsar, alEnfocar = alEnfocar) {
        // The 3 dp border is always drawn and is transparent when unselected, so selecting only
        // changes its colour.
        Box(
            Modifier
                .size(tamano.dp)
                .clip(forma)
                .background(Piel.conAjuste(Avatares.fondoDelTema(Piel.ROSA_BASE)))
                .border(3.dp, if (seleccionada) Piel.ROSA else Color.Transparent, forma),
            contentAlignment = Alignment.Center,
        ) {
            // The "none" option shows a Block icon at 42 % of the tile; an 84 dp tile gives a
            // 35.28 dp icon in white at alpha 0xB3.
            if (valor == null) {
                Icon(Icons.Filled.Block, null, Modifier.size((tamano * 0.42f).dp), Color(0xB3FFFFFF))
            } else {
                val peticion = remember(pieza, valor, px) {
                    // The asset name is the part id and option id joined by a double underscore;
                    // for example, part "eyes" with option "a" loads paco/eyes__a.webp.
                    ImageRequest.Builder(PlatformContext.INSTANCE).data("file:///android_asset/paco/${pieza}__${valor}.webp").size(px, px).crossfade(true).build()
                }
                AsyncImage(model = peticion, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

// Muestra de color: círculo plano + check si está elegido (check negro sobre tonos
// claros, blanco sobre oscuros, según la luminancia).
@Composable
private fun Muestra(color: String, seleccionada: Boolean, tamano: Float, alPulsar: () -> Unit) {
    // parseColor throws IllegalArgumentException on a malformed string; every palette entry is in
    // #RRGGBB form.
    val colorRgb = Color(android.graphics.Color.parseColor(color))
    // Channels are floats in 0..1. For example, "#F9D4B8" gives 0.299·0.976 + 0.587·0.831 +
    // 0.114·0.722 ≈ 0.862, which is light and gets a black check. "#3B6FD8" gives ≈ 0.421, which
    // is dark and gets a white check.
    val lum = 0.299 * colorRgb.red + 0.587 * colorRgb.green + 0.114 * colorRgb.blue
    val claro = lum > 0.6
    // A radius of half the size makes the focus outline match the circular swatch.
    Enfocable("Color $color", radio = (tamano / 2).dp, onClick = alPulsar) {
        Box(
            Modifier.size(tamano.dp).background(colorRgb, CircleShape).border(1.dp, Color(0x55FFFFFF), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (seleccionada) {
                Icon(Icons.Filled.Check, null, Modifier.size((tamano * 0.6f).dp), if (claro) Color.Black else Color.White)
            }
        }
    }
}

// --- Crear / editar avatar ---

/** Abre encima el editor de avatar. [pacoInicial] precarga un avatar guardado y
 *  [alCrear] recibe el texto del avatar guardado. */
fun App.crearAvatar(pacoInicial: String? = null, alCrear: (String) -> Unit) {
    // Captures the receiver so the button lambdas and `guardar` can close the overlay.
    val app = this
    encima("Peinado") {
        val ctx = LocalContext.current
        val medidas = localMedidas.current
        // Remembered, so the option lists are loaded once while the overlay stays composed.
        val opcionesPorPieza = remember { OpcionesPaco.de(ctx) }
        // Falls back to AvataresPropios.INICIAL when there is no saved text or `leer` returns
        // null.
        val estado = remember {
            mutableStateOf<Map<String, Any?>>(
                pacoInicial?.let { AvataresPropios.leer(it) } ?: AvataresPropios.INICIAL,
            )
        }
        val pestana = remember { mutableStateOf("hair") }

        // Recomputed only when the map in `estado` changes; this text keys the paint, the preload
        // and the save.
        val texto = remember(estado.value) { AvataresPropios.texto(estado.value) }
        // `imagen` is the last painted preview and `imagenDe` the text it was painted from.
        // `cargando` shows the spinner, and `guardando` blocks a second save.
        val imagen = remember { mutableStateOf<Bitmap?>(null) }
        val imagenDe = remember { mutableStateOf<String?>(null) }
        val cargando = remember { mutableStateOf(false) }
        val guardando = remember { mutableStateOf(false) }
        // Keyed on `texto`: each edit cancels the running effect coroutine and starts a new paint
        // for the new text.
        LaunchedEffect(texto) { pintarAvatar(ctx, texto, cargando, imagen, imagenDe) }

        // Al cambiar de pestaña, las opciones vuelven al inicio.
        val scroll = rememberScrollState()
        // Keyed on the tab, so switching tabs scrolls the options back to the top.
        LaunchedEffect(pestana.value) { scroll.scrollTo(0) }

        // Vista previa del avatar, con un indicador mientras se pinta.
        val vista: @Composable (Float) -> Unit = { tamano ->
            Box(Modifier.size(tamano.dp), contentAlignment = Alignment.BottomEnd) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(Piel.conAjuste(Avatares.fondoDelTema(Piel.ROSA_BASE))),
                ) {
                    // Before the first paint finishes there is no bitmap, so the empty face is
                    // shown instead.
                    val bitmap = imagen.value
                    if (bitmap != null) {
                        // The conversion and the painter are remembered per bitmap, so only a
                        // newly painted bitmap is wrapped again.
                        val imagenCompose = remember(bitmap) { bitmap.asImageBitmap() }
                        val pintor = remember(imagenCompose) { BitmapPainter(imagenCompose) }
                        Image(pintor, null, Modifier.fillMaxSize(), Alignment.Center, ContentScale.Fit, 1f)
                    } else CaraVacia(tamano)
                }
                // The spinner sits in the bottom-end corner because of the outer box's BottomEnd
                // alignment.
                if (cargando.value) {
                    Box(
                        Modifier.size(34.dp).background(Piel.TARJETA, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Piel.ROSA,
                            strokeWidth = 2.5.dp,
                            trackColor = Color.Transparent,
                            strokeCap = StrokeCap.Butt,
                        )
                    }
                }
            }
        }

        // Shared by both layouts. "Al azar" replaces the whole state, which triggers a repaint
        // through `texto`.
        val botones: @Composable () -> Unit = {
            Boton("Guardar avatar", { guardar(texto, app, imagenDe, ctx, alCrear, imagen, guardando) }, Icons.Filled.Check, Estilo.ROSA)
            Boton("Al azar", { estado.value = alAzar(estado.value, opcionesPorPieza) }, Icons.Rounded.Casino, Estilo.TENUE)
            Boton("Cancelar", { app.cerrarEncima() }, estilo = Estilo.TENUE)
        }

        // Las pestañas se reparten en varias filas si no caben en una.
        val barraPestanas: @Composable () -> Unit = {
            NavFilaPartida(nombre = "pestañas del avatar", espacio = 8.dp) {
                // One chip per tab, marked selected when its id equals the active tab.
                PESTANAS_AVATAR.forEach { (id, nombre) ->
                    Chip(
                        nombre,
                        sel = pestana.value == id,
                        alClic = { pestana.value = id },
                        compacto = medidas.movil,
                    )
                }
            }
        }

        // Colores y opciones de la pestaña activa.
        val opciones: @Composable (Float, Float) -> Unit = { tamanoMiniatura, tamanoMuestra ->
            key(pestana.value) {
                // The enclosing key on the tab id rebuilds this column when the tab changes, so
                // remembered state from the old tab's items is dropped.
                NavColumna(Modifier.padding(top = 6.dp), nombre = "opciones del avatar", espacio = 10.dp) {
                    // Tabs with no colour entry (eyes, glasses, mouth) show only thumbnails.
                    val color = COLOR_DE[pestana.value]
                    if (color != null) {
                        Texto(TITULO_COLOR.getValue(color), 13f, Piel.TENUE)
                        val colorActual = coloresDe(estado.value)[color] as? String
                        val paleta = PALETAS.getValue(color)
                        // indexOf is case-sensitive and returns -1 when the stored colour is not
                        // in the palette; -1 becomes null, so nothing is preselected.
                        val indiceColor = paleta.indexOf(colorActual)
                        NavFilaPartida(
                            nombre = "colores",
                            espacio = 8.dp,
                            elegido = if (indiceColor >= 0) indiceColor else null,
                        ) {
                            for (hex in paleta) {
                                Muestra(hex, hex.equals(colorActual, ignoreCase = true), tamanoMuestra) {
                                    // Replaces only this tab's colour and leaves the parts
                                    // untouched.
                                    estado.value = conColor(estado.value, color, hex)
                                }
                            }
                        }
                    }
                    // Optional tabs get a null "none" entry at index 0. For example, brows with 5
                    // options gives 6 entries, and an avatar with no brows selects index 0.
                    val ninguna: List<String?> = if (OPCIONALES.contains(pestana.value)) listOf(null) else emptyList()
                    val lista = ninguna + (opcionesPorPieza[pestana.value] ?: emptyList())
                    val piezaActual = actual(estado.value, pestana.value)
                    // Returns -1 when the current part is not among the options, and then no
                    // thumbnail is preselected.
                    val indicePieza = lista.indexOf(piezaActual)
                    NavRejilla(
                        nombre = "opciones",
                        hueco = 8.dp,
                        elegido = if (indicePieza >= 0) indicePieza else null,
                    ) {
                        for (opcion in lista) {
                            Miniatura(
                                pestana.value,
                                opcion,
                                tamanoMiniatura,
                                opcion == piezaActual,
                                alEnfocar = {
                                    // Adelanta el pintado del avatar con esta opción.
                                    if (opcion != piezaActual) {
                                        // Runs only for options that differ from the current one.
                                        // It hands over the text of the would-be avatar so its
                                        // render can be ready before the click.
                                        AvataresPropios.preparar(
                                            ctx,
                                            AvataresPropios.texto(con(estado.value, pestana.value, opcion)),
                                        )
                                    }
                                },
                                alPulsar = { estado.value = con(estado.value, pestana.value, opcion) },
                            )
                        }
                    }
                }
            }
        }

        // Móvil: vista y botones arriba, pestañas debajo y las opciones con scroll.
        if (medidas.movil) {
            // Phone layout: a row with the preview and the buttons, the tab bar, then options that
            // fill the remaining height.
            Dialogo("Crear avatar", 880f) {
                // The height is at least 420 dp, otherwise the screen height minus 130; for
                // example, 800 dp gives 670 dp.
                NavColumna(
                    Modifier.fillMaxWidth().height(max(420f, medidas.alto - 130f).dp),
                    nombre = "editor",
                    espacio = 10.dp,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        vista(112f)
                        NavColumna(nombre = "botones", espacio = 6.dp) { botones() }
                    }
                    barraPestanas()
                    // Measures the available width for the thumbnail size. The 24 matches three 8
                    // dp gaps between four columns, plus 2 dp of slack. For example, 360 dp gives
                    // floor(334 / 4) = 83 dp.
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        // Cuatro miniaturas por fila.
                        val tamano = floor((maxWidth.value - 24f - 2f) / 4f)
                        // Phone swatches are 30 dp.
                        Box(Modifier.fillMaxSize().verticalScroll(scroll)) { opciones(tamano, 30f) }
                    }
                }
            }
        } else {
            // Alto fijo para las dos columnas; las opciones hacen scroll por dentro.
            val alto = min(510f, medidas.alto - 120f)
            // The width grows as the scale shrinks; for example, scale 0.8 gives 1125 and scale 1
            // gives 960.
            Dialogo("Crear avatar", max(960f, 900f / medidas.escala)) {
                // `alto` is min(510, screen height − 120); for example, a 600 dp screen gives 480
                // dp.
                NavFila(Modifier.height(alto.dp), "editor", alineacion = Alignment.Top) {
                    NavColumna(
                        Modifier.width(236.dp),
                        "vista",
                        espacio = 10.dp,
                        alineacion = Alignment.CenterHorizontally,
                    ) {
                        // The preview leaves 170 dp for the buttons. With `alto` 480 it is capped
                        // at 200 dp; with `alto` 320 it is 150 dp.
                        vista(min(200f, alto - 170f))
                        Box(Modifier.height(4.dp))
                        botones()
                    }
                    Box(Modifier.padding(horizontal = 12.dp)) {
                        VerticalDivider(Modifier.fillMaxHeight(), 0.dp, Piel.BORDE)
                    }
                    NavColumna(Modifier.fillMaxHeight(), "elegir", espacio = 12.dp) {
                        barraPestanas()
                        // weight(1f) gives the options the height left under the tabs, and they
                        // scroll inside it.
                        Box(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 6.dp)) {
                            opciones(84f, 34f)
                        }
                    }
                }
            }
        }
    }
}

/** Guarda el avatar (reutiliza la vista previa si ya es la de [texto]), cierra el
 *  editor y avisa con su texto. */
private fun guardar(
    texto: String, app: App, imagenDe: MutableState<String?>, ctx: Context,
    alCrear: (String) -> Unit, imagen: MutableState<Bitmap?>, guardando: MutableState<Boolean>,
) {
    // Ignores repeated taps while a save is running; the flag is never cleared because the editor
    // closes afterwards.
    if (guardando.value) return
    guardando.value = true
    // Runs in the navigation scope instead of the composition, so it keeps going after the overlay
    // closes.
    app.nav.alcance.launch {
        // Reuses the preview only if it was painted from exactly this text; otherwise it paints
        // again.
        val final = if (imagenDe.value == texto) imagen.value else AvataresPropios.pintar(ctx, texto)
        // With no bitmap nothing is written, but the editor still closes and `alCrear` still
        // receives the text.
        if (final != null) {
            // Keeps the disk write off the main thread.
            withContext(Dispatchers.IO) {
                guardarEnDisco(ctx, texto, final)
            }
        }
        // Closes the overlay before notifying, so the callback runs after the editor is gone.
        app.cerrarEncima()
        alCrear(texto)
    }
}

/** Guarda la imagen del avatar. */
private fun guardarEnDisco(ctx: Context, texto: String, final: Bitmap) {
    AvataresPropios.guardar(ctx, texto, final)
}

/**
 * Unchecked cast with a non-null target type, so an avatar without a `piezas` map throws instead
 * of yielding null.
 */
@Suppress("UNCHECKED_CAST")
private fun piezasDe(avatar: Map<String, Any?>) = avatar["piezas"] as Map<String, Any?>

/**
 * Same rule for `colores`: every avatar map must carry a colours map.
 */
@Suppress("UNCHECKED_CAST")
private fun coloresDe(avatar: Map<String, Any?>) = avatar["colores"] as Map<String, Any?>
