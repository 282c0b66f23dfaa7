@file:JvmName("InicioKt")
package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.filaArriba
import com.zaldetec.nativa.ui.soloALaVista
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.desplazado
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.ui.layout.onGloballyPositioned
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.AlinearFilas
import com.zaldetec.nativa.ui.DentroDeFilas
import com.zaldetec.nativa.ui.DentroDePagina
import com.zaldetec.nativa.ui.FinDeFilas
import com.zaldetec.nativa.ui.LocalDeslizado
import com.zaldetec.nativa.ui.PaginaSinMargenAbajo
import com.zaldetec.nativa.ui.rememberFilasArriba
import com.zaldetec.nativa.ui.ventana
import com.zaldetec.nativa.ui.vistaDeFilas
import kotlin.jvm.internal.Ref
import kotlin.Pair
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.FondoEntero
import com.zaldetec.nativa.ui.ReglasAlto
import com.zaldetec.nativa.ui.RelojEnCabecera
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.fundidoAbajo
import com.zaldetec.nativa.ui.LocalEscala
import org.json.JSONObject
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.runtime.mutableFloatStateOf
import com.zaldetec.nativa.ui.Animar
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Extension
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Boton
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.Dispatchers

/**
 * Fila horizontal de carteles con su cargador.
 *
 * Con [ocultarVistas] se esconden las películas ya vistas. Con el control
 * parental activo solo cuentan las obras que [Parental.permitida] deja pasar.
 */
@Composable
fun FilaDeCarteles(
    app: App, clave: String, titulo: String, onVerMas: () -> Unit,
    conTitulo: Boolean = true, alFiltrar: (() -> Unit)? = null, onElegir: ((Obra) -> Unit)? = null,
    ocultarVistas: Boolean = false, soloNuevas: Boolean = false, indice: Int = 0,
) {
    val medidas = LocalMedidas.current

    // Si hay un hueco de cabecera, se le pasa el tamaño de esta fila.
    val huecoCabecera = LocalHuecoCabecera.current

    // La fila se vuelve a tomar cuando cambia el catálogo o su huella.
    val huella = Catalogos.huellaDe(clave)
    val obj = remember(clave, Catalogos.cambiados, huella) { filaDe(clave) }
    // Datos de progreso reactivos: la fila se actualiza al volver de ver algo.
    val version = Progreso.version
    // Recomputed only when Progreso.version or ocultarVistas changes; an empty set means nothing
    // is hidden.
    val vistos: Set<String> =
        remember(version, ocultarVistas) { if (ocultarVistas) Progreso.peliculasVistas() else emptySet() }
    val obras = if (vistos.isEmpty()) obj.obras else obj.obras.filter { it.clave !in vistos }

    val parentalActivo = Parental.reglas() != null
    val controlActivo = parentalActivo || vistos.isNotEmpty()
    // Obras que se pueden mostrar: con el parental activo, solo las permitidas.
    val mostrables = if (parentalActivo) obras.filter { Parental.permitida(it) } else obras
    // Example: 10 loaded, 3 watched and hidden, 2 of the rest blocked: obras has 7, mostrables 5,
    // mioCantidad 5.
    val mioCantidad = if (controlActivo) mostrables.size else obras.size
    val scope = rememberCoroutineScope()
    // Wrapped so traer, which can run past this composition pass, reads the latest vistos rather
    // than the set captured when the effect started.
    val vistosAhora = rememberUpdatedState(vistos)
    // Reruns when clave, indice or huella change. Polling obj.buscando every 60 ms stops this
    // effect from starting a load while another load of the same row is in progress.
    LaunchedEffect(clave, indice, huella) {
        // Espera a que termine otra carga en curso de la misma fila.
        while (obj.buscando) delay(60)
        // obj.version keeps the index the row was last loaded for. A different indice clears the
        // source and end flag. It then refetches as many works as the row held, which is the
        // filtered count when a control is active. With zero it only empties the list.
        if (obj.version != indice) {
            val mi = if (controlActivo) mioCantidad else obj.obras.size
            // Índice nuevo: vuelve a empezar
            obj.version = indice; obj.fuente = null; obj.acabada = false
            if (mi == 0 || obj.buscando) { obj.obras.clear() }
            else { obj.buscando = true; try { withContext(NonCancellable) { traer(obj, onVerMas, vistosAhora, mi) } } finally { obj.buscando = false } }
        }
        // AUTO-REINTENTO: una fila que terminó vacía tras un fallo se vuelve a
        // probar sola pasados dos minutos (tope: tres reintentos).
        if (obj.obras.isEmpty() && obj.acabada && obj.falloEn > 0L && obj.reintentos < 3 &&
            SystemClock.elapsedRealtime() - obj.falloEn >= 120_000L
        ) { obj.reintentos++; obj.falloEn = 0L; obj.fuente = null; obj.acabada = false }
        // Only an empty, unfinished row fetches here, asking for filaPrimeros() works; this also
        // covers a row just reset by the retry above.
        if (obj.obras.isEmpty() && !obj.acabada) traer(obj, onVerMas, vistosAhora, filaPrimeros())
    }

    // Fila vacía y ya terminada: no se muestra.
    if (obras.isEmpty() && obj.acabada) return
    // Con el filtro activo no queda ninguna obra que mostrar y no hay carga en curso.
    if (controlActivo && mioCantidad == 0 && obj.obras.isNotEmpty() && !obj.buscando) return

    // The size goes to the header slot only when one is provided.
    val modLista = soloALaVista(
        (if (huecoCabecera == null) Modifier else Modifier.onSizeChanged { huecoCabecera.medir(it) })
            .alAsomar()
            .then(filaArriba()),
    )

    val mioOnOclick = onElegir
    val mioVistos = vistosAhora
    val mioApp = app

    Column(
        modifier = modLista.then(Modifier.padding(vertical = 10.dp)),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = medidas.margen),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
            // Todavía no hay obras que mostrar: indicador de carga junto al título.
            if (mioCantidad == 0) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), color = Piel.ROSA, strokeWidth = 2.dp,
                    trackColor = Color.Transparent, strokeCap = StrokeCap.Butt,
                )
            }
        }
        Box(
            modifier = correDeLado(Modifier.fillMaxWidth(1f), "fila $titulo"),
            contentAlignment = Alignment.TopStart,
        ) {
        NavFila(
            Modifier.padding(horizontal = medidas.margen * 2),
            titulo, false, null, false, medidas.sepCartel, Alignment.Top, false,
        ) {
            contenidoFila(
                obras, conTitulo, mioCantidad, obj, mioCantidad, scope, onVerMas,
                mioVistos, alFiltrar, titulo, clave, mioOnOclick, soloNuevas, mioApp,
            )
        }
        }
    }
}


/** Fondo ya cargado de cada colección, por id. */
internal val fotosDeTeja = SnapshotStateMap<String, String>()

@Composable
fun PantallaInicio(app: App) {
    // Cuenta las afinaciones de Inicio y el tiempo desde la composición hasta aplicarla.
    val arranque = SystemClock.uptimeMillis()
    // A plain array kept by remember: the count survives recompositions, and incrementing it never
    // triggers one.
    val cuenta = remember { intArrayOf(0) }
    // Runs after every applied composition. arranque was taken at the start of this composition,
    // so the figure is composition-to-apply time.
    SideEffect {
        cuenta[0]++
        MedirEntrada.apuntar("Inicio: afinación #${cuenta[0]} (${SystemClock.uptimeMillis() - arranque} ms)")
    }
    LaunchedEffect(Unit) { iniciarPrecarga() }
    // Al cambiar de perfil o de catálogos, vuelve a arrancar la precarga.
    LaunchedEffect(Ajustes.perfil, Catalogos.cambiados) {
        Precarga.empezar()
    }
    // Catálogos de la sección Inicio, cada uno con su título.
    val cona = Catalogos.leer()
    var lista: List<Pair<Catalogo, String>> =
        Catalogos.deLaSeccion(cona, "inicio").map { c -> c to c.nombre }
    // Sin conexión y sin ningún catálogo local con obras: pantalla de sin conexión.
    if (Red.sinConexion &&
        lista.none { (c, _) -> Catalogos.esLocal(c) && Local.obras(c.tipo).isNotEmpty() }) {
        SinConexionVacia()
        return
    }
    // Recién instalada y con red: antepone las películas/series destacadas que aún no estén.
    if (recienInstalada() && !Red.sinConexion) {
        val ausentes = listOf("peliculas" to "Películas destacadas", "series" to "Series destacadas")
            .filter { (id, _) -> lista.none { (c, _) -> c.id == id } }
            .mapNotNull { (id, nom) -> cona.deId(id)?.let { it to nom } }
        lista = ausentes + lista
    }

    // Fondos de las colecciones visibles que aún no lo tienen, tras 2 s.
    LaunchedEffect(Unit) {
        if (Rendimiento.ligero || Tmdb.esLibre) return@LaunchedEffect
        delay(2000)
        cona.colecciones.filter { !it.oculta }.forEach { col ->
            if (col.id in fotosDeTeja) return@forEach
            val foto: String? = when {
                col.id == "sagas" ->
                    Tmdb.pedir("collection/1241")?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                col.saga != null ->
                    Tmdb.pedir("collection/${col.saga}")?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                col.portada.isNotEmpty() ->
                    Tmdb.traer(col.portada)?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                // Sin saga ni portada: el fondo de la obra más votada de su fuente.
                else -> Catalogos.fuenteColeccion(col.id)?.first?.mas(20)
                    ?.filter { it.fondo != null }
                    ?.maxByOrNull { it.votos }
                    ?.fondo
            }
            foto?.let { fotosDeTeja[col.id] = it }
        }
    }

    val cabecera = remember { Cabecera() }
    val carrusel = conCarrusel()
    val origen = Ajustes.texto("carrusel_origen", "recomendadas")
    // ¿Hay algo que pinte empezados en Inicio? Un «Seguir» colocado como catálogo, o el
    // carrusel tomando de «Seguir viendo».
    val hayEmpezados = lista.any { (c, _) ->
        c.especial == "seguir_pelicula" || c.especial == "seguir_serie"
    } || (carrusel && origen in setOf("seguir", "seguir_biblioteca"))
    var deInicio: List<Empezado>? = null
    if (hayEmpezados) {
        deInicio = empezadosDeAhora()
    }
    if (hayEmpezados && deInicio == null) {
        // Aún no se han leído los empezados: no se presenta todavía.
        MedirEntrada.apuntar("Inicio: espera a «Seguir viendo»")
        // Returns before drawing anything, so no half-built Inicio is shown.
        return
    }
    // Con carrusel se espera a la portada de este perfil, salvo que esa espera ya se agotara.
    if (carrusel && !Portadas.esDeEstePerfil() && Portadas.esperaAgotada != Ajustes.perfil) {
        MedirEntrada.apuntar("Inicio: espera a la portada")
        LaunchedEffect(Ajustes.perfil) {
            val perfil = Ajustes.perfil
            // Plazo: si la portada tarda, deja de esperarla en este perfil.
            val vigilante = launch {
                delay(com.zaldetec.nativa.ui.PortadaTope.ms)
                // The stored profile is the one captured at launch, so an exhausted wait only
                // skips waiting in that profile; switching profile waits again.
                Portadas.esperaAgotada = perfil
            }
            // A CancellationException is rethrown so that leaving Inicio or changing profile
            // cancels normally instead of marking the wait as exhausted. Any other failure marks
            // it at once, so Inicio stops waiting.
            try { Portadas.poner() }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { Portadas.esperaAgotada = perfil }
            // Cancelled after success so a late timer cannot mark the wait as exhausted.
            vigilante.cancel()
        }
        return
    }
    if (!carrusel && hayEmpezados) {
        // Sin carrusel, la primera obra puede salir de los empezados.
    } else {
        // Empezados are passed on only without a carousel. With a carousel there is no first work.
        deInicio = null
    }

    val inicio: PrimeraDeInicio? =
        if (carrusel) null else primeraDeInicio(lista, deInicio)
    val obra = inicio?.obra
    // Cabecera "gorda" (cartel grande) solo sin carrusel y con una obra que mostrar o esperando.
    val gorda = !carrusel && (
        obra != null || cabecera.obra != null ||
        (inicio != null && inicio.esperando)
    )

    val medidas = LocalMedidas.current
    val listaEntrada = desplazado("inicio")

    if (gorda && medidas.movil) {
        // Variante móvil: una columna a pantalla completa con la navegación de Inicio.
        Column(
            modifier = Modifier.fillMaxSize().rebote().correVertical("inicio móvil").hueco(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            com.zaldetec.nativa.nav.NavColumna(
                clave = "inicio",
                espacio = 6.dp,
                contenido = {
                    CatalogosDeInicio(app, lista)
                },
            )
        }
    } else if (gorda) {
        SeguirAlCartel(cabecera)
        // Fija la obra de la cabecera si aún no tiene ninguna.
        LaunchedEffect(obra?.clave) { if (cabecera.obra == null) cabecera.obra = obra }
        // A new HuecoCabecera is built whenever medidas changes.
        val huecoCabecera = remember(medidas) { HuecoCabecera() }
        CompositionLocalProvider(LocalHuecoCabecera provides huecoCabecera) {
            InicioConCartel(app, cabecera, huecoCabecera, lista)
        }
    } else {
        // Sin cartel en la cabecera.
        val huecoCabecera = remember(medidas) { HuecoCabecera() }
        CompositionLocalProvider(LocalHuecoCabecera provides huecoCabecera) {
            ContenidoInicio(huecoCabecera, listaEntrada, app, lista)
        }
    }

    // Runs again whenever the header switches between large and plain, or the first work changes.
    LaunchedEffect(gorda, obra?.clave) {
        alPresentarInicio(app, gorda, obra)
    }
}


// --- Inicio ---

internal const val INICIO_MAX_HUELLAS: Int = 8

// Logs the first compositions of the home screen with the time elapsed since `inicio`.
private fun contarComposiciones(contador: IntArray, inicio: Long) {
    // The count lives in an IntArray, so it keeps growing across calls and keeps counting past the
    // logging limit.
    contador[0] += 1
    // Only the first INICIO_MAX_HUELLAS (8) compositions are logged. The ninth and later are
    // counted but not written.
    if (contador[0] <= INICIO_MAX_HUELLAS)
        MedirEntrada.apuntar(
            "Inicio: composición ${contador[0]} (${
                android.os.SystemClock.uptimeMillis() - inicio
            } ms)"
        )
}

@Composable
private fun ColumnScope.pantallaInicioColumna(
    app: App,
    laListaRef: Ref.ObjectRef<List<Pair<String, String>>>,
) {
    BarraDelTitulo(app, "Inicio", conAcciones = true)
    FilasDeCatalogos(
        app,
        laListaRef.element,
        excluirVistas = true
    )
    Box(Modifier.height(40.dp))
}

@Composable
private fun pantallaInicioCabecera(
    app: App,
    cabecera: Cabecera,
    altoCab: HuecoCabecera,
    laListaRef: Ref.ObjectRef<List<Pair<String, String>>>,
) {
    NavColumna(Modifier.fillMaxSize(), "inicio") {
        CabeceraCatalogo(app, cabecera, "Inicio")
        BarraDelTitulo(app, "Inicio", conAcciones = true)
        val filas = rememberFilasArriba()
        AlinearFilas(filas) {
            Box(
                Modifier
                    .weight(1f)
                    .onGloballyPositioned { altoCab.filasEn(it) }
                    .fillMaxWidth(1f)
                    .then(vistaDeFilas(filas))
                    .rebote()
                    .correVertical("inicio filas")
            ) {
                DentroDeFilas(filas) {
                    CartelesQueCaben {
                        NavColumna(Modifier, "filas de inicio", espacio = 6.dp) {
                            // Of the three screens, only this one passes onAbrirMas and
                            // onAbrirObra. Opening a collection or a work sets cabecera.coleccion
                            // or cabecera.obra.
                            FilasDeCatalogos(
                                app,
                                laListaRef.element,
                                excluirVistas = true,
                                onAbrirMas = { id, t -> cabecera.coleccion = Pair(id, t) },
                                onAbrirObra = { o -> cabecera.obra = o }
                            )
                            // This is the last child, so it comes after every catalog row.
                            FinDeFilas(filas)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun pantallaInicioPagina(
    altoCab: HuecoCabecera,
    control: ScrollState,
    app: App,
    laListaRef: Ref.ObjectRef<List<Pair<String, String>>>,
) {
    PaginaSinMargenAbajo {
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { vistaIn ->
                    altoCab.vista = vistaIn
                    // The coordinates are stored first, then enVista gets the current scroll
                    // offset, so both are refreshed on the same layout pass.
                    altoCab.enVista(control.value)
                }
                .rebote()
                .verticalScroll(control)
                .ventana(control, true)
                .hueco(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DentroDePagina {
                NavColumna(Modifier, "inicio", espacio = 6.dp) {
                    // The cover reads the page scroll through LocalDeslizado.
                    CompositionLocalProvider(LocalDeslizado provides control) {
                        Portada(app)
                    }
                    // This is false until a header height above zero has been measured, so the
                    // first composition always passes false.
                    BarraDelTitulo(app, "Inicio", altoCab.altoCab > 0f, true)
                    CartelesQueCaben {
                        Column(
                            modifier = Modifier.onGloballyPositioned {
                                altoCab.filasEn(it)
                            },
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            FilasDeCatalogos(
                                app,
                                laListaRef.element,
                                excluirVistas = true
                            )
                        }
                    }
                    // This is a fixed 40 dp gap after the rows, the same one the column variant
                    // adds.
                    Box(Modifier.height(40.dp))
                }
            }
        }
    }
}


/** Nombres de foco de los botones de la portada, para el carrusel. */
private val EN_PORTADA = setOf("Reproducir", "Seguir", "Más información", "Tráiler", "Guardar",
    "Anterior", "Siguiente", "Tráiler de fondo")

/** Portada del inicio: la obra destacada del carrusel, con su fondo y su tráiler. */
@Composable
private fun Portada(app: App) {
    val M = LocalMedidas.current
    val F = LocalEscala.current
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
    val cabecera = LocalHuecoCabecera.current
    val medidasLista = LocalDeslizado.current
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


@Composable
private fun PortadaMovil(
    app: App,
    obra: Obra,
    etiqueta: String,
    datos: JSONObject,
    logo: Logo?,
    idTrailer: String,
    conJuego: Boolean,
    alPulsar: () -> Unit,
    fondo: TrailerFondo,
) {
    val m = LocalMedidas.current
    val escala = LocalEscala.current
    // La portada esta activa; cambia al entrar al detalle.
    val ficha = remember { mutableStateOf(true) }
    val alVolver: () -> Unit = remember(app) { { app.cerrarFicha(); ficha.value = false } }
    val alAcabar: () -> Unit = remember { {} }
    LlevarTrailerFondo(fondo, obra.clave, idTrailer, false, alVolver, alAcabar)
    val fondoAlfa by animateFloatAsState(
        targetValue = if (fondo.va) 0f else 1f, animationSpec = tween(600), label = "fondo",
    )
    // Portadas desplazables: deslizar horizontal cambia la portada.
    val npor = Portadas.lista.size
    // Adding npor keeps the argument positive when d is -1 (with 5 portadas it gives 4 or 6). With
    // a single portada nothing happens.
    val irPortada: (Int) -> Unit = remember(npor) { { d -> if (npor > 1) verAbsoluto((npor + d).toLong()) } }
    val sigue = remember { Animatable(0f) }
    val dedo = remember { mutableFloatStateOf(0f) }
    val arrastrando = remember { mutableStateOf(false) }
    val sigueOn = Animar.activas
    val umbral = with(LocalDensity.current) { 72.dp.toPx() }

    val dragMod = if (npor > 1) {
        Modifier.draggable(
            state = rememberDraggableState { d ->
                // Con animaciones, el dedo lleva la portada mientras se arrastra.
                if (sigueOn) dedo.floatValue += d * 0.6f
            },
            orientation = Orientation.Horizontal,
            onDragStarted = { arrastrando.value = true },
            onDragStopped = { velocidad ->
                arrastrando.value = false
                // Cambia de portada con un gesto rapido o con un desplazamiento que pase el umbral.
                val v = velocidad
                val pos = sigue.value + dedo.floatValue
                val dir = when {
                    // A leftward fling (negative velocity) moves forward and a rightward one back.
                    // The fling is tested before distance; the threshold is 72 dp, about 144 px at
                    // density 2.
                    v < -250f -> 1
                    pos < -umbral -> 1
                    v > 250f || pos > umbral -> -1
                    else -> 0
                }
                if (dir != 0) irPortada(dir)
                if (!sigueOn) {
                    dedo.floatValue = 0f
                } else {
                    // Saltar a la posicion de partida y asentarse con un rebote suave.
                    sigue.snapTo(if (dir != 0) dir * umbral * 0.7f else pos)
                    dedo.floatValue = 0f
                    sigue.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 320f))
                }
            },
        )
    } else Modifier

    // Si nada se mueve tras 900 ms, la portada vuelve a quedar recta.
    androidx.compose.runtime.LaunchedEffect(obra.clave, app.vista) {
        kotlinx.coroutines.delay(900)
        // This is skipped while a drag or spring is running, so it never cuts an animation short.
        if (!arrastrando.value && !sigue.isRunning) {
            dedo.floatValue = 0f
            if (sigue.value != 0f) sigue.snapTo(0f)
        }
    }
    // La pista toma su desplazamiento de la misma animacion (sigue + dedo).
    val movimiento = remember(sigue) { { sigue.value + dedo.floatValue } }

    NavColumna(modifier = Modifier.fillMaxWidth().then(dragMod), etiqueta = "portada entera", conTabs = true, enfocable = true) {
      contenidoPortada(escala, m, ficha, movimiento, fondo, idTrailer, app, obra, datos, fondoAlfa, npor, logo, etiqueta, alPulsar, conJuego, irPortada)
    }
}


/**
 * Draws nothing on mobile unless the app is freshly installed; on larger screens it holds the
 * cover slot for up to 8 s after Portadas.desde, and always shows when freshly installed.
 */
@Composable
private fun PortadaVacia(app: App) {
    val medidas = LocalMedidas.current
    val escala = LocalEscala.current
    if (medidas.movil) {
        // Móvil: la portada vacía solo se muestra si la app es recién instalada.
        if (!recienInstalada()) return
        NavColumna(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp, bottom = 12.dp),
            grupo = "portada entera", orden = true, recordarFoco = true, espacio = 12.dp,
        ) {
            // Bienvenida + botón para abrir Ajustes → Contenido → Addons.
            if (recienInstalada()) {
                Texto("Bienvenido", medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold, maxLines = 2)
                Texto(
                    "Añade addons en Ajustes → Contenido → Addons para ver aquí las novedades y reproducir contenido.",
                    14f,
                    Color(0xE6FFFFFF),
                    maxLines = 3,
                )
                NavFila(modifier = Modifier.fillMaxWidth(), grupo = "portada", orden = true) {
                    Boton(
                        "Añadir addons",
                        onClick = remember(app) { { abrirAjustes(app, "addons") } },
                        icono = Icons.Rounded.Extension,
                        estilo = Estilo.BLANCO,
                        modifier = Modifier.fillMaxWidth(),
                        grande = true,
                    )
                }
            }
        }
    } else {
        // Si no es recién instalada, la portada vacía solo ocupa su hueco mientras quede
        // tiempo de espera (8 s) desde que empezaron a cargar las portadas.
        if (!recienInstalada()) {
            // Worked example: if the covers started loading 3000 ms ago, queda is 5000; after 8000
            // ms or more it is zero or negative. It is recomputed on every recomposition.
            val queda = 8000L - (System.currentTimeMillis() - Portadas.desde)
            // Keyed on the profile, so switching profile resets the flag from a freshly computed
            // queda.
            var espera by remember(Ajustes.perfil) { mutableStateOf(queda > 0L) }
            // A profile change cancels any pending delay and starts a new one; when queda is not
            // positive, the flag is already false.
            LaunchedEffect(Ajustes.perfil) {
                if (queda > 0L) {
                    delay(queda)
                    espera = false
                }
            }
            // remember and LaunchedEffect run before this return, so the timer keeps going while
            // the slot is hidden.
            if (!espera) return
        }
        val hueco = LocalHuecoCabecera.current
        val deslizado = LocalDeslizado.current
        // Con hueco de cabecera la altura es dinámica; si no, cae a medidas.altoPortada.
        val hPortada = hueco?.alto(medidas.altoPortada, 240f * escala, LocalDensity.current.density)
            ?: medidas.altoPortada
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(hPortada.dp)
                .then(
                    if (hueco != null) {
                        // Reports the header layout and current scroll offset on every placement,
                        // using 0 when there is no scroll state.
                        Modifier.onGloballyPositioned { hueco.setCabecera(it); hueco.enVista(deslizado?.value ?: 0) }
                    } else Modifier
                )
                .background(Piel.FONDO, RectangleShape),
        ) {
            NavColumna(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = (medidas.margen * 2).dp, bottom = 40.dp * escala)
                    // Máx 520 dp en viewports "media" y 700 dp en los grandes.
                    .width(((if (medidas.media) 520f else 700f) * escala).dp),
                grupo = "portada entera", orden = true, recordarFoco = true, espacio = 12.dp,
            ) {
                // Bienvenida + botón si recién instalada, como en móvil.
                if (recienInstalada()) {
                    Texto("Bienvenido", medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold, maxLines = 2)
                    Texto(
                        "Añade addons en Ajustes → Contenido → Addons para ver aquí las novedades y reproducir contenido.",
                        15f,
                        Color(0xE6FFFFFF),
                        maxLines = 3,
                    )
                }
                if (recienInstalada()) {
                    NavFila(grupo = "portada", orden = true, espacio = 12.dp) {
                        Boton(
                            "Añadir addons",
                            onClick = remember(app) { { abrirAjustes(app, "addons") } },
                            icono = Icons.Rounded.Extension,
                            estilo = Estilo.BLANCO,
                            conIcono = true,
                        )
                    }
                }
            }
        }
    }
}



private val filas = HashMap<String, FilaDeInicio>()

private var filasDe = -1

@Composable
private fun tejaContenido(medidas: Medidas, sobre: Boolean, modelo: String, a: Color, b: Color, icono: ImageVector, titulo: String, contenido: BoxScope, viva: Boolean) {
    Box(
        Modifier
            .size(medidas.anchoTeja, medidas.altoTeja)
            .clip(RoundedCornerShape(14.dp))
            .background(Piel.TARJETA)
    ) {
        // La foto de fondo solo se dibuja cuando la teja no está encima y ya hay una foto para su modelo.
        if (!sobre) {
            val foto = fotosDeTeja[modelo]
            if (foto != null) {
                AsyncImage(
                    model = Tmdb.imagen(foto, "w780"),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Degradado con los colores de la teja; translúcido si puede haber foto debajo.
        val colorA = if (sobre) a else a.copy(alpha = 0.78039217f)
        val colorB = if (sobre) b else b.copy(alpha = 0.4509804f)
        Box(
            Modifier.fillMaxSize().background(
                Brush.linearGradient(listOf(colorA, colorB), start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f))
            )
        )
        Box(Modifier.align(Alignment.BottomStart).padding(start = 18.dp, bottom = 14.dp)) {
            Texto(titulo, if (medidas.movil) 20f else 26f, Piel.TEXTO, FontWeight.ExtraBold)
        }
        Icon(icono, contentDescription = null, modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 14.dp).size(aEscala(22.dp)), tint = Color(0xCCFFFFFF))
    }
}

/** @return true mientras alguna fila de inicio todavía está buscando. */
fun algunaFilaCargando(): Boolean = filas.values.any { it.buscando }

/** Apunta cuándo falló la fila si la fuente falló sin traer nada; si no, borra la marca. */
private fun apuntarFallo(fila: FilaDeInicio, fuente: Fuente) {
    // 0 means no failure is recorded; a row that already holds works never records one.
    fila.falloEn = if (fila.obras.isEmpty() && fuente.fallo) SystemClock.elapsedRealtime() else 0L
}

/**
 * The carousel is never shown offline; the setting defaults to the catalog's conSecciones.
 */
fun conCarrusel(): Boolean = !Red.sinConexion && Ajustes.si("carrusel_portada", Catalogos.leer().conSecciones)

fun filaDe(clave: String): FilaDeInicio {
    // Si cambió el catálogo se vacían todas las filas y se tiran las portadas.
    if (filasDe != Catalogos.cambiados) {
        filas.clear()
        filasDe = Catalogos.cambiados
        Portadas.tirar()
    }
    // La fila va ligada a la huella del catálogo que la llenó.
    val k = "$clave#${Catalogos.huellaDe(clave)}"
    // With clave "estrenos" and huella 7 the key is "estrenos#7"; a new huella gets a fresh empty
    // row.
    return filas.getOrPut(k) { FilaDeInicio() }
}

fun filaMas(): Int = if (Rendimiento.ligero) 8 else 15

fun filaPrimeros(): Int = if (Rendimiento.ligero) 8 else 15

fun filaTope(): Int = if (Rendimiento.ligero) 24 else 45

private fun miListaPrimeros(): Int = if (Rendimiento.ligero) 8 else 20

/** Llena una fila vacía con su fuente, sin dejar que una cancelación la deje a medias. */
suspend fun precargarFila(clave: String, version: Int, nueva: () -> Fuente) {
    val f = filaDe(clave)
    // A row that is loading, already has works or is finished is left alone, so repeated calls do
    // nothing.
    if (f.buscando || f.obras.isNotEmpty() || f.acabada) return
    f.buscando = true
    try {
        // NonCancellable makes sure that once the fetch starts, version, fuente, obras, acabada
        // and falloEn are all written together, even if the caller is cancelled midway.
        withContext(NonCancellable) {
            // Building the source and fetching its first page run on Dispatchers.Default; the row
            // is written afterwards, back on the caller's dispatcher.
            val l = withContext(Dispatchers.Default) { nueva() }
            val nuevas = withContext(Dispatchers.Default) { l.siguientes() }
            f.version = version
            f.fuente = l
            f.obras.addAll(nuevas)
            f.acabada = !l.hayMas
            apuntarFallo(f, l)
        }
    } finally {
        // Runs even if nueva() or siguientes() throws, so algunaFilaCargando() does not stay true
        // and a later call can try again.
        f.buscando = false
    }
}
