/*
 * Builds the settings screen for the release calendar's sources and connections with Compose.
 * Every source switch works the same way: its string key is added to or removed from `fuera` in
 * `Estrenos.filtros`, and the whole copy is written back through `Estrenos.poner`. The typed API
 * keys are saved and checked after 800 ms with no typing. An onDispose step saves any text that
 * had not been saved yet. The account link goes through a pending authorization held in
 * `EstadoPlayMax`. `nuevaAutorizacion` stores it, the screen shows its url and QR, and
 * `mirarAutorizacion` checks it. If the link is not yet authorized, it is replaced; once
 * authorized, it is cleared and the calendar is reloaded.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FuenteMotn
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Campo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ajuste «Estrenos»: las fuentes del calendario de novedades.
 */
@Composable
fun AjustesEstrenos(app: App, vp: Float) {
    // A snapshot of the filters read during composition; every callback below builds its new
    // filters by copying this value.
    val f = Estrenos.filtros
    // The width is capped at 420. Below that it is the viewport minus 30, so vp = 400 gives 370
    // and vp = 1000 gives 420.
    val ancho = minOf(420f, vp - 30f)

    // Activa o quita una fuente del calendario.
    fun usar(fuente: String, si: Boolean) {
        // Enabling removes the key from `fuera` and disabling adds it, so a source counts as on
        // exactly when its key is absent.
        Estrenos.poner(f.copy(fuera = if (si) f.fuera - fuente else f.fuera + fuente))
    }

    Nota(
        "Calendario de estrenos en plataformas, alquiler y compra digital, con sección propia en la barra. " +
            "Fechas, plataformas y géneros se eligen en «Filtros».",
    )
    Linea {
        // The selector's new value goes into the first parameter of the filters copy; all other
        // filter fields stay as they were.
        SelectorPais(f, minOf(320f, ancho)) { Estrenos.poner(f.copy(it)) }
    }

    Texto("Fuentes", 13f, Piel.TEXTO, FontWeight.Bold)
    // The switch is disabled while `Tmdb.esLibre` is true. In that case the note below changes its
    // text and turns yellow.
    Casilla(
        "TMDB · películas y series con sus plataformas, alquiler y compra",
        marcado = "tmdb" !in f.fuera,
        alCambiar = { usar("tmdb", it) },
        activo = !Tmdb.esLibre,
    )
    Nota(
        if (!Tmdb.esLibre) {
            "Con tu clave de TMDB. Las plataformas de cada país son de JustWatch, a través de TMDB."
        } else {
            "Requiere la clave de TMDB (Ajustes → Cuenta → Conexiones). Sin ella solo se usan " +
                "fuentes libres: series de TVmaze y algunas películas de Wikidata, con carteles de " +
                "TheTVDB (no en todas)."
        },
        tamano = 12f,
        color = if (Tmdb.esLibre) Piel.AMARILLO else Piel.TENUE,
    )
    Casilla(
        "TVmaze · capítulos de series en las plataformas (libre, sin clave)",
        marcado = "tvmaze" !in f.fuera,
        alCambiar = { usar("tvmaze", it) },
    )
    Casilla(
        "Wikidata · películas y temporadas de las plataformas (libre, sin clave)",
        marcado = "wikidata" !in f.fuera,
        alCambiar = { usar("wikidata", it) },
    )
    Casilla(
        "Simkl · calendario de series y anime (libre, sin clave)",
        marcado = "simkl" !in f.fuera,
        alCambiar = { usar("simkl", it) },
    )

    // PlayMax: opcional. Una app gratis propia, o la conexión con usuario.
    CajaConexion("PlayMax · calendario de estrenos y copias digitales", Icons.Default.Event) {
        // The content is built inside `CajaConexion`, which receives this lambda as its body.
        PlayMax(app, ancho)
    }

    // Movie of the Night: también opcional, con su propia clave.
    CajaConexion("Movie of the Night · lo que llega a cada plataforma", Icons.Default.Event) {
        Motn(app, ancho)
    }

    Linea {
        BotonTexto("Vaciar la caché de estrenos", Icons.Default.DeleteSweep, Piel.TENUE) {
            // The cache is emptied before the notice, so the notice only reports work that has
            // already been done.
            Estrenos.vaciarCache()
            app.avisar("Caché de estrenos vaciada: se volverá a pedir todo.")
        }
    }
}

/**
 * La clave de Movie of the Night, que se guarda y se prueba sola al dejar de teclear, y su
 * interruptor en el calendario.
 */
@Composable
private fun Motn(app: App, ancho: Float) {
    val f = Estrenos.filtros

    Nota(
        "Opcional. Estrenos en cada plataforma de tu país, incluidos alquiler y compra, y próximas " +
            "llegadas a Netflix, Prime Video, Disney+, Max, Apple TV y MUBI. " +
            "1) Crea una cuenta gratuita de desarrollador en Movie of the Night. " +
            "2) Copia la clave de API del panel. 3) Pégala aquí.",
    )
    Linea {
        BotonWeb(app, { "https://developers.movieofthenight.com/" }, "Conseguir mi clave", "Clave Movie of the Night")
    }
    QrSiToca("Clave Movie of the Night", "https://developers.movieofthenight.com/")

    // The field starts from the stored key, or empty when there is none.
    var clave by remember { mutableStateOf(FuenteMotn.clave() ?: "") }
    // `probada` holds the last text that was saved. Because it starts equal to `clave`, the first
    // run of the effect on composition returns early without saving or testing anything.
    var probada by remember { mutableStateOf(clave) }
    // El resultado de la prueba, con su color.
    var prueba by remember { mutableStateOf("" to Piel.TENUE) }

    // The effect is keyed on `clave`, so each keystroke cancels the running effect during its
    // delay and starts it again. Only 800 ms without changes lets it go past `delay`.
    LaunchedEffect(clave) {
        delay(800)
        val ahora = clave.trim()
        // The comparison is on trimmed text, so adding or removing spaces at the edges does not
        // save or test again.
        if (ahora == probada.trim()) return@LaunchedEffect
        // `probada` is updated before the network check, so if the effect restarts with the same
        // text it does not test again.
        probada = ahora
        // Empty text is stored as null, which removes the key. A non-empty key is saved before it
        // is checked, so it stays stored even when the check fails.
        FuenteMotn.ponerClave(ahora.ifEmpty { null })
        if (ahora.isEmpty()) { prueba = "Quitada." to Piel.TENUE; return@LaunchedEffect }
        prueba = "Comprobando…" to Piel.TENUE
        // `claveVale` gives three results. True means valid and forces a calendar reload. False
        // means rejected. Null means it could not be checked, and the key stays saved anyway.
        prueba = when (FuenteMotn.claveVale()) {
            true -> { Estrenos.cargar(forzar = true); "Vale: guardada." to Piel.VERDE }
            false -> "Esa clave no vale." to Piel.ROJO
            null -> "Guardada. No se ha podido verificar (¿sin conexión?)." to Piel.TENUE
        }
    }
    // Al salir, se guarda lo tecleado que aún no se había guardado.
    DisposableEffect(Unit) {
        // `clave` is read when the screen closes. If the user typed and left within 800 ms, the
        // effect was cancelled, so the key is saved here without a test.
        onDispose {
            val ahora = clave.trim()
            if (ahora != probada.trim()) FuenteMotn.ponerClave(ahora.ifEmpty { null })
        }
    }

    Linea { Campo("Clave de API de Movie of the Night", clave, { clave = it }, ancho, "X-API-Key", true) }
    if (prueba.first.isNotEmpty()) Texto(prueba.first, tam = 11f, color = prueba.second)
    // The switch and status only appear once a key is stored, not just typed into the field.
    if (FuenteMotn.clave() != null) {
        // Con clave, el interruptor de la fuente y si ha funcionado la última carga.
        Casilla(
            "Usar Movie of the Night en el Calendario",
            marcado = "motn" !in f.fuera,
            alCambiar = { Estrenos.poner(f.copy(fuera = if (it) f.fuera - "motn" else f.fuera + "motn")) },
        )
        // `dichas` holds the last load's status for this source. The branches are read in order:
        // disabled wins, null means no load yet, a number is a count, and that exact sentence
        // means nothing was found. Any other text is shown as an error.
        val dicho = Estrenos.dichas["motn"]
        when {
            "motn" in f.fuera -> Nota("Desactivado: el Calendario no lo usa.", tamano = 12f, color = Piel.AMARILLO)
            dicho == null -> Nota("Activo: se usará al abrir el Calendario.", tamano = 12f)
            dicho.toIntOrNull() != null -> Nota("Activo: $dicho estrenos de Movie of the Night en la última carga.", tamano = 12f, color = Piel.VERDE)
            dicho == "Nada en estas fechas." -> Nota("Activo, pero Movie of the Night no tiene nada en estas fechas.", tamano = 12f)
            else -> Nota("Activo, pero ha fallado: $dicho", tamano = 12f, color = Piel.ROJO)
        }
    }
    Nota("La información de dónde ver procede de Streaming Availability API by Movie of the Night.", tamano = 11f)
    Nota("https://www.movieofthenight.com/about/api", tamano = 11f)
}

/**
 * La conexión con PlayMax: la clave propia si hace falta, la autorización de la cuenta y su
 * interruptor en el calendario.
 */
@Composable
private fun PlayMax(app: App, ancho: Float) {
    val tv = LocalMedidas.current.tv
    val f = Estrenos.filtros
    // Cambia para volver a pintar cuando acaba algo lanzado desde aquí.
    val repintarEstado = remember { mutableIntStateOf(0) }
    var repintar by repintarEstado
    // Reading the value registers this composable as a reader. Each increment then makes it
    // compose again and re-read `FuentePlayMax` and `EstadoPlayMax`.
    repintar

    // Called on every composition, before any `EstadoPlayMax` field is read.
    EstadoPlayMax.cargar()
    // Al volver la app al frente se mira si ya se ha autorizado.
    LaunchedEffect(Unit) {
        // Collects for as long as the composable stays on screen. Each emission checks any pending
        // authorization and then repaints.
        Delante.flujo.collect {
            mirarAutorizacion(app)
            repintar++
        }
    }

    val usuario = FuentePlayMax.usuario()
    // There are three states, checked in order: a session exists, an authorization is pending, or
    // neither. The first two end with an early return.
    if (FuentePlayMax.sesion() != null) {
        // Conectado: el interruptor ahí mismo y la forma de desconectar.
        Nota(if (!usuario.isNullOrEmpty()) "Conectado como $usuario." else "Conectado.", tamano = 13f, color = Piel.VERDE)
        Casilla(
            "Usar PlayMax en el Calendario",
            marcado = "playmax" !in f.fuera,
            alCambiar = { Estrenos.poner(f.copy(fuera = if (it) f.fuera - "playmax" else f.fuera + "playmax")) },
        )
        val dicho = Estrenos.dichas["playmax"]
        when {
            "playmax" in f.fuera -> Nota("Desactivado: el Calendario no lo usa.", tamano = 12f, color = Piel.AMARILLO)
            dicho == null -> Nota("Activo: se usará al abrir el Calendario.", tamano = 12f)
            dicho.toIntOrNull() != null -> Nota("Activo: $dicho estrenos de PlayMax en la última carga.", tamano = 12f, color = Piel.VERDE)
            dicho == "Nada en estas fechas." -> Nota("Activo, pero PlayMax no tiene nada en estas fechas.", tamano = 12f)
            else -> Nota("Activo, pero ha fallado: $dicho", tamano = 12f, color = Piel.ROJO)
        }
        if (EstadoPlayMax.dice.isNotEmpty()) Nota(EstadoPlayMax.dice, tamano = 12f, color = Piel.AMARILLO)
        Linea {
            BotonTexto("Comprobar la conexión", Icons.Default.Link) {
                EstadoPlayMax.dice = "Comprobando…"
                // The check runs in `app.nav.alcance`, not in a scope of this composable, and
                // receives the counter so it can bump it when it finishes.
                app.nav.alcance.launch { playMaxComprobar(app, repintarEstado) }
            }
            DosVeces(
                "Desconectar",
                "¿Desconectar? Pulsa otra vez",
                Icons.Default.LinkOff,
                descripcion = "Desconectar PlayMax",
            ) {
                app.nav.alcance.launch { playMaxDesconectar(repintarEstado) }
            }
        }
        Nota(
            "Este producto utiliza la API de PlayMax pero no está respaldado ni certificado por PlayMax.",
            tamano = 11f,
        )
        return
    }

    val pendiente = EstadoPlayMax.pendiente
    if (pendiente != null) {
        // Autorizando: el enlace, el QR y el botón para comprobarlo.
        Nota(
            if (tv) {
                "Escanea el QR con el móvil, inicia sesión en PlayMax y autoriza la conexión. " +
                    "Después, pulsa aquí «Ya he autorizado»."
            } else {
                "Abre PlayMax (o el QR con el móvil), inicia sesión y autoriza la conexión. Al " +
                    "volver a la app se comprueba automáticamente (o pulsa «Ya he autorizado»)."
            },
            tamano = 13f,
            color = Piel.TEXTO,
        )
        Nota("El enlace caduca en una hora.")
        Linea {
            if (!tv) {
                BotonWeb(
                    app,
                    {
                        // The pending authorization is stored again, with a second argument of
                        // true, before its url goes to `BotonWeb`.
                        EstadoPlayMax.poner(pendiente, true)
                        pendiente.url
                    },
                    "Abrir PlayMax",
                    "Abrir PlayMax",
                )
            }
            // A manual trigger for the same check that a return to the foreground runs. The
            // counter bump repaints once it finishes.
            BotonTexto("Ya he autorizado", Icons.Default.Check) {
                app.nav.alcance.launch {
                    mirarAutorizacion(app)
                    repintar++
                }
            }
            BotonTexto("Cancelar", Icons.Default.Close, Piel.TENUE) {
                // Clearing the pending authorization and the message sends the next composition to
                // the third branch.
                EstadoPlayMax.poner(null)
                EstadoPlayMax.dice = ""
            }
        }
        if (EstadoPlayMax.dice.isNotEmpty()) Nota(EstadoPlayMax.dice, tamano = 12f, color = Piel.AMARILLO)
        // El QR del enlace: para que el móvil lo abra él.
        Qr(
            pendiente.url,
            if (tv) "Escanéalo con el móvil para autorizar la conexión." else "O escanéalo con el móvil.",
        )
        if (tv) {
            // Keyed on `auth`, so the TV notice appears once for each new link, including when
            // `mirarAutorizacion` replaces it.
            LaunchedEffect(pendiente.auth) {
                app.avisar("Escanea el QR y autoriza la conexión.")
            }
        }
        return
    }

    // Sin nada en marcha: dos caminos según de quién sea la clave.
    if (FuentePlayMax.hayDeLaApp()) {
        Nota("Opcional. Conecta tu cuenta de PlayMax (gratuita) y autoriza la conexión para ver su calendario de estrenos de tu país.")
    } else {
        Nota(
            "Opcional. 1) Crea tu app en PlayMax (Tus Apps) y copia su clave de API. " +
                "2) Pégala aquí. 3) Conecta tu cuenta y autoriza la conexión.",
        )
        Linea {
            BotonWeb(app, { "https://playmax.mx/documentacion_api.php" }, "Crear mi app de PlayMax", "Crear app PlayMax")
        }
        QrSiToca("Crear app PlayMax", "https://playmax.mx/documentacion_api.php")
        ClavePropiaPlayMax(ancho)
    }
    Linea {
        BotonTexto("Conectar mi cuenta de PlayMax", Icons.Default.Link) {
            // Without a key, no request is made and only the message changes.
            if (FuentePlayMax.clave() == null) {
                EstadoPlayMax.dice = "Pega antes la clave de API."
                return@BotonTexto
            }
            EstadoPlayMax.dice = "Pidiendo la autorización…"
            // The calls run in order, so focus moves only after `playMaxConectar` has returned.
            app.nav.alcance.launch {
                playMaxConectar(repintarEstado)
                // Con el enlace pedido, el foco va a «Ya he autorizado».
                playMaxEnfocar(app)
            }
        }
    }
    if (EstadoPlayMax.dice.isNotEmpty()) Nota(EstadoPlayMax.dice, tamano = 12f, color = Piel.AMARILLO)
    Nota(
        "Este producto utiliza la API de PlayMax pero no está respaldado ni certificado por PlayMax.",
        tamano = 11f,
    )
}

/**
 * La clave propia de PlayMax, bajo las instrucciones para crear la app. Se guarda y se prueba sola
 * al dejar de teclear.
 */
@Composable
private fun ClavePropiaPlayMax(ancho: Float) {
    // The field starts from `propia()`, not from `clave()`, so it only shows the user's own key.
    var clave by remember { mutableStateOf(FuentePlayMax.propia() ?: "") }
    var probada by remember { mutableStateOf(clave) }
    var prueba by remember { mutableStateOf("" to Piel.TENUE) }

    // The same save-then-test cycle as `Motn`, except that a valid key does not reload the
    // calendar.
    LaunchedEffect(clave) {
        delay(800)
        val ahora = clave.trim()
        if (ahora == probada.trim()) return@LaunchedEffect
        probada = ahora
        FuentePlayMax.ponerClave(ahora.ifEmpty { null })
        if (ahora.isEmpty()) { prueba = "Quitada." to Piel.TENUE; return@LaunchedEffect }
        prueba = "Comprobando…" to Piel.TENUE
        prueba = when (FuentePlayMax.claveVale()) {
            true -> "Vale: guardada." to Piel.VERDE
            false -> "Esa clave no vale." to Piel.ROJO
            null -> "Guardada. No se ha podido verificar (¿sin conexión?)." to Piel.TENUE
        }
    }
    // Al salir, se guarda lo tecleado que aún no se había guardado.
    DisposableEffect(Unit) {
        onDispose {
            val ahora = clave.trim()
            // The same final save as in `Motn`: text still waiting for its delay is stored without
            // a test.
            if (ahora != probada.trim()) FuentePlayMax.ponerClave(ahora.ifEmpty { null })
        }
    }

    Linea { Campo("Clave de API de PlayMax", clave, { clave = it }, ancho, "apiKey", true) }
    if (prueba.first.isNotEmpty()) Texto(prueba.first, tam = 11f, color = prueba.second)
}

/** Pide un enlace de autorización nuevo, lo deja pendiente y pone el aviso dado. */
@Throws(FuentePlayMax.FalloPlayMax::class)
internal suspend fun nuevaAutorizacion(dice: String = "") {
    // If `pedirAutorizacion` throws `FalloPlayMax`, nothing is stored, and the old pending
    // authorization and message stay as they were.
    val nuevo = FuentePlayMax.pedirAutorizacion()
    EstadoPlayMax.poner(nuevo)
    EstadoPlayMax.dice = dice
}

/**
 * Comprueba si se ha autorizado. No hace caso de una respuesta que llegue tarde desde una
 * autorización ya borrada o sustituida por otra.
 */
internal suspend fun mirarAutorizacion(app: App) {
    // The current authorization is kept as `puesto`, so it can be compared by identity once the
    // network answer arrives.
    val puesto = EstadoPlayMax.pendiente ?: return
    // The `mirando` flag keeps two checks from overlapping, for example a return to the foreground
    // and a button press at the same moment. The `finally` block resets it.
    if (EstadoPlayMax.mirando) return
    EstadoPlayMax.mirando = true
    EstadoPlayMax.dice = "Comprobando la autorización…"
    try {
        val haDicho = FuentePlayMax.comprobarAutorizacion(puesto)
        // Uses identity, not equality. If the authorization was cancelled or replaced while
        // waiting, the answer is dropped; `finally` still clears `mirando`.
        if (EstadoPlayMax.pendiente !== puesto) return
        // Null means not yet authorized. A non-null string is the account name, which may be
        // empty.
        if (haDicho == null) {
            // Aún sin autorizar: se pide un enlace nuevo.
            val aviso = if (app.tv) {
                "Aún no estaba autorizada. Escanea el QR nuevo, autoriza la conexión y vuelve a " +
                    "pulsar «Ya he autorizado»."
            } else {
                "Aún no estaba autorizada. Abre PlayMax otra vez (el enlace es nuevo), autoriza la " +
                    "conexión y vuelve a la app."
            }
            // If the new request throws, `pendiente` is still `puesto`, so the catch below shows
            // the error message.
            nuevaAutorizacion(aviso)
            return
        }
        EstadoPlayMax.poner(null)
        EstadoPlayMax.dice = ""
        app.avisar(if (haDicho.isNotEmpty()) "PlayMax conectado como $haDicho." else "PlayMax conectado.")
        // Si estaba desactivado, reactivarlo: si se conecta, se quiere usar.
        val filtros = Estrenos.filtros
        // Removes the key only when it is present, then forces a reload so the new source is
        // fetched.
        if ("playmax" in filtros.fuera) Estrenos.poner(filtros.copy(fuera = filtros.fuera - "playmax"))
        Estrenos.cargar(forzar = true)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends normally and does not show it as an error
        // message.
        throw e
    } catch (e: Exception) {
        // Shows the error only if the same authorization is still pending; a missing message falls
        // back to a fixed text.
        if (EstadoPlayMax.pendiente === puesto) EstadoPlayMax.dice = e.message ?: "No se ha podido comprobar."
    } finally {
        EstadoPlayMax.mirando = false
    }
}
