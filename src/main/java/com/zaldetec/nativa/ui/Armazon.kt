package com.zaldetec.nativa.ui

import androidx.compose.runtime.ExperimentalComposeApi
import androidx.compose.runtime.monotonicFrameClock
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.Navegador
import kotlin.coroutines.coroutineContext
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.rememberGrupo
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.reproductor.fueraDeLaVentanaFlotante
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import com.zaldetec.nativa.datos.Perfiles
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import com.zaldetec.nativa.datos.Log
import kotlin.math.abs
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Settings
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.tv.Tv
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import android.content.Context
import android.view.View
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.datos.opcionesDeAhora
import com.zaldetec.nativa.reproductor.Reproduccion
import kotlinx.coroutines.launch
import android.view.WindowManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.reproductor.VentanaFlotante
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.nav.LocalNav
import com.zaldetec.nativa.tv.Directo
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import com.zaldetec.nativa.tv.AvisosTv
import com.zaldetec.nativa.tv.CapaDirecto
import dev.chrisbanes.haze.HazeState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zaldetec.nativa.esTelefono
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.NavColumna

/** Espera al siguiente frame. */
@OptIn(ExperimentalComposeApi::class)
private suspend fun esperarFrame() {
    coroutineContext.monotonicFrameClock.withFrameNanos { }
}

/**
 * Pone el foco inicial del armazón tras dos frames. En móvil, o si la barra no se esconde, va al foco de
 * retorno del contenido, al foco inicial o a la pestaña de la sección activa. Con la barra escondida espera
 * unos frames al foco de retorno y, si no aparece, entra en el contenido hacia abajo.
 */
suspend fun enfocarArmazon(nav: Navegador, app: App, m: Medidas, esconder: Boolean, raiz: GrupoUi) {
    // Two frames pass before any key lookup, so the lookups run after the frames already in
    // progress.
    esperarFrame(); esperarFrame()
    if (nav.motor.encima) return
    // The return focus is read once and cleared, so a later call never reuses it.
    val contFoco = app.focoAlVolver; app.focoAlVolver = null    // foco del contenido al volver a él
    val desdeBarra = app.desdeLaBarra ?: (nav.foco?.let { app.barraGrupo?.contiene(it) } == true); app.desdeLaBarra = null
    val lista = app.barraGrupo
    val keyBarra = lista?.let { barra ->
        seccionesVisibles().firstOrNull { it.vista == app.vista }
            ?.let { nav.buscar(if (m.movil && it.vista == Vista.Explorar) "Buscar" else it.rotulo, barra) }
    }
    if (m.movil || !esconder) {
        val keyCont = contFoco?.let { nav.buscar(it, raiz) } ?: app.focoInicial?.let { nav.buscar(it, raiz) }
        app.focoInicial = null
        // A content key wins over the section tab; if both are null, null is passed.
        nav.poner(raiz, keyCont ?: keyBarra)
        return
    }
    app.focoInicial = null
    if (contFoco != null) {
        // Reintenta unos frames hasta que exista el foco de retorno del contenido.
        repeat(60) {
            if (nav.motor.encima) return
            nav.buscar(contFoco, raiz)?.let { nav.poner(raiz, it); return }
            esperarFrame()
        }
    }
    // Runs for at most 900 frames. It stops once focus is inside raiz, or when an overlay is on
    // top.
    // Mientras el contenido no tiene entrada, el foco espera en la pestaña de la sección (la barra).
    var enBarra: Elemento? = null
    repeat(900) {
        if (nav.motor.encima) return
        if (nav.foco?.let { it !== enBarra && raiz.contiene(it) } == true) return         // ya hay foco dentro del armazón
        // Entering the content downward is only tried from the fourth frame on.
        if (it >= 3) {
            val cont = app.contenidoGrupo
            val fb = cont?.let { cg -> nav.motor.entrar(cg, Dir.ABAJO, null) }
            if (fb != null) { nav.poner(raiz, fb); return }
            if (enBarra == null && keyBarra != null) { nav.poner(raiz, keyBarra); enBarra = keyBarra }
        }
        esperarFrame()
    }
}

/** Abre una capa tras dos frames con el foco de su arranque; si ese foco aún no existe, lo reintenta
 *  durante unos frames. */
suspend fun enfocarCapa(app: App, c: Capa, r: GrupoUi) {
    esperarFrame(); esperarFrame()
    // abierta is set with no suspension after this check, so a second call cannot open the layer
    // again.
    if (c !in app.capas || c.abierta) return
    c.abierta = true
    val enfAlg = c.foco?.let { app.nav.buscar(it, r) }
    app.nav.abrir(r, enfAlg)
    val care = c.foco ?: return
    if (enfAlg != null) return
    // The layer was opened without focus, so the focus key is retried for 40 frames.
    repeat(40) {
        esperarFrame()
        app.nav.buscar(care, r)?.let { app.nav.enfocar(it); return }
    }
}

suspend fun mirarTrailer() = TrailerRed.mirar()

private const val SIN_NADA = 5000L

/**
 * The first field is the route. PESTANAS_MOVIL uses these same strings in a different order.
 */
val SECCIONES = listOf(
    Seccion("inicio", "Inicio", Icons.Rounded.Home, Vista.Inicio),
    Seccion("pelicula", "Películas", Icons.Rounded.Movie, Vista.Peliculas),
    Seccion("serie", "Series", Icons.Rounded.Tv, Vista.Series),
    Seccion("biblioteca", "Biblioteca", Icons.Rounded.VideoLibrary, Vista.Biblioteca),
    Seccion("buscar", "Buscar", Icons.Rounded.Search, Vista.Buscar),
    Seccion("explorar", "Explorar", Icons.Rounded.Explore, Vista.Explorar),
)

/**
 * Reading this with no provider above it throws, so every composition using it must sit under a
 * provider of App.
 */
val LocalApp: ProvidableCompositionLocal<App> = staticCompositionLocalOf<App> { error("LocalApp no provisto") }

/**
 * Defaults to false wherever no provider sets it.
 */
val LocalEnDialogo: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Rutas de las pestañas de la barra inferior en móvil
internal val PESTANAS_MOVIL = listOf("inicio", "pelicula", "serie", "buscar", "biblioteca")

// ───────────── Armazón (barra) ─────────────

@Composable
private fun Armazon(app: App,
                    guardadas: SaveableStateHolder,
                    conocidas: HashSet<String>,
                    contenido: @Composable (Vista) -> Unit) {
    val medidas = LocalMedidas.current
    val nav = app.nav
    val orilla = Aparato.texto("barra_lugar", "izquierda")
    val grueso = orilla == "arriba"
    val formaPredetermina = if (grueso) "texto" else "ambos"
    val forma = Aparato.texto("barra_estilo", formaPredetermina)

    // El periodo se guarda como texto ("foco" o "siempre")
    val media = if (medidas.tv) "foco" else "siempre"
    val ocultaEn = Aparato.texto("barra_esconder", media)

    val activo = ocultaEn == "foco"

    // La barra solo se esconde fuera del móvil
    app.barraEscondible = activo && !medidas.movil

    // A side bar off mobile lays the screen out as a row; a top bar or mobile uses a column.
    val papel = if (!grueso && !medidas.movil) Tipo.FILA else Tipo.COLUMNA
    val grupoPantalla = rememberGrupo(papel, "pantalla entera", raiz = true)
    app.pantallaGrupo = grupoPantalla

    // Olvida los estados guardados de todas las vistas salvo la actual
    if (app.olvidarDesplazados) {
        // The flag is reset first so this purge runs once per request, not on every recomposition.
        app.olvidarDesplazados = false
        for (clave in conocidas) {
            if (clave != app.vista.toString()) {
                guardadas.removeState(clave)
            }
        }
        app.desdeArriba.add(app.vista.toString())
        conocidas.clear()
        app.desplazados.clear()
    }

    // Al cambiar de vista se descartan los estados y desplazamientos de vistas que ya no viven
    LaunchedEffect(app.vista) {
        val vivas = app.vivas()
        // filter builds a separate list first, so removing from conocidas inside forEach never
        // changes the set being walked.
        conocidas.filter { !vivas.contains(it) }.forEach { clave ->
            guardadas.removeState(clave)
            conocidas.remove(clave)
        }
        // Keys here are compared only up to the first '|', so "view|x" is kept while its view key
        // is alive. A key without '|' is compared whole.
        app.desplazados.keys.removeAll { !vivas.contains(it.substringBefore('|')) }
    }

    val barraFija = grueso && !activo
    val vistaConReloj = app.vista == Vista.Inicio
            || app.vista == Vista.Peliculas
            || app.vista == Vista.Series
            || app.vista is Vista.Ficha
    val relojArriba = !medidas.movil && !barraFija && vistaConReloj && Reloj.enPantallas()
    // At most one of relojArriba and relojEnContenido is true. Both are false on mobile or with a
    // fixed bar.
    val relojEnContenido = !medidas.movil && !barraFija && !vistaConReloj && Reloj.enPantallas()

    val cuerpo: @Composable (Modifier) -> Unit = { m ->
        Column(m) {
            if (relojEnContenido) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp, end = 20.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    Texto(horaDeAhora(), 15f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1, sombra = false)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val grupoContenido = rememberGrupo(Tipo.COLUMNA, "contenido")
                app.contenidoGrupo = grupoContenido
                Dentro(grupoContenido) {
                    vistaActual(grupoContenido, app, guardadas, conocidas, grueso, medidas, relojArriba, contenido)
                }
            }
        }
    }

    val activo_cristal = Cristal.activo
    val estadoHaze = rememberHazeState()
    val mod = if (activo_cristal) {
        Modifier.hazeSource(state = estadoHaze).let { m ->
            if (Cristal.luz > 0) m.drawBehind { drawRect(Color.White.copy(alpha = Cristal.luz / 100f)) }
            else m
        }
    } else Modifier

    // Without cristal, content receives null and must draw without the haze source.
    CompositionLocalProvider(LocalFondoContenido provides (if (activo_cristal) estadoHaze else null)) {
        dentro(grupoPantalla, medidas, activo_cristal, grueso, activo, app, cuerpo, mod, forma)
    }

    // Se vuelve a decidir la vista al entrar a ella o al rehacerse
    val vistac = app.vista
    val rehechasc = app.rehechas
    // rehechas is a key so the effect also runs again when the view is rebuilt without changing.
    LaunchedEffect(vistac, rehechasc) {
        enfocarArmazon(nav, app, medidas, activo, grupoPantalla)
    }
}

@Composable
private fun Aviso(app: App) {
    // With no notice pending, nothing is drawn. The pair holds the text first and an error flag
    // second.
    val a = app.aviso ?: return
    val m = LocalMedidas.current
    Box(
        fueraDeLaVentanaFlotante(Modifier.fillMaxSize()),
        contentAlignment = Alignment.BottomStart,
    ) {
        Box(
            Modifier
                .padding(
                    start = m.margen.dp,
                    // Los mensajes largos dejan un margen a la derecha.
                    end = if (a.first.length > 60) 24.dp else 0.dp,
                    bottom = (if (m.movil) 84.dp else 24.dp) * m.escala,
                )
                .llegada(a, 12.dp, 280)
                .then(
                    // Sin nivel de cristal se usa un fondo opaco con borde.
                    Cristal.nivel()?.let { Modifier.cristal(it, RoundedCornerShape(10.dp), LocalFondoApp.current) }
                        ?: Modifier.background(Piel.TARJETA, RoundedCornerShape(10.dp)).border(1.dp, Piel.BORDE, RoundedCornerShape(10.dp)),
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // A notice flagged as an error is drawn in red.
            Texto(a.first, tamano = 14f, color = if (a.second) Piel.ROJO else Piel.TEXTO)
        }
    }
}

@Composable
internal fun BarraArriba(
    app: App,
    titulo: String,
    oculta: Boolean,
    amanecer: Modifier = Modifier,
) {
    val m = LocalMedidas.current
    val grupo = rememberGrupo(Tipo.FILA, "barra")
    // The group is stored on app on every composition, so other code can reach the bar's focus
    // group.
    app.barraGrupo = grupo
    val (enBarra, alEntrar) = seguirLaBarra(app, grupo)
    // Una barra oculta se muestra mientras el foco está dentro de ella.
    val visible = !oculta || enBarra
    val secciones = seccionesVisibles()
    // This is -1 when the current section is not among the visible ones. takeIf then yields null,
    // so the row gets no initial focus.
    val indice = secciones.indexOfFirst { it.clave == app.vista.seccion }
    Dentro(grupo) {
        // Con la barra oculta la altura máxima anima hasta cero.
        val altura by animateDpAsState(
            if (visible) 200.dp else 0.dp,
            tween(if (Rendimiento.ligero) 0 else 160),
            label = "barra",
        )
        // 200.dp only caps the height. clipToBounds cuts the content while it shrinks, so it does
        // not spill out.
        Box(
            amanecer
                .fillMaxWidth()
                .heightIn(max = altura)
                .clipToBounds(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .fondoDeBarra(lado = "abajo")
                    .grupo(grupo)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                NavFila(
                    clave = "secciones",
                    espacio = 4.dp,
                    elegido = indice.takeIf { it >= 0 },
                ) {
                    secciones.forEachIndexed { i, seccion ->
                        if (seccionApartada(seccion.clave, i)) RayaDeSecciones(true)
                        // Under "texto", only Inicio gets an icon and a label. The other sections
                        // show label-only.
                        val conIcono = titulo == "iconos" || (titulo == "texto" && seccion.vista == Vista.Inicio)
                        val verT = true
                        // Under "texto", Inicio keeps full colour even when it is not the current
                        // section.
                        val color = if (seccion.clave != app.vista.seccion && !(titulo == "texto" && seccion.vista == Vista.Inicio)) Piel.TENUE else Piel.TEXTO
                        // Keyed on app and seccion, so the same lambda survives recomposition.
                        val alPulsar = remember(app, seccion) { { app.ir(seccion.vista) } }
                        Enfocable(
                            seccion.rotulo,
                            onClick = alElegir(app, oculta, alEntrar, alPulsar),
                        ) {
                            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                                if (conIcono) Icono(seccion.vista, size = 1.28f, color = if (seccion.clave == app.vista.seccion) Piel.ROSA else Piel.TENUE)
                                if (verT) Texto(seccion.rotulo, tamano = 12f, color = color)
                            }
                        }
                    }
                }
                // The weighted spacer pushes the clock and the profile button to the end.
                Spacer(Modifier.weight(1f, true))
                // While the bar is oculta, the clock stays hidden even when focus reveals the bar.
                if (!oculta && Reloj.enPantallas()) {
                    Texto(horaDeAhora(), 15f, Piel.TEXTO, FontWeight.Bold, Modifier.padding(end = 14.dp), 1)
                }
                NavFila(clave = "perfil y ajustes", espacio = 10.dp) {
                    Enfocable("Ajustes", radio = 999.dp, onClick = alElegir(app, oculta, alEntrar) { app.abrirAjustes?.invoke(null) }) {
                        Row(
                            Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Perfiles.actual?.let { Cara(it, aEscala(22f)) }
                            Icono(null, size = 1.1f, color = Piel.TEXTO)
                        }
                    }
                }
            }
        }
    }
}

/** Armazon · cromo global: barra superior (secciones y cara del
 *  perfil) sobre la vista actual. */

// ── Elementos de la fila de secciones ──────

@Composable
private fun BoxScope.ContenidoSeccion(s: Seccion,
    app: App, foco: Boolean, colorTxt: Color, compacto: Boolean) {
    // En modo compacto el item lleva un fondo oscuro translúcido.
    Column((if (compacto) Modifier.background(Color(0x99000000),
        RoundedCornerShape(12.dp)) else Modifier).padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // El icono solo con foco; el rótulo solo fuera del modo
            // compacto, donde pasa a ser la descripción del icono.
            if (foco) {
                // Without focus there is no icon. When not compact the visible label already names
                // the item, so the description is null.
                Icon(s.icono, contentDescription = if (compacto) s.rotulo else null,
                    modifier = Modifier.size(aEscala(20f)), tint = colorTxt)
            }
            if (!compacto) Texto(s.rotulo, 15f, colorTxt, FontWeight.Bold, maxLineas = 1)
        }
        // Marca de la sección activa bajo cada item.
        val activaMarca = s.clave == app.vista.seccion
        // This bar is laid out under every item. Only the flag passed to marca changes for the
        // active section.
        Box(Modifier.size(if (compacto) 18.dp else 24.dp, 3.dp).marca(activaMarca, false).background(Piel.ROSA, RoundedCornerShape(2.dp)))
    }
}

// ── Perfil y ajustes ───────

@Composable
private fun BoxScope.CajaCara(p: com.zaldetec.nativa.datos.Perfil?, sz: Float) {
    // With no current profile nothing is drawn, though the focus target remains.
    if (p != null) Cara(p, sz.dp)
}

@Composable
private fun BoxScope.CajaNombre(p: com.zaldetec.nativa.datos.Perfil?, sz: Float) {
    Row(Modifier.padding(start = 12.dp, end = 2.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no profile the name is empty and no face follows.
        Texto(p?.nombre ?: "", 13f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1, sombra = false)
        if (p != null) Cara(p, sz.dp)
    }
}

/** Perfil y ajustes al final de la barra superior. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.ContenidoFilaPerfil(
    m: Medidas, app: App, navegar: Boolean, go: (Dir) -> Boolean,
) {
    val p = Perfiles.actual
    // Face size follows the scale; an escala of 1.5 gives 57.
    val sz = 38f * m.escala
    // Con medidas "media" el perfil es solo la cara; si no, nombre y cara.
    if (m.media) {
        val radio = Avatares.radio(p?.avatar, sz)
        // Keyed on app, so the same lambda survives recomposition. abrirPerfiles is read at press
        // time, and while it is null a press does nothing.
        val abrir = remember<() -> Unit>(app) { { app.abrirPerfiles?.invoke() } }
        Enfocable("Perfil", radio = radio.dp, alPulsar = alElegir(app, navegar, go, abrir)) { CajaCara(p, sz) }
    } else {
        // The outline radius is half the row height: the face (sz) plus CajaNombre's 2 top and 2
        // bottom padding. At escala 1, sz is 38 and the radius 21, so both ends are fully round.
        val wRevestimiento = (sz + 4) / 2
        val abrir = remember<() -> Unit>(app) { { app.abrirPerfiles?.invoke() } }
        Enfocable("Perfil", radio = wRevestimiento.dp, alPulsar = alElegir(app, navegar, go, abrir)) { CajaNombre(p, sz) }
    }
    // Ajustes: solo icono.
    val abrirAjustes = remember<() -> Unit>(app) { { app.abrirAjustes?.invoke(null) } }
    Boton("Ajustes", alElegir(app, navegar, go, abrirAjustes),
        Icons.Default.Settings, estilo = Estilo.ICONO)
}

/** Barra lateral del menú: se pliega (ancho animado a 0) cuando es plegable y el foco no está en ella. */
@Composable
internal fun BarraLateral(app: App, modo: String, plegable: Boolean, modifier: Modifier = Modifier) {
    val medidas = LocalMedidas.current
    val grupo = rememberGrupo(Tipo.COLUMNA, "barra", orden = 0)
    // Reassigned on every recomposition so app.barraGrupo always points at the group remembered
    // here.
    app.barraGrupo = grupo
    val (enLaBarra, alMover) = seguirLaBarra(app, grupo)
    val soloIconos = modo == "iconos"
    val conTexto = !soloIconos
    // Ancho reservado al texto; null cuando la barra solo muestra iconos.
    val anchoTexto: Float? = if (soloIconos) null else medidas.escala * (if (modo == "texto") 150f else 178f)
    val ancho = if (anchoTexto != null) {
        anchoTexto + 20f
    } else {
        // Icon-only width: the icon scales, the fixed padding does not. With escala 1 this is 22 +
        // 55 = 77.
        medidas.escala * 22f + 6 + 12 + 3 + 10 + 20 + 4
    }
    // A non-foldable bar is always open. A foldable one is open only while the focus is in it.
    val visible = !plegable || enLaBarra
    val anchoAnimado by animateDpAsState(
        (if (visible) ancho else 0f).dp,
        tween(if (!Rendimiento.ligero) 160 else 0),
        label = "barra",
    )
    if (plegable) {
        // Keyed on visible, so it logs once per open or close rather than on every recomposition.
        LaunchedEffect(visible) {
            Log.i("PlayerStream", "BARRA " + (if (visible) "abierta" else "cerrada") + " (" + app.vista + ")")
        }
    }
    val secciones = seccionesVisibles()
    val indiceActual = secciones.indexOfFirst { it.clave == app.vista.seccion }
    val densidad = LocalDensity.current.density
    val apartadas = secciones.withIndex().count { (indice, seccion) -> seccionApartada(seccion.clave, indice) }
    val huecos = ReglasAlto.huecosDelMenu(secciones.size, apartadas)
    var altoMedido by remember { mutableFloatStateOf(0f) }
    // Reset to -1 whenever the section count, apartadas or modo change, so an old measurement is
    // discarded.
    var desajuste by remember(secciones.size, apartadas, modo) { mutableFloatStateOf(-1f) }
    val aire = ReglasAlto.aireDelMenu(altoMedido, desajuste, huecos)
    // Alturas medidas (en dp) de las tres partes de la barra.
    val alturas = remember { FloatArray(3) }
    val alMedir: (Int, Int) -> Unit = { parte, px ->
        alturas[parte] = px / densidad
        // Solo se recalcula cuando las tres partes ya se han medido.
        if (alturas.all { it > 0f }) {
            val total = alturas.sum() - (huecos - 32f) * aire
            // Changing desajuste changes aire, which resizes the parts and calls alMedir again.
            // The 0.5 dp margin keeps rounding from looping.
            if (abs(total - desajuste) > 0.5f) {
                desajuste = total
            }
        }
    }
    Dentro(grupo) {
        Column(
            modifier
                .fillMaxHeight()
                .width(anchoAnimado)
                .clipToBounds()
                .onSizeChanged { altoMedido = it.height / densidad },
        ) {
            // Keeps the content at full width while the outer column animates, so nothing reflows
            // as the bar folds. clipToBounds hides the overflow.
            Column(Modifier.requiredWidth(ancho.dp)) {
                CabeceraDeLaBarra(app, conTexto, anchoTexto, medidas, Modifier.onSizeChanged { alMedir(0, it.height) })
                ListaDeSecciones(
                    app, secciones, indiceActual, modo, conTexto, anchoTexto, aire, plegable, alMover, medidas,
                    Modifier.onSizeChanged { alMedir(1, it.height) },
                )
                PieDeLaBarra(app, conTexto, medidas, Modifier.onSizeChanged { alMedir(2, it.height) })
            }
        }
    }
}

private fun irASeccion(app: App, s: Seccion) {
    app.ir(s.vista)
}

private fun abrirPerfilesClick(app: App) {
    // Does nothing when no profiles handler is set.
    app.abrirPerfiles?.invoke()
}

private fun abrirAjustesClick(app: App) {
    // Passes null to the settings handler instead of a target.
    app.abrirAjustes?.invoke(null)
}

@Composable
private fun seccionesBarra(med: Medidas, app: App, pad: PaddingValues, alcance: RowScope) {
    // The TV section appears only when there are channels, and always before the addon sections.
    val base = if (Tv.hayCanales()) listOf(SECCION_TV) else emptyList()
    val secs = base + AddonsApp.secciones()
    secs.forEachIndexed { i, s ->
        if (i > 0) Spacer(Modifier.width(2.dp))
        Boton(
            s.rotulo, { irASeccion(app, s) }, s.icono,
            colorIcono = if (app.vista.seccion == s.clave) Piel.ROSA else null,
            valores = pad,
            estilo = Estilo.ICONO,
        )
    }
    // With no sections, the profile sits directly at the start of the row.
    if (secs.isNotEmpty()) Spacer(Modifier.width(10.dp))
    val perfil = Perfiles.actual
    // The avatar is 34 scaled, e.g. escala 1.5 gives 51.
    val tam = med.escala * 34f
    Enfocable("Perfil", onClick = { abrirPerfilesClick(app) }, radio = Avatares.radio(perfil?.avatar, tam).dp) {
        // With no current profile the focusable stays clickable but draws nothing.
        if (perfil != null) Cara(perfil, tam.dp)
    }
    Spacer(Modifier.width(10.dp))
    Boton(
        "Ajustes", { abrirAjustesClick(app) }, Icons.Outlined.Settings,
        valores = pad,
        estilo = Estilo.ICONO,
    )
}

// Contenido de la barra de arriba en el móvil: logo con hora o marca a la izquierda,
// secciones, perfil y ajustes a la derecha.
@Composable
internal fun barraMovilArribaContenido(modifier: Modifier, grupo: GrupoUi, med: Medidas, app: App) {
    val mod = modifier.fillMaxWidth().fondoDeBarra(lado = "abajo").grupo(grupo)
    val uh = med.margen
    Row(
        modifier = mod.padding(start = uh.dp, top = 6.dp, end = (uh - 2f).dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo + hora o marca. Peso 1 para ocupar el espacio libre.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(aEscala(26f))
            if (Reloj.enPantallas()) {
                Texto(horaDeAhora(), 18f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1, sombra = false)
            } else {
                Texto("PlayerStream", 18f, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 1, sombra = false)
            }
        }
        // Secciones, perfil y ajustes a la derecha.
        NavFila(nombre = "perfil y ajustes") {
            seccionesBarra(med, app, PaddingValues(6.dp), this)
        }
    }
}

@Composable
fun BotonVolver(onClick: () -> Unit) {
    Boton("Volver", onClick, Icons.AutoMirrored.Filled.ArrowBack, Estilo.ICONO)
}

@Composable
private fun CapaEncima(app: App, capa: Capa) {
    val grupo = rememberGrupo(Tipo.COLUMNA, "capa ${capa.clave}", atrapaFoco = true)
    // Reassigned on every composition so raiz always points at the group currently in composition.
    capa.raiz = grupo
    // Solo la primera composición de la capa anima su llegada.
    val animar = remember(capa) {
        // The flag lives on the capa, not in composition, so a capa that leaves and re-enters
        // composition keeps llegada true and does not animate again.
        val primera = !capa.llegada
        capa.llegada = true
        primera
    }
    Dentro(grupo) {
        Box(
            fueraDeLaVentanaFlotante(Modifier.fillMaxSize())
                .llegada(duracion = 180, animar = animar)
        ) {
            CompositionLocalProvider(LocalOrigenVentana provides capa.origen) {
                capa.contenido(capa)
            }
        }
    }
    // Keyed on capa, so focus moves to the trapping group once per capa entering composition,
    // after the group exists.
    LaunchedEffect(capa) {
        app.enfocarCapa(capa, grupo)
    }
}

// One part of a file of top-level trailer functions. This part builds the trailer view with its
// launched effects and back handling, and holds the helpers that open the trailer in YouTube.
// Used here, declared in other parts:
//   fun noCarga(vivo: AtomicBoolean, app: App, listo: MutableState<Boolean>, pasando: MutableState<Boolean>, paso: MutableIntState, vista: MutableState<WebView?>, url: String, romper: String, bloqueo: MutableState<String?>, clave: String?, msg: String, z: Boolean = false)
//   fun modoCine(app: App, z: Boolean)

/// Capa del tráiler: un `WebView` a pantalla completa en la ventana de la app.
/// Si el visor no vale en este dispositivo, el tráiler se abre directamente en YouTube.
@Composable
private fun CapaTrailer(app: App, url: String) {
    // This sits above the early return, so cinema mode and the flags are also set and undone when
    // the trailer goes straight to YouTube.
    DisposableEffect(url) {
        app.viendo = true
        app.nav.libre = true
        modoCine(app, true)
        CapaTrailerSalida(app)
    }
    val vista = remember { mutableStateOf<WebView?>(null) }
    val pendiente = remember { mutableStateOf(false) }
    val listo = remember { mutableStateOf(false) }
    val clave = remember(url) { Uri.parse(url).getQueryParameter("v") }
    val context = LocalContext.current
    val noVale = remember(url) { Trailer.visorNoVale(context) }
    val paso = remember { mutableIntStateOf(0) }
    val intento = remember { mutableIntStateOf(0) }
    val pasando = remember { mutableStateOf(false) }
    val bloqueo = remember { mutableStateOf<String?>(null) }
    // Se apaga al desmontar la capa o al cambiar de `url`.
    val vivo = remember { AtomicBoolean(true) }
    DisposableEffect(url) { CapaTrailerVivo(vivo) }
    // Propiedad del sistema (sólo sus dígitos) que se pasa al visor y a `noCarga`.
    val romper = remember {
        try {
            @Suppress("PrivateApi")
            val c = Class.forName("android.os.SystemProperties")
            (c.getMethod("get", String::class.java)
                .invoke(null, "debug.playerstream.trailer_romper") as? String)
                ?.filter(Char::isDigit) ?: ""
        } catch (e: Throwable) { "" }
    }
    // The early return comes before the WebView exists, so that path never creates a view or
    // starts polling.
    if (noVale != null) {
        LaunchedEffect(url) {
            Log.i("PlayerStream", "Tráiler: directo en YouTube ($noVale)")
            listo.value = true
            app.cerrarTrailer(null)
            if (!enYoutube(app, clave)) {
                app.avisar("El tráiler no se puede ver en este dispositivo.", true)
            }
        }
        return
    }
    val actividad = remember { LongArray(3) } // inicio, máx pico, despegue (uptime ms)
    val fin = remember { mutableStateOf(false) }
    // Sondeo del visor cada 200 ms: más de 5 s sin que llegue nada, o sin empezar a tiempo
    // (8 s desde el despegue o 20 s desde el inicio), se da por no cargado.
    LaunchedEffect(url, paso.intValue, intento.intValue) {
        // The effect restarts when `url`, `paso` or `intento` changes, so each attempt resets the
        // timestamps and gets its own 5, 8 and 20 s windows.
        val inicio = SystemClock.uptimeMillis()
        actividad[0] = inicio
        actividad[1] = 0L
        actividad[2] = 0L
        // A view that is already ready only gets its timestamps reset and is never polled.
        if (listo.value) return@LaunchedEffect
        delay(200L)
        while (true) {
            val ahora = SystemClock.uptimeMillis()
            // Silence is measured from the later of this attempt's start and `Trailer.redGrande`,
            // so it never counts time from before the attempt began. E.g. inicio 1000, redGrande
            // 3000, now 8500 gives 5500 ms, over 5000, so the trailer counts as not loaded.
            val sinNada = ahora - maxOf(actividad[0], Trailer.redGrande)
            if (sinNada > actividad[1]) {
                actividad[1] = sinNada
            }
            // Ready is checked before each timeout test and again before sleeping, so a view that
            // became ready during the delay is not reported as failed.
            if (listo.value) return@LaunchedEffect
            if (sinNada > 5000L) {
                noCarga(
                    vivo, app, listo, pasando, paso, vista, url, romper, bloqueo, clave,
                    "${sinNada / 1000.0} s sin que llegue nada",
                )
                return@LaunchedEffect
            }
            val despegue = actividad[2]
            // The deadline is 8 s after lift-off once `actividad[2]` is set, otherwise 20 s after
            // the start. E.g. inicio 1000 and no lift-off gives 21000.
            if (ahora > (if (despegue > 0L) 8000 + despegue else 20000 + inicio)) {
                noCarga(
                    vivo, app, listo, pasando, paso, vista, url, romper, bloqueo, clave,
                    if (despegue > 0L) "8 s sin empezar" else "20 s sin cargar el reproductor",
                )
                return@LaunchedEffect
            }
            if (listo.value) return@LaunchedEffect
            delay(200L)
        }
    }
    BackHandler {
        val v = vista.value
        if (v != null) {
            Trailer.atras(v) { d -> app.cerrarTrailer(d) }
        } else {
            app.cerrarTrailer(null)
        }
    }
    AndroidView(
        // The view is stored in `vista` so the back handler and `noCarga` can reach it; its
        // messages go to onTrailerMessage.
        factory = { ctx ->
            crearVistaTrailer(url, romper, actividad, app, fin, listo, paso, vivo, pasando, vista, bloqueo, clave, intento, ctx)
        },
        modifier = Modifier
            .fillMaxSize()
            .background(if (listo.value) Color.Transparent else Color.Black),
        onRelease = { v ->
            // `destroy()` para el WebView, su renderer y el audio de una vez.
            (v as? WebView)?.let { wv ->
                Trailer.vivas.remove(wv)
                wv.stopLoading()
                wv.onPause()
                wv.destroy()
            }
        },
    )
}

internal fun abrirFuera(app: App, listo: MutableState<Boolean>, bloqueo: MutableState<String?>, clave: String?) {
    listo.value = true
    app.cerrarTrailer(null)
    val bloqueado = bloqueo.value
    if (bloqueado == null) {
        // A failure is recorded only when no network block was detected.
        app.actividad?.let { Trailer.apuntarFallo(it) }
    }
    // YouTube is opened even when a block is reported. Only the message differs.
    val abierto = enYoutube(app, clave)
    if (bloqueado != null) {
        app.avisar(
            "Tu red bloquea YouTube (" + bloqueado +
                ") y no se ha podido saltar el bloqueo: añádelo a la lista de permitidos de tu bloqueador de anuncios.",
            true,
        )
        return
    }
    if (abierto) {
        app.avisar("El tráiler no se puede ver aquí en este dispositivo: se abre en YouTube.")
        return
    }
    app.avisar("El tráiler no se puede ver en este dispositivo.", true)
}

/**
 * This returns false when there is no activity, no `v` key, or `startActivity` throws, for example
 * when nothing can handle the link.
 */
private fun enYoutube(app: App, clave: String?): Boolean {
    val actividad = app.actividad ?: return false
    if (clave != null) {
        try {
            actividad.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + clave))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return true
        } catch (e: Exception) {
            return false
        }
    }
    return false
}

// Reacts to the messages the trailer page sends from its WebView.
private fun onTrailerMessage(
    vida: LongArray,
    app: App,
    finRef: MutableState<Boolean>,
    jugando: MutableState<Boolean>,
    pasos: MutableIntState,
    vivo: AtomicBoolean,
    enPaso3: MutableState<Boolean>,
    webRef: MutableState<WebView?>,
    url: String,
    romper: String,
    enPaso4: MutableState<String?>,
    titulo: String?,
    modoImagen: MutableIntState,
    p: String,
) {
    vida[0] = SystemClock.uptimeMillis()
    // Records when the first "listo" arrives for the current load; it is reset to 0 before each
    // reload so the next load records its own time.
    if (p == "listo" && vida[2] == 0L) vida[2] = vida[0]
    if (p == "fin") {
        finRef.value = true
    } else if (p == "estado 1") {
        if (!jugando.value) {
            Trailer.apuntarBien()
            val paso = pasos.intValue + 1
            val hueco = vida[1]
            Log.d(
                "PlayerStream",
                "Tráiler: va en el intento $paso (hueco más largo sin datos: $hueco ms)",
            )
        }
        // Set on every "estado 1", but the log above only runs on the first one.
        jugando.value = true
    } else if (p.startsWith("sin red")) {
        noCarga(
            vivo,
            app,
            jugando,
            enPaso3,
            pasos,
            webRef,
            url,
            romper,
            enPaso4,
            titulo,
            p,
        )
    } else if (p.startsWith("imagen no")) {
        if (Trailer.seAprende && !Trailer.unSoloVideo && Trailer.soltarFondoSiHay()) {
            // Switch to the single-video mode and reload the page after a short pause.
            Trailer.apuntarUnSoloVideo()
            jugando.value = false
            val web = webRef.value
            val destacar = {
                if (vivo.get()) {
                    vida[2] = 0L
                    webRef.value?.loadUrl(urlDe(url, romper, pasos.intValue))
                    modoImagen.intValue = modoImagen.intValue + 1
                }
            }
            // The reload waits 1500 ms and is skipped if there is no WebView; it checks vivo again
            // when it runs and keeps the current pasos value.
            if (web != null) web.postDelayed({ destacar() }, 1500)
        } else {
            // Already in single-video mode: one more reload, only once.
            if (Trailer.unSoloVideo && modoImagen.intValue == 0) {
                jugando.value = false
                val web = webRef.value
                val destacar = {
                    if (vivo.get()) {
                        vida[2] = 0L
                        webRef.value?.loadUrl(urlDe(url, romper, pasos.intValue))
                        modoImagen.intValue = modoImagen.intValue + 1
                    }
                }
                if (web != null) web.postDelayed({ destacar() }, 1500)
            }
        }
    } else if (p == "sin api 2") {
        noCarga(
            vivo,
            app,
            jugando,
            enPaso3,
            pasos,
            webRef,
            url,
            romper,
            enPaso4,
            titulo,
            "la página no pudo cargar el reproductor de YouTube",
            true,
        )
    } else if (p == "error 101" || p == "error 150") {
        // Marking as playing stops noCarga from also handing the trailer off after these errors.
        jugando.value = true
        if (enYoutube(app, titulo)) {
            app.cerrarTrailer(null)
            app.avisar("Este tráiler solo se puede ver en YouTube: se abre allí.")
        }
    } else if (p == "error 5") {
        noCarga(
            vivo,
            app,
            jugando,
            enPaso3,
            pasos,
            webRef,
            url,
            romper,
            enPaso4,
            titulo,
            "error 5 del reproductor de YouTube",
        )
    } else {
        if (p.startsWith("error")) {
            jugando.value = true
        } else if (p.startsWith("cerrar")) {
            val antes = p.removePrefix("cerrar").trim().toDoubleOrNull()
            // Once "fin" has been seen, 1_000_000.0 is sent instead of the reported position; an
            // unparseable position becomes null.
            app.cerrarTrailer(if (finRef.value) 1_000_000.0 else antes)
        }
    }
}

private fun crearVistaTrailer(
    url: String,
    romper: String,
    vida: LongArray,
    app: App,
    finRef: MutableState<Boolean>,
    jugando: MutableState<Boolean>,
    pasos: MutableIntState,
    vivo: AtomicBoolean,
    enPaso3: MutableState<Boolean>,
    webRef: MutableState<WebView?>,
    enPaso4: MutableState<String?>,
    titulo: String?,
    modoImagen: MutableIntState,
    context: Context,
): View {
    return try {
        val web = Trailer.vista(
            context,
            urlDe(url, romper, 0),
            false,
        ) { p -> onTrailerMessage(vida, app, finRef, jugando, pasos, vivo, enPaso3, webRef, url, romper, enPaso4, titulo, modoImagen, p) }
        webRef.value = web
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        // Posted so the focus request runs after the view is in the layout, not while it is being
        // created.
        web.post { web.requestFocus() }
        web
    } catch (e: Throwable) {
        // Without a WebView the trailer is opened outside instead.
        View(context).apply { post { cerrarYAbrirFuera(jugando, app, enPaso4, titulo) } }
    }
}

private fun cerrarYAbrirFuera(jugando: MutableState<Boolean>, app: App, enPaso4: MutableState<String?>, titulo: String?) {
    jugando.value = false
    abrirFuera(app, jugando, enPaso4, titulo)
}

private fun destruirVista(v: View) {
    (v as? WebView)?.destroy()
}

// The first failure retries once with paso 1; after that the trailer is given up.
private fun noCarga(
    vivo: AtomicBoolean,
    app: App,
    jugando: MutableState<Boolean>,
    enPaso3: MutableState<Boolean>,
    pasos: MutableIntState,
    webRef: MutableState<WebView?>,
    url: String,
    romper: String,
    enPaso4: MutableState<String?>,
    titulo: String?,
    motivo: String,
    sinReintento: Boolean = false,
) {
    // Does nothing once playback has started, once the trailer has been handed off (enPaso3), or
    // after the view is gone (vivo false), so later failure messages are ignored.
    if (!jugando.value && !enPaso3.value && vivo.get()) {
        Log.w("PlayerStream", "Tráiler: no carga ($motivo), intento ${pasos.intValue + 1}")
        // Only the very first failure retries, as paso 1, and only if a WebView exists; "sin api
        // 2" passes sinReintento and hands off at once.
        if (pasos.intValue == 0 && !sinReintento && webRef.value != null) {
            pasos.intValue = 1
            webRef.value?.loadUrl(urlDe(url, romper, 1))
        } else {
            // Set before launching so a second failure message cannot start a second hand-off.
            enPaso3.value = true
            app.nav.alcance.launch {
                // Checked again inside armazonNoCarga because playback may have started or the view
                // closed before it runs.
                armazonNoCarga(vivo, pasos, enPaso4, enPaso3, jugando, webRef, url, romper, app, titulo)
            }
        }
    }
}

internal fun urlDe(url: String, romper: String, paso: Int): String {
    // For example, a url with query id=3, paso 1 and romper "ab" becomes
    // ...?id=3&paso=1&romper=ab; an empty romper adds nothing.
    val builder = Uri.parse(url).buildUpon().appendQueryParameter("paso", paso.toString())
    if (romper.isNotEmpty()) {
        builder.appendQueryParameter("romper", romper)
    }
    return builder.build().toString()
}

@Composable
private fun CapaVideo(app: App, abierto: VideoAbierto) {
    DisposableEffect(abierto) {
        abrirCapaVideo(app, abierto)
    }
    if (abierto.externo) {
        LaunchedEffect(abierto) {
            Delante.flujo.collect(CapaVideoCollector)
        }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Texto("Se está viendo en otro reproductor.", 16f, Piel.TEXTO)
                Button(
                    onClick = { app.traerVideo() },
                    colors = ButtonDefaults.buttonColors(containerColor = Piel.ROSA),
                ) {
                    Texto("Ver aquí", 16f, Piel.TEXTO)
                }
            }
        }
        BackHandler { app.cerrarVideo() }
        return
    }
    // Options are read once for each opened video, not again on recomposition.
    val opciones = remember(abierto) { opcionesDeAhora() }
    Reproduccion(abierto.sesion, opciones, { app.cerrarVideo() })
}

/** Efecto de la capa de video: marca la reproducción, avisa al vigilante, mantiene la pantalla
    encendida (salvo en TV) y entra en modo cine si el video no es externo; al salir lo deshace. */
private fun DisposableEffectScope.abrirCapaVideo(app: App, abierto: VideoAbierto): DisposableEffectResult {
    app.viendo = true
    app.nav.libre = true
    Seguimiento.reproduciendo = true
    // For an external video, playback counts as active while the app is not in front; otherwise it
    // follows the current floating window.
    Vigilante.alAbrirVideo(
        abierto,
        if (abierto.externo) ({ !Delante.si }) else ({ VentanaFlotante.actual?.reproduciendo == true }),
    )
    // The window is read once so that onDispose clears the flag on the same window that set it.
    val window = app.actividad?.window
    // On TV the screen is not kept on by this flag.
    if (!app.tv && window != null) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    if (!abierto.externo) {
        modoCine(app, true)
    }
    // Undoes the playing mark, the keep-screen-on flag and cinema mode; the external check uses
    // the same captured value as on open.
    return CapaVideoDisposable(abierto, app, window)
}

/** Contenido de una página: al enfocar, desplaza lo justo para traer a la vista. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DentroDePagina(contenido: @Composable () -> Unit) {
    CompositionLocalProvider(LocalBringIntoViewSpec provides LoJusto, content = contenido)
}

/** Diálogo: a pantalla completa sobre el fondo, o una tarjeta centrada sobre un velo que lo cierra al tocarlo. */
@Composable
fun Dialogo(
    titulo: String?,
    ancho: Float = 440f,
    pantallaCompleta: Boolean = false,
    ajustarTitulo: Boolean = true,
    contenido: @Composable () -> Unit,
) {
    val app = LocalApp.current
    val medidas = LocalMedidas.current
    if (pantallaCompleta) {
        Box(
            Modifier.fillMaxSize()
                .llegada(demora = 30, duracion = 360, easing = Animar.PASO)
                .background(Piel.FONDO, RectangleShape)
                .then(
                    if (Cristal.activo && Cristal.luz > 0) Modifier.drawBehind { luzDeFondo(Cristal.luz) }
                    else Modifier
                )
                // Consume los toques para que no lleguen a lo de abajo.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        ) {
            contenido()
        }
        // Returns so that the centred-card layout is not composed as well.
        return
    }
    // A null level means no glass effect, so the card falls back to a solid background with a
    // border.
    val nivel = Cristal.nivel()
    val forma = RoundedCornerShape(16.dp)
    Box(
        Modifier.fillMaxSize()
            .veloDeCristal()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Tapping the veil outside the card closes the topmost layer.
                app.cerrarEncima()
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(medidas.anchoDialogo(ancho).dp)
                .ventana(LocalOrigenVentana.current)
                // Tocar la tarjeta no cierra el diálogo.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .then(
                    if (nivel != null) Modifier.cristal(nivel, forma, LocalFondoApp.current)
                    else Modifier.background(Piel.TARJETA, forma).border(1.dp, Piel.BORDE, forma)
                )
                .padding(if (medidas.movil) 14.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (titulo != null) {
                if (ajustarTitulo) TextoQueCabe(titulo, 18f, Piel.TEXTO, FontWeight.Bold)
                else Texto(titulo, 18f, Piel.TEXTO, FontWeight.Bold)
            }
            // Only the content sees true, not the title; the full-screen path never provides it.
            CompositionLocalProvider(LocalEnDialogo provides true) {
                contenido()
            }
        }
    }
}

/** Hueco vertical de [alto] a todo el ancho. */
@Composable
fun Ocupa(alto: Dp) {
    // fillMaxWidth comes first, so its fixed width overrides the 1dp of size and only the height
    // applies.
    Spacer(Modifier.fillMaxWidth(1f).size(1.dp, alto))
}

/** Como [DentroDePagina], pero sin reservar margen abajo al traer a la vista. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PaginaSinMargenAbajo(contenido: @Composable () -> Unit) {
    val densidad = LocalDensity.current.density
    // Rebuilt only when the density changes; 30dp becomes pixels, for example 60px at density 2.0.
    val abajo = remember(densidad) { LoJustoSinMargenAbajo(densidad * 30f) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides abajo, content = contenido)
}

@Composable
fun PantallaDeCarga() {
    // Fondo sólido + marca + espera.
    Column(
        Modifier.fillMaxSize().background(Piel.FONDO),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.llegada(duracion = 620, escala = 0.9f)) { Logo(88.dp) }
        Spacer(Modifier.size(26.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp).llegada(duracion = 320, demora = 500),
            color = Piel.ROSA,
            strokeWidth = 3.dp,
        )
    }
}

/**
 * Pieza de la barra lateral: el ícono con una raya rosa a la izquierda que se marca según `activo`;
 * con `conTexto` agrega el nombre en negrita. El ancho de la columna lo fija quien la pone.
 */
@Composable
private fun PiezaLateral(
    texto: String, vector: ImageVector?, activo: Boolean, ancho: Float?,
    conTexto: Boolean, alFoco: (Boolean) -> Unit, alEnter: () -> Unit, escala: Float = 1f,
) {
    val medidas = LocalMedidas.current
    val color = if (activo) Piel.TEXTO else Piel.TENUE
    Enfocable(
        texto,
        radio = 12.dp,
        alPulsar = alEnter,
        alEnfocar = { alFoco(true) },
    ) { _ ->
        val mod = if (ancho != null) Modifier.width(ancho.dp) else Modifier
        Row(
            mod.padding(start = 6.dp, top = (8f * escala).dp, end = 12.dp, bottom = (8f * escala).dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // La raya de selección.
            Box(
                Modifier.size(width = 3.dp, height = (medidas.escala * 18f).dp)
                    .marca(activo, true)
                    .background(Piel.ROSA, RoundedCornerShape(2.dp)),
            )
            if (vector != null) Icon(
                vector, if (conTexto) null else texto, Modifier.size(aEscala(22f)), color,
            )
            if (conTexto) Texto(texto, 15f, color, FontWeight.Bold, lineas = 1)
        }
    }
}

/** En el teléfono (sin TV, video ni trailer) se respetan los márgenes seguros del sistema: barras
 *  del sistema + recortes de pantalla. El fondo se pinta antes del padding, así que no queda hueco. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun Marco(app: App, contenido: @Composable BoxScope.() -> Unit, pantalla: @Composable BoxScope.() -> Unit) {
    val density = LocalDensity.current
    app.nav.densidad = density.density
    // Always enabled, so the system back press never closes the activity directly and always goes
    // through the navigation.
    BackHandler(enabled = true) { app.nav.atrasDelSistema() }
    val enAparato = !app.tv && app.video == null && app.trailer == null
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Piel.FONDO)
            .then(
                if (enAparato) Modifier.windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
                else Modifier,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // This is in px, measured after the insets padding, so on the phone it excludes the system
        // bars.
        app.nav.altoVista = constraints.maxHeight
        val m = app.tv
        // This is a remember key, so changing this setting recomputes the measurements.
        val firma = Aparato.texto("carteles", "mediano")
        // En el teléfono se descuenta del alto la parte del teclado que asoma por encima de las
        // barras del sistema (en px).
        val teclado = if (enAparato) {
            val imeBajo = WindowInsets.imeAnimationTarget.getBottom(density)
            val devBajo = maxOf(WindowInsets.systemBars.getBottom(density),
                WindowInsets.displayCutout.getBottom(density))
            // Only the part of the keyboard that rises above the system bars or cutout counts,
            // since the insets padding already removed those. For example, a 900 px keyboard over
            // a 120 px navigation bar takes 780 px.
            maxOf(0, imeBajo - devBajo)
        } else 0
        // The keyboard is in px and maxHeight in dp, so divide by density. For example, 800 dp
        // minus 780 px at density 3 gives 540 dp. The floor of 1 keeps the height positive when
        // the keyboard covers everything.
        val techo = maxOf(1f, maxHeight.value - teclado / density.density)
        // Measurements are rebuilt only when the width, usable height, TV flag or the "carteles"
        // setting change.
        val m2 = remember(maxWidth, techo, m, firma) {
            Medidas.de(maxWidth.value, techo, m, firma)
        }
        app.movil = m2.movil
        FormaActual.movil = m2.movil
        val fondo = rememberHazeState()
        val cristalActivo = Cristal.activo
        val tapado = app.video != null || app.trailer != null || Directo.abierto != null
        CompositionLocalProvider(
            LocalApp provides app, LocalNav provides app.nav,
            LocalMedidas provides m2, LocalEscala provides m2.escala,
            LocalBringIntoViewSpec provides LoJusto,
            // Sin cristal mientras hay video, trailer o un directo abierto.
            LocalFondoApp provides if (cristalActivo && !tapado) fondo else null,
        ) {
            Box(Modifier.fillMaxSize()) {
                // Only contenido is the blur source. pantalla is drawn above it, outside the
                // source, so it is not sampled into its own blur.
                Box(
                    Modifier.fillMaxSize().then(if (cristalActivo) Modifier.hazeSource(fondo) else Modifier),
                ) { contenido() }
                pantalla()
            }
        }
    }
}

/**
 * Raíz de la interfaz: la escena (una pantalla suelta o el [Armazon]) y, encima,
 * el vídeo abierto, el directo, las capas, el tráiler y los avisos.
 * Con un vídeo interno o un directo abiertos la escena deja de dibujarse.
 */
@Composable
fun Raiz(
    app: App,
    pantallaSuelta: @Composable (String) -> Unit,
    contenido: @Composable (Vista) -> Unit,
) {
    val manija = remember { HazeState() }
    // Only an external video needs the keyboard, so the IME inset is padded just in that case.
    val conTeclado = app.video?.externo == true
    // The scene becomes a haze source only when no layer is open.
    val conCristal = app.capas.isEmpty()
    // El marco da a la escena y a lo de encima la app, el navegador, las medidas y el fondo.
    Marco(app, {
        Box(
            Modifier
                .fillMaxSize()
                .then(if (conTeclado) Modifier.windowInsetsPadding(WindowInsets.ime) else Modifier)
                // La altura de la vista se pasa a la navegación.
                .onSizeChanged { app.nav.altoVista = it.height },
        ) {
            val holder = rememberSaveableStateHolder()
            val vistas = remember { HashSet<String>() }
            // Bumping rehechas rebuilds the whole scene. The holder and vistas above live outside
            // this key, so saved screen state survives the rebuild.
            key(app.rehechas) {
                val suelta = app.suelta
                val video = app.video
                // Since && binds tighter than ||, this is true for a non-external video or for any
                // open live view, whatever the video is.
                val tapada = video != null && !video.externo || Directo.abierto != null
                val conLuz = suelta != null && Cristal.activo && Cristal.luz > 0
                Box(
                    Modifier
                        .fillMaxSize()
                        .alFondo(app.capas.isNotEmpty())
                        // La escena no se dibuja bajo un reproductor a pantalla completa
                        // ni, en modo ligero, bajo las capas.
                        .drawWithContent {
                            // The scene is skipped in three cases: in light mode while any layer
                            // is open, while inside the floating window, or while it is covered by
                            // an internal video or the live view.
                            if ((!Rendimiento.ligero || app.capas.isEmpty()) && !VentanaFlotante.dentro && !tapada) {
                                drawContent()
                            }
                        }
                        .then(if (conCristal) Modifier.hazeSource(manija) else Modifier)
                        .then(
                            if (conLuz) {
                                // Luz de cristal sobre el fondo base; por debajo de todo el contenido.
                                Modifier.drawBehind { luzDeFondo(Cristal.luz) }
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    if (suelta != null) {
                        pantallaSuelta(suelta)
                    } else {
                        Armazon(app, holder, vistas, contenido)
                    }
                }
            }
        }
    }) {
            val abierto = app.video
            if (abierto != null) {
                // Keying on the video gives a different video fresh state instead of reusing the
                // previous one's.
                key(abierto) {
                    CapaVideo(app, abierto)
                }
            }
            // Later children draw on top, so the order fixes the stacking: video, live, layers,
            // trailer, then notices.
            CapaDirecto(app)
            // Con el reloj en el reproductor, la hora va en una pastilla sobre el vídeo o el directo.
            if (Reloj.enReproductor() && !VentanaFlotante.dentro && (abierto != null && !abierto.externo || Directo.abierto != null))
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopEnd) { RelojEnPastilla() }
            key(app.rehechas) {
                for (capa in app.capas) {
                    // Keying each layer by its clave keeps its state when layers are added,
                    // removed or reordered.
                    key(capa.clave) {
                        CapaEncima(app, capa)
                    }
                }
            }
            val trailer = app.trailer
            if (trailer != null) {
                key(trailer) {
                    CapaTrailer(app, trailer)
                }
            }
            Aviso(app)
            VigilarSalvapantallas(app)
            AvisosTv.Vigilar(app)
    }
}

/**
 * Raya de degradado que separa secciones: vertical con [activa], horizontal si no.
 * Con el cristal activo se pinta en blanco translúcido.
 */
@Composable
private fun RayaDeSecciones(activa: Boolean, escala: Float = 1f) {
    val mid = if (Cristal.nivel() != null) Color.White.copy(alpha = 0.1f) else Piel.BORDE
    // The line is transparent at both ends and solid from 20% to 80%. Over 20dp that is a 4dp
    // fade, 12dp solid, then a 4dp fade.
    val t1 = 0.2f
    val t2 = 0.8f
    val headerDashLineX1 = 8.dp
    val headerDashLineLength = 20.dp
    val headerDashLineThickness = 1.dp
    if (activa) {
        Box(
            Modifier
                .padding(horizontal = headerDashLineX1)
                .size(headerDashLineThickness, headerDashLineLength)
                .background(
                    Brush.verticalGradient(
                        0f to mid.copy(alpha = 0f),
                        t1 to mid,
                        t2 to mid,
                        1f to mid.copy(alpha = 0f),
                    ),
                ),
        )
    } else {
        val headerLineHorizontalPad = 10.dp
        // Only the vertical padding scales: an escala of 1.5 gives 12dp.
        val headerLineVerticalPad = 8.dp * escala
        val headerLineThickness = 1.dp
        val headerLineGradientA = 0.18f
        val headerLineGradientB = 0.82f
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = headerLineHorizontalPad, vertical = headerLineVerticalPad)
                .height(headerLineThickness)
                .background(
                    Brush.horizontalGradient(
                        0f to mid.copy(alpha = 0f),
                        headerLineGradientA to mid,
                        headerLineGradientB to mid,
                        1f to mid.copy(alpha = 0f),
                    ),
                ),
        )
    }
}

/**
 * Acción al elegir: si [esSuperior] y [siguiente] no avanza hacia la derecha, entra
 * al grupo de contenido y fija ese elemento en el grupo de la pantalla. Después
 * llama siempre a [alSeleccionar].
 */
private fun alElegir(
    app: App,
    esSuperior: Boolean,
    siguiente: (Dir) -> Boolean,
    alSeleccionar: () -> Unit,
): () -> Unit {
    return {
        // Entering the content group happens only from the top bar, and only when there is nothing
        // to move to on the right.
        if (esSuperior && !siguiente(Dir.DERECHA)) {
            val barra = app.pantallaGrupo
            val g = app.contenidoGrupo
            if (g != null) {
                val e = app.nav.motor.entrar(g, Dir.ABAJO, null)
                // The bar's group is updated only when both the entry and the bar exist.
                // alSeleccionar runs in every case.
                if (e != null && barra != null) app.nav.poner(barra, e)
            }
        }
        alSeleccionar()
    }
}

/** Vistas con hueco: las principales y las de detalle (ficha, persona, colección, ver todo). */
internal fun conHueco(v: Vista): Boolean =
    v == Vista.Inicio || v == Vista.Peliculas || v == Vista.Series ||
        v == Vista.Biblioteca || v == Vista.Buscar || v == Vista.Explorar ||
        v is Vista.Ficha || v is Vista.Persona || v is Vista.ColeccionV || v is Vista.VerTodo

/**
 * Estado de scroll que recuerda la posición por vista y [clave]: al volver a una
 * vista aparece donde se dejó. La posición vive en [App].
 */
@Composable
fun desplazado(clave: String): ScrollState {
    val app = LocalApp.current
    // The vista is part of the key, so the same clave used in two vistas keeps two separate
    // positions.
    val k = "${app.vista}|$clave"
    val destino = app.desplazados[k] ?: 0
    // Changing vista creates a new state, starting at that vista's saved position, or 0 if none
    // was saved.
    val estado = remember(k) { ScrollState(destino) }
    LaunchedEffect(estado) {
        // Scrolls to the saved position once the content is tall enough, then writes back every
        // scroll change. Collection stops when the state leaves composition.
        seguirDesplazado(destino, estado, app, k)
    }
    return estado
}

/** Sección de TV en directo: solo aparece si hay canales. */
val SECCION_TV = Seccion("tv", "TV", IconosPropios.tvDirecto, Vista.Tv)

/** Una sección va apartada solo si es "buscar" y hay hijas de inicio. */
fun seccionApartada(id: String, hijasDeInicio: Int): Boolean {
    return hijasDeInicio > 0 && id == "buscar"
}

/** Las secciones del menú, respetando la disposición: en modo "inicio" desaparecen
 *  Películas y Series del menú. */
fun seccionesVisibles(): List<Seccion> {
    // En modo "inicio" Películas/Series no salen en el menú;
    // el resto de secciones se quedan donde están.
    val modoInicio = com.zaldetec.nativa.datos.Ajustes.texto("disposicion", "secciones") == "inicio"
    // filter keeps the order of the remaining sections.
    val base = if (modoInicio) SECCIONES.filter {
        it.vista != Vista.Peliculas && it.vista != Vista.Series
    } else SECCIONES
    // La TV va justo después de la última Series o Inicio (o al principio si no hay).
    val conTele = if (Tv.hayCanales()) {
        val lista = base.toMutableList()
        // indexOfLast gives -1 when there is no match, so the +1 puts TV at the start. For
        // example, [Inicio, Peliculas, Series, Buscar] puts it at index 3.
        val i = lista.indexOfLast { it.vista == Vista.Series || it.vista == Vista.Inicio } + 1
        lista.add(i, SECCION_TV); lista
    } else base
    // Secciones propias de los addons
    return conTele + com.zaldetec.nativa.addons.app.AddonsApp.secciones()
}

/** Fondo de cada barra: un filito sutil en el borde interior, hacia el contenido. */
private fun Modifier.fondoDeBarra(lado: String?): Modifier = this.drawWithContent {
    // Content goes first so the line is drawn over it. Any other lado, including null, draws no
    // line.
    drawContent()
    val linea = Color.White.copy(alpha = 0.10f)
    val g = 1.dp.toPx()
    when (lado) {
        "derecha" -> drawRect(linea, Offset(size.width - g, 0f), Size(g, size.height))
        "abajo" -> drawRect(linea, Offset(0f, size.height - g), Size(size.width, g))
        "arriba" -> drawRect(linea, Offset(0f, 0f), Size(size.width, g))
    }
}

/** Modo cine (fuera de TV): sin barras, en apaisado. Al salir recuerda si
 *  la pantalla estaba en vertical para volver a ella. */
private var estabaEnVertical = false
// Generación del post-retardo de la salida: cada cambio deja vieja la anterior y
// esa ya no actúa.
private var vecesCine = 0

fun modoCine(app: App, inmersivo: Boolean) {
    val act = app.actividad ?: return
    if (app.tv) return // en TV el modo cine no cambia nada
    // Each call takes a new generation, so a delayed exit still pending runs only if no later call
    // came in between. For example, exit then enter within 400ms leaves the exit stale, and the
    // bars stay hidden.
    val gen = ++vecesCine
    // La salida se aplaza 400ms; si entretanto hay otro cambio, no se aplica.
    if (!inmersivo) {
        act.window.decorView.postDelayed({ if (gen == vecesCine) modoCineYa(app, false) }, 400L)
        return
    }
    modoCineYa(app, true)
}

private fun modoCineYa(app: App, inmersivo: Boolean) {
    val act = app.actividad ?: return
    // Modo cine: fuera barras, que vuelven con un gesto por los bordes.
    val win = act.window
    val ctrl = WindowInsetsControllerCompat(win, win.decorView)
    if (!inmersivo) {
        ctrl.show(WindowInsetsCompat.Type.systemBars())
        // Al volver: el teléfono en vertical; el resto, orientación libre.
        val apaisado = if (esTelefono(act))
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (estabaEnVertical) {
            // Portrait is forced first. The final orientation is set 1s later, so the screen turns
            // back before it is released.
            act.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            // La orientación definitiva va pospuesta (1s), tras fijar primero el vertical.
            val gen = vecesCine
            act.window.decorView.postDelayed({ if (gen == vecesCine) act.setRequestedOrientation(apaisado) }, 1000L)
        } else {
            act.setRequestedOrientation(apaisado)
        }
    } else if (act.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
        // Saved only when not already in sensor landscape, so entering twice doesn't overwrite the
        // remembered portrait with landscape.
        estabaEnVertical = act.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        act.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }
}

/** La barra se colorea cuando el foco está en cualquier punto del grupo, por
 *  pertenencia al grupo. Y al pulsar a la derecha desde la barra se vuelve al foco
 *  recordado, si sigue en la pantalla del grupo. */
@Composable
private fun seguirLaBarra(app: App, ui: GrupoUi): Pair<Boolean, (Dir) -> Boolean> {
    val nav = app.nav
    val brillar = remember(ui) {
        // derivedStateOf recomposes only when the boolean flips, not on every focus move. It is
        // rebuilt when the group changes.
        androidx.compose.runtime.derivedStateOf { nav.foco?.let(ui::contiene) == true }
    }
    val recordado = remember { mutableStateOf<Elemento?>(null) }
    // Recuerda el último foco que cayó dentro de la pantalla del grupo.
    LaunchedEffect(ui) {
        // Null foci, foci in the bar and foci outside the group's screen are ignored, so the last
        // valid focus is kept.
        seguirFocoEnBarra(nav, ui, app, recordado)
    }
    val teclear: (Dir) -> Boolean = remember(app, nav, recordado) {
        { dir ->
            if (dir == Dir.DERECHA) {
                val guardado = recordado.value
                val pantallaGrupo = app.pantallaGrupo
                // Checked again on the key press, since the screen or the element may have changed
                // since it was saved. Returns false when the key is not handled.
                if (guardado?.navegable() == true && pantallaGrupo?.contiene(guardado) == true) {
                    nav.enfocar(guardado)
                    true
                } else false
            } else false
        }
    }
    return brillar.value to teclear
}

/** Velo sobre el fondo: el del nivel de cristal; sin nivel, negro al 70%. */
fun velo(): Color =
    // Rendimiento ligero: el fondo de la piel.
    if (Rendimiento.ligero) Piel.FONDO
    else Cristal.nivel()?.let { Color.Black.copy(alpha = it.velo) }
        ?: Color(0xB3000000)

/** Hueco que dejan las barras del móvil puestas encima del contenido (ver [ArmazonContenido]). */
val LocalHueco = compositionLocalOf { PaddingValues(0.dp) }

/** Deja dentro del desplazamiento el hueco de las barras del móvil puestas encima ([LocalHueco]). */
fun Modifier.hueco(): Modifier = composed { padding(LocalHueco.current) }

/** El icono de la sección de [vista] (sin vista, la rueda de Ajustes), a [size] veces el tamaño de la letra de la barra. */
@Composable
fun Icono(vista: Vista?, size: Float, color: Color) {
    val icono = if (vista == null) Icons.Default.Settings
        else seccionesVisibles().firstOrNull { it.vista == vista }?.icono ?: return
    Icon(icono, null, Modifier.size(aEscala(12f * size)), tint = color)
}

/** Cabecera de la barra lateral: el logo. */
@Composable
private fun CabeceraDeLaBarra(app: App, conTexto: Boolean, anchoTexto: Float?, medidas: Medidas, modifier: Modifier) {
    val escala = medidas.escala
    // Scales with `escala`, e.g. 1.5 gives 24dp at the top.
    Box(
        modifier
            .padding(start = 8.dp, top = (16f * escala).dp, bottom = (14f * escala).dp),
    ) { Logo(aEscala(30f)) }
}

/** Las secciones de la barra lateral, con una raya antes de las apartadas; [aire] reparte el hueco. */
@Composable
private fun ListaDeSecciones(
    app: App, secciones: List<Seccion>, indiceActual: Int, modo: String, conTexto: Boolean,
    anchoTexto: Float?, aire: Float, plegable: Boolean, alMover: (Dir) -> Boolean, medidas: Medidas,
    modifier: Modifier,
) {
    Box(modifier) {
        NavColumna(
            nombre = "secciones",
            elegido = indiceActual.takeIf { it >= 0 },
            espacio = (16f * aire).dp,
        ) {
            // seccionApartada is never true at index 0, so no divider goes before the
            // first section.
            secciones.forEachIndexed { indice, seccion ->
                if (seccionApartada(seccion.clave, indice)) {
                    RayaDeSecciones(false, aire)
                }
                PiezaLateral(
                    seccion.rotulo,
                    // En estilo texto se suprime el icono.
                    if (modo != "texto") seccion.icono else null,
                    seccion.clave == app.vista.seccion,
                    anchoTexto,
                    conTexto,
                    { },
                    alElegir(app, plegable, alMover) { app.ir(seccion.vista) },
                    medidas.escala,
                )
            }
        }
    }
}

/** Pie de la barra lateral: el perfil y los ajustes. */
@Composable
private fun PieDeLaBarra(app: App, conTexto: Boolean, medidas: Medidas, modifier: Modifier) {
    Box(modifier.padding(bottom = (16f * medidas.escala).dp)) {
        NavColumna(
            nombre = "perfil y ajustes",
            espacio = 2.dp,
        ) {
            val actual = Perfiles.actual
            // If abrirPerfiles is null, selecting does nothing.
            Enfocable("Perfil", radio = 12.dp, alPulsar = { app.abrirPerfiles?.invoke() }) {
                Row(
                    Modifier.padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (actual != null) Cara(actual, aEscala(26f))
                    if (conTexto) Texto(actual?.nombre?.replaceFirstChar { ch -> ch.uppercase() } ?: "", 14f, Piel.TEXTO, FontWeight.Bold, lineas = 1)
                }
            }
            PiezaLateral(
                "Ajustes", Icons.Default.Settings, false, null, conTexto, { },
                { app.abrirAjustes?.invoke(null) }, medidas.escala,
            )
        }
    }
}

/** La barra de arriba del móvil: logo, secciones de TV y addons, perfil y ajustes. */
@Composable
internal fun BarraMovilArriba(app: App, modifier: Modifier = Modifier) {
    val grupo = rememberGrupo(Tipo.FILA, "arriba")
    val med = LocalMedidas.current
    Dentro(grupo) { barraMovilArribaContenido(modifier, grupo, med, app) }
}

/** La barra de abajo del móvil: las pestañas de [PESTANAS_MOVIL]. */
@Composable
internal fun BarraMovilAbajo(app: App, modifier: Modifier = Modifier) {
    val grupo = rememberGrupo(Tipo.FILA, "barra")
    app.barraGrupo = grupo
    val pestanas = PESTANAS_MOVIL.mapNotNull { c -> SECCIONES.firstOrNull { it.clave == c } }
    Dentro(grupo) { Row(
        modifier.fillMaxWidth().fondoDeBarra(lado = "arriba").grupo(grupo).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        NavFila(nombre = "pestañas", elegido = pestanas.indexOfFirst { it.clave == app.vista.seccion }.takeIf { it >= 0 }) {
            pestanas.forEach { s ->
                val activa = s.clave == app.vista.seccion
                val color = if (activa) Piel.ROSA else Piel.TENUE
                Enfocable(s.rotulo, onClick = { app.ir(s.vista) }) {
                    Column(
                        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(s.icono, null, Modifier.size(aEscala(22f)), tint = color)
                        Texto(s.rotulo, 11f, color, lineas = 1)
                    }
                }
            }
        }
    } }
}
