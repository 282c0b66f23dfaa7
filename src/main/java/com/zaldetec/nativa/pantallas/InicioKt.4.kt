package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.FondoEntero
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.ReglasAlto
import com.zaldetec.nativa.ui.RelojEnCabecera
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.fundidoAbajo
import com.zaldetec.nativa.ui.localDeslizado
import com.zaldetec.nativa.ui.localEscala
import com.zaldetec.nativa.ui.localMedidas
import com.zaldetec.nativa.ui.soloALaVista
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Nombres de foco de los botones de la portada, para el carrusel. */
private val EN_PORTADA = setOf("Reproducir", "Seguir", "Más información", "Tráiler", "Guardar",
    "Anterior", "Siguiente", "Tráiler de fondo")

/** Portada del inicio: la obra destacada del carrusel, con su fondo y su tráiler. */
@Composable
private fun Portada(app: App) {
    val M = localMedidas.current
    val F = localEscala.current
    // Rehace las portadas cuando cambian la biblioteca, los catálogos, el progreso o los addons.
    LaunchedEffect(Biblioteca.guardados.size, Catalogos.cambiados, Progreso.version, Dedicados.version) {
        Portadas.poner()
    }
    // Carrusel automático: ~9 s en cada obra. Mientras haya tráiler o se esté viendo algo,
    // el reloj de reposo se reinicia.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            Delante.esperar()
            val ahora = System.currentTimeMillis()
            if (!app.viendo && app.trailer == null) {
                if (RelojCarrusel.pasaSola(Portadas.lista.size, app.nav.foco?.nombre, EN_PORTADA,
                        !app.nav.motor.encima && app.vista == Vista.Inicio && !app.viendo,
                        ahora, Portadas.cambio, Portadas.mirando, 9_000L)) {
                    // Advances to the next obra and wraps after the last, so with 4 portadas i
                    // goes from 3 back to 0. Resetting cambio makes the next 9 s count from this
                    // switch.
                    Portadas.i = (Portadas.i + 1) % Portadas.lista.size
                    Portadas.cambio = ahora
                }
            } else Portadas.mirando = ahora
        }
    }
    // With no portada at the current index, PortadaVacia is shown and nothing below is composed.
    val portada = Portadas.lista.getOrNull(Portadas.i) ?: run { PortadaVacia(app); return }
    LaunchedEffect(Unit) {}
    val (obra, motivo) = portada
    var ficha by remember(obra.clave) { mutableStateOf<JSONObject?>(Tmdb.ficha(obra.clave)) }
    var logo by remember(obra.clave) { mutableStateOf<Logo?>(null) }
    var trailer by remember(obra.clave) { mutableStateOf<String?>(null) }
    // Keyed on obra.clave, so a carousel change cancels any pending delay or request for the
    // previous obra.
    LaunchedEffect(obra.clave) {
        // A null fetch keeps the ficha already shown.
        ficha = Tmdb.traer(obra.clave) ?: ficha
        logo = Tmdb.logo(obra.clave)
        // breve pausa antes de pedir el tráiler
        delay(400)
        // The language is an empty string when ficha is null or lacks original_language.
        trailer = Tmdb.trailer(obra.clave, ficha?.optString("original_language").orEmpty())
    }
    val volver = remember { {} }
    // Con cabecera fija, el alto de la portada se ajusta a lo que deja visible.
    val cabecera = localHuecoCabecera.current
    val medidasLista = localDeslizado.current
    val densidad = LocalDensity.current.density
    // Without cabecera the minimum is 240 scaled; with F = 1.5 that is 360.
    val altoMinimo = if (cabecera == null) 240f * F
        else ReglasAlto.minimoCabecera(F * 240f, cabecera.columna, cabecera.titulo,
            ReglasAlto.linea(M.tituloGrande / F, F), densidad)
    val alto = cabecera?.alto(M.altoPortada, altoMinimo, densidad) ?: M.altoPortada
    // Below 380 scaled, for example alto 300 with F = 1.
    val pocaAltura = alto < 380f * F
    val guardado = Biblioteca.guardados.any { it.clave == obra.clave }
    val fondo = rememberTrailerFondo(obra.clave)
    // Mobile returns here, before LlevarTrailerFondo and the desktop layout.
    if (M.movil) {
        PortadaMovil(app, obra, motivo, ficha, logo, trailer, guardado, volver, fondo)
        return
    }
    LlevarTrailerFondo(fondo, obra.clave, trailer, false, { !app.viendo }, {})
    // El fondo se desvanece mientras suena el tráiler de fondo.
    val fondoAlfa by animateFloatAsState(
        targetValue = if (fondo.va) 0f else 1f,
        animationSpec = tween(600), label = "fondo"
    )
    Box(Modifier.fillMaxWidth(1f)
        .height(alto.dp)
        // informa a la cabecera de dónde cae la portada
        .then(cabecera?.let { Modifier.onGloballyPositioned { c -> it.poner(c, medidasLista) } } ?: Modifier).soloALaVista()) {
        if (fondo.va) Box(Modifier.matchParentSize().fundidoAbajo(170, !Rendimiento.ligero)
            .background(Piel.FONDO, RectangleShape))
        val deTvdb = imagenesTvdb(obra.clave, obra.titulo, obra.fondo == null)
        val tmdbBack = ficha?.optString("backdrop_path")?.ifEmpty { null }
        // The background comes from the TMDB backdrop first, then obra.fondo, then TVDB. TVDB
        // images are only requested when obra.fondo is null, and ifEmpty turns an empty
        // backdrop_path into null so the fallback applies.
        val fondoUrl = Tmdb.imagen(tmdbBack ?: obra.fondo ?: deTvdb?.fondoPara(Rendimiento.ligero),
            if (Rendimiento.ligero) "w780" else "w1280")
        FondoEntero(fondoUrl, Modifier.matchParentSize(), fuerteBas = 179, respirar = true,
            alfa = { fondoAlfa })
        // degradado superior sobre el fondo
        if (!Rendimiento.ligero) Box(Modifier.align(Alignment.TopCenter).fillMaxWidth(1.0f).height((120f * F).dp)
            .background(Brush.verticalGradient(listOf(Piel.FONDO, Piel.alfa(Piel.FONDO, 153),
                Piel.alfa(Piel.FONDO, 0)))))
        RelojEnCabecera(Modifier.align(Alignment.TopEnd))
        // The trailer takes the right 58 % of the width and is 40 scaled shorter than the portada.
        VideoTrailerFondo(fondo, trailer, Modifier.align(Alignment.TopEnd).fillMaxWidth(0.58f)
            .height((alto - 40f * F).dp).padding(top = aEscala(28f)))
    }
    NavFila(Modifier.fillMaxSize(), "portada entera", true, ocultarAlIrse = true) {
        PortadaContenido(cabecera, M, F, pocaAltura, fondo, obra, logo, ficha, motivo, app, volver, trailer, guardado)
    }
}
