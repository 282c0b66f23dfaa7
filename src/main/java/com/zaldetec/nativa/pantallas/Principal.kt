package com.zaldetec.nativa.pantallas

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.addons.Easynews
import com.zaldetec.nativa.addons.Subtitulos
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.addons.local.LocalFichas
import com.zaldetec.nativa.catalogo.Libre
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.FuenteVigilada
import com.zaldetec.nativa.datos.Limpieza
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.motor.Descomprimido
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.tv.AddonsTv
import com.zaldetec.nativa.tv.Directo
import com.zaldetec.nativa.tv.PantallaDeportes
import com.zaldetec.nativa.tv.PantallaGuia
import com.zaldetec.nativa.tv.PantallaTv
import com.zaldetec.nativa.tv.Tv
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Avatares
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.PantallaDeCarga
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Raiz
import com.zaldetec.nativa.ui.SECCIONES
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Vista
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal var empezadoConElUltimo = false

/** Hueco para las vistas que aún no tienen pantalla propia: su rótulo y los botones para salir. */
@Composable
fun Pendiente(app: App, vista: Vista) {
    val medidas = LocalMedidas.current
    // A view missing from SECCIONES gets an empty title.
    val rotulo = SECCIONES.firstOrNull { it.vista == vista }?.rotulo ?: ""
    Box(Modifier.fillMaxSize().padding(medidas.margen.dp)) {
        NavColumna(clave = "pendiente", espacio = 14.dp) {
            Texto(rotulo, 26f, Piel.TEXTO, FontWeight.Bold)
            Texto("Esta sección aún no está disponible.", 14f, Piel.TENUE)
            NavFila(clave = "botones", espacio = 12.dp) {
                Boton("Volver", { app.atras() }, Icons.AutoMirrored.Filled.ArrowBack, Estilo.CONTORNO)
                Boton("Inicio", { app.ir(Vista.Inicio) }, Icons.Filled.Home, Estilo.ROSA)
            }
        }
    }
}

/** Raíz de la app: engancha las acciones de [App], pinta la vista activa y arranca las tareas de fondo. */
@Composable
fun PlayerStreamApp(app: App) {
    val ctx = LocalContext.current
    // remember(app) keeps the same lambdas across recompositions and creates new ones only if app
    // changes.
    app.abrirAjustes = remember(app) { { tab -> abrirAjustes(app, tab) } }
    app.alSalir = remember(app) { { dejarComoAlArrancar(app) } }
    app.abrirPerfiles = remember(app) { { menuPerfiles(app) } }

    // Si el arranque anterior se cayó, se avisa de que esta vez va en modo seguro.
    LaunchedEffect(Unit) {
        if (Seguro.activo) {
            delay(2500)
            app.avisar("La app se cerró al abrirse: esta vez va en modo seguro (sin tráiler ni animaciones). Revisa Ajustes → Apariencia.")
        }
    }
    // Avisa al perder la conexión y, tras un corte, al recuperarla.
    val sinRed = Red.sinConexion
    // A one-slot array keeps the flag across recompositions and lets the effect change it without
    // causing a recomposition. "Conexión recuperada" is shown only after a real loss of
    // connection, not at startup when the network is already up.
    val huboCorte = remember { booleanArrayOf(false) }
    LaunchedEffect(sinRed) {
        when {
            sinRed -> { huboCorte[0] = true; app.avisar("Sin conexión: se muestra lo guardado en Local.") }
            huboCorte[0] -> app.avisar("Conexión recuperada.")
        }
    }

    Raiz(
        app,
        { nombre ->
            when (nombre) {
                "quien" -> QuienVe(app)
                "bienvenida" -> Bienvenida(app)
                else -> PantallaDeCarga()
            }
        },
        { v ->
            when (v) {
                Vista.Inicio -> PantallaInicio(app)
                is Vista.ColeccionV -> PantallaColeccion(app, v.clave)
                Vista.Peliculas -> PantallaSeccion(app, "pelicula")
                Vista.Series -> PantallaSeccion(app, "serie")
                is Vista.VerTodo -> PantallaVerTodo(app, v.id)
                is Vista.Ficha -> PantallaFicha(app, v.tipo, v.tmdb, v.simkl)
                is Vista.Persona -> PantallaPersona(app, v.id)
                Vista.Buscar -> PantallaBuscar(app)
                Vista.Biblioteca -> PantallaBiblioteca(app)
                Vista.Explorar -> PantallaExplorar(app)
                is Vista.DeAddon -> AddonsApp.Pantalla(app, v.id)
                // Navigation is not allowed during composition, so without channels the back step
                // runs from an effect right after this frame.
                Vista.Tv -> if (Tv.hayCanales()) PantallaTv(app)
                    else LaunchedEffect(Unit) { app.atras() }
                is Vista.TvGuia -> when {
                    !Tv.hayCanales() -> LaunchedEffect(Unit) { app.atras() }
                    // Sports needs both the "deportes" guide and the TV extras in the plan. Any
                    // other request falls through to the general guide.
                    v.que == "deportes" && Planes.tvExtras() -> PantallaDeportes(app)
                    else -> PantallaGuia(app)
                }
                else -> Pendiente(app, v)
            }
        },
    )

    LaunchedEffect(Unit) {
        arranquePrincipal(app, ctx)
    }

    // Con cada cambio de addons, al rato se ponen al día los de la TV.
    LaunchedEffect(Addons.version, Addons.lista.size) {
        // The effect is keyed on the addons version and the list size, so any new change cancels
        // this wait and starts it again. A burst of changes gives a single TV update once it has
        // been quiet for 1.5 s. Errors are swallowed so that a failed update does not take down
        // the composition.
        delay(1500)
        try {
            AddonsTv.alDia()
        } catch (_: Throwable) {
        }
    }

    LaunchedEffect(Unit) {
        playerStreamApp10(app)
    }

    LaunchedEffect(Unit) {
        playerStreamApp11(app)
    }

    LaunchedEffect(Unit) {
        playerStreamApp12()
    }

    LaunchedEffect(Unit) {
        playerStreamApp13()
    }

    // Cada minuto, con la app delante, se ponen los planes al día y se aplica lo que digan
    // al perfil actual: bloqueo, dudas con la hora o aviso de la prueba.
    LaunchedEffect(Unit) {
        var avisadoDeDudas = false
        // The first check waits a minute and then for the app to be in front. Updating the plans
        // runs on IO so the UI thread is not held.
        delay(60_000)
        Delante.esperar()
        withContext(Dispatchers.IO) { Planes.alDia() }
        while (true) {
            Planes.alDiaConElTiempo()
            // Solo sin nada encima: ni pantalla suelta, ni vídeo, ni directo, ni capas.
            if (app.suelta == null && !app.viendo && app.video == null && Directo.abierto == null && app.capas.isEmpty()) {
                val actual = Perfiles.actual
                val noSePpudo = Planes.enPausa()
                // The flag is cleared whenever the plans can be checked again. The date and time
                // warning is then shown once per stretch of doubt, not every minute.
                if (!noSePpudo) avisadoDeDudas = false
                if (actual != null && Planes.bloqueado(actual)) {
                    Log.i("PlayerStream", "Plan: el perfil «${actual.nombre}» ha quedado bloqueado; a «¿Quién va a ver?»")
                    app.suelta = "quien"
                    if (noSePpudo) { avisadoDeDudas = true; app.avisar("Comprueba la fecha y la hora del dispositivo y conéctate a internet.") }
                    else app.avisar("Este perfil ha quedado bloqueado: disponible con Lite+.")
                } else {
                    if (noSePpudo && !avisadoDeDudas) { avisadoDeDudas = true; app.avisar("Comprueba la fecha y la hora del dispositivo y conéctate a internet.") }
                    val aviso = Planes.avisoDeLaPrueba()
                    if (aviso != null) {
                        // Una vez al día: la fecha del último aviso queda guardada en el aparato.
                        val hoy = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
                            .format(Date())
                        if (Aparato.texto("aviso_prueba_dia", "") != hoy) {
                            Aparato.poner("aviso_prueba_dia", hoy)
                            app.avisar(aviso)
                        }
                    }
                }
            }
            delay(60_000)
            Delante.esperar()
            withContext(Dispatchers.IO) { Planes.alDia() }
        }
    }

    LaunchedEffect(Unit) {
        playerStreamApp14(Planes)
        observarSuelta(app)
    }
}

/** Carga los datos al arrancar, dejando en el log lo que tarda cada paso. */
fun cargarDatos(ctx: Context) {
    // Each paso logs the time since the previous paso, so steps with no paso of their own are
    // counted in the next one. For example, "addons" also covers Easynews, Telegram and Bots.
    var antes = SystemClock.uptimeMillis()
    fun paso(que: String) {
        val ahora = SystemClock.uptimeMillis()
        Log.i("PlayerStream", "Arranque: $que ${ahora - antes} ms")
        antes = ahora
    }
    Traducir.iniciar(ctx)
    Red.iniciar(ctx)
    // The profile state changes are applied together when the block ends, so readers never see a
    // half-loaded list.
    Snapshot.withMutableSnapshot { Perfiles.cargar() }
    paso("perfiles")
    Snapshot.withMutableSnapshot { Comunes.cargar() }
    paso("lo común")
    Easynews.instalar()
    Telegram.iniciar(ctx)
    Bots.iniciar(ctx)
    Addons.cargar()
    paso("addons")
    Disponibles.cargar()
    paso("lo sabido")
    Dedicados.iniciar(ctx)
    Local.iniciar(ctx)
    Avatares.cargar(ctx)
    paso("avatares")
    Subtitulos.iniciar(ctx)
    // The "mapas" cache folder is deleted on its own thread so that startup does not wait for it.
    Thread { File(ctx.cacheDir, "mapas").deleteRecursively() }.start()
    // Memoria libre del aparato, descontando el umbral de memoria baja.
    ctx.getSystemService(Context.ACTIVITY_SERVICE)?.let { am ->
        (am as? ActivityManager)?.let { mgr ->
            Descomprimido.libreDelAparato = {
                val mi = ActivityManager.MemoryInfo()
                mgr.getMemoryInfo(mi)
                if (mi.lowMemory) 0L else mi.availMem - mi.threshold
            }
        }
    }
    Libre.iniciar(ctx)
    Precarga.iniciar(ctx)
    Limpieza.iniciar(ctx)
    paso("lo demás")
    Snapshot.withMutableSnapshot { Tv.iniciar(ctx) }
    paso("la TV")
}

/**
 * Al salir: si no hay pantalla suelta y no queda un perfil recordado que valga,
 * con más de un perfil se pregunta «¿quién va a ver?».
 */
fun dejarComoAlArrancar(app: App) {
    if (app.suelta == null) {
        val prot = Planes.perfilesBloqueados()
        // Vale el guardado si se pidió recordarlo, no pide PIN y no está bloqueado.
        val quedaElGuardado = Perfiles.guardadoAqui()?.takeIf { Aparato.si("recordar_perfil", false) && !(it.pinEntrar && Pin.hay()) && it.id !in prot }
        // With a single profile, nothing is asked even when there is no saved profile.
        if (Perfiles.lista.size > 1 && quedaElGuardado == null) app.suelta = "quien"
    }
}

/** Vigilancias de fondo de la Principal: cada fuente con su intervalo y, si la tiene, su condición. */
internal fun ponerElVigilante(app: App, ctx: Context) {
    val V = Vigilante
    V.vigilar(FuenteVigilada("cuenta", intervaloMs = 30_000, esperaTrasAviso = null, quitarPrimeraVuelta = true, pausaSiElUsuarioSeVa = 30_000, soloConRed = true), { Sincro.activa }) { Sincro.vuelta() }
    V.vigilar(FuenteVigilada("cuenta_subir", intervaloMs = 60_000, esperaTrasAviso = null, quitarPrimeraVuelta = true, pausaSiVieneDeTras = 120_000, soloConRed = true, tambienViendo = true), { Sincro.activa }) { Sincro.subirViendo() }
    V.vigilar(FuenteVigilada("addons_nuestros", intervaloMs = 60_000, esperaTrasAviso = 5_000), { Addons.hayNuestros() }) { Addons.nuestrosAlDia() }
    // 15 * 60_000L is 15 minutes. Further down, 6 * 60 * 60_000L is 6 hours and 24 * 60 * 60_000L
    // is one day.
    V.vigilar(FuenteVigilada("addons", intervaloMs = 15 * 60_000L, esperaTrasAviso = 5_000), { Addons.hayDeTerceros() }) { Addons.deTercerosAlDia() }
    V.vigilar(FuenteVigilada("seguimiento", intervaloMs = 30_000, esperaTrasAviso = 8_000), { Seguimiento.hayAlguno() }) { Seguimiento.vuelta() }
    V.vigilar(FuenteVigilada("telegram", intervaloMs = 30_000, esperaTrasAviso = 30_000), { Telegram.hayAlguno() }) { Telegram.vuelta() }
    V.vigilar(FuenteVigilada("bots", intervaloMs = 60_000, esperaTrasAviso = 60_000), { Bots.hayChats() }) { Bots.vuelta() }
    V.vigilar(FuenteVigilada("tv", intervaloMs = 30 * 60_000L, esperaTrasAviso = 20_000, pausaSiVieneDeTras = 60 * 60_000L), { Tv.iniciada }) { Tv.vuelta() }
    V.vigilar(FuenteVigilada("versiones", intervaloMs = 6 * 60 * 60_000L, esperaTrasAviso = 2500, pausaSiElUsuarioSeVa = 10 * 60_000L)) {
        mirarVersiones(app, ctx)
    }
    V.vigilar(FuenteVigilada("anuncios", intervaloMs = 6 * 60 * 60_000L, esperaTrasAviso = 10_000)) {
        Anuncios.alDia(); true
    }
    V.vigilar(FuenteVigilada("nuevos", intervaloMs = 60 * 60_000L, esperaTrasAviso = 0)) { Nuevos.alDia(); true }
    V.vigilar(FuenteVigilada("local", intervaloMs = 24 * 60 * 60_000L, esperaTrasAviso = null, pausaSiVieneDeTras = 60 * 60_000L)) { LocalFichas.alDia(); true }
}

/**
 * Elige el perfil con que arrancar: el guardado si vale; con más de un perfil y
 * ninguno guardado, «¿quién va a ver?»; si no, el de este aparato o el principal.
 */
fun seguirAlArrancar(app: App) {
    val prot = Planes.perfilesBloqueados()
    // Vale el guardado si se pidió recordarlo, no pide PIN y no está bloqueado.
    val guardado = Perfiles.guardadoAqui()?.takeIf { Aparato.si("recordar_perfil", false) && !(it.pinEntrar && Pin.hay()) && it.id !in prot }
    // With several profiles and no valid saved one, the function stops here and enters no profile.
    if (Perfiles.lista.size > 1 && guardado == null) { app.suelta = "quien"; return }
    // Fallback order: the saved profile, then this device's profile if it is not blocked, then the
    // main one. If all three are null, nothing is entered and suelta stays as it was.
    val quien = guardado
        ?: Perfiles.elDeEsteAparato()?.takeIf { it.id !in prot }
        ?: Planes.principal()
    if (quien != null) {
        Perfiles.entrar(quien)
        // Se aplica el tema guardado en los ajustes.
        Piel.poner(Ajustes.texto("tema", "burdeos"))
        Piel.ajustar(Ajustes.numero("tema_brillo", 0.0).toFloat(), Ajustes.numero("tema_viveza", 0.0).toFloat())
        app.suelta = null
    }
}
