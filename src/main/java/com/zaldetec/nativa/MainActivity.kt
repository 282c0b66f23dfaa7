/*
 * Single activity that decides whether the device is a TV or a phone and sets up the app-wide Coil
 * image loader on a tuned OkHttp client. It then either runs the test bench or starts data, the
 * torrent engine, the floating window and the App composition. Test-only intent extras take effect
 * only when the system property debug.playerstream.pruebas is "1". For picture-in-picture,
 * VentanaFlotante.alCambiar and every mode change call alDiaFlotante, which rebuilds the params
 * through paramsFlotante and may schedule dejarLaVentana. A broadcast receiver registered in
 * onCreate forwards the window button and is unregistered in onDestroy. Key events pass through a
 * fixed chain of handlers, and lifecycle callbacks set the foreground flags and save state on
 * background threads.
 */
package com.zaldetec.nativa

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import com.zaldetec.nativa.datos.Aparato
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.app.assist.AssistContent
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.allowRgb565
import coil3.request.crossfade
import coil3.svg.SvgDecoder
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.local.LocalFichas
import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Limpieza
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.motor.MotorTorrent
import com.zaldetec.nativa.pantallas.Precarga
import com.zaldetec.nativa.pantallas.PlayerStreamApp
import com.zaldetec.nativa.pantallas.abrirTrailer
import com.zaldetec.nativa.pantallas.pantallaEncendidaDePrueba
import com.zaldetec.nativa.pantallas.registroDePrueba
import com.zaldetec.nativa.pantallas.sinHistorialDePrueba
import com.zaldetec.nativa.reproductor.EncimaDelVideo
import com.zaldetec.nativa.reproductor.FrecuenciaDeInterfaz
import com.zaldetec.nativa.reproductor.TeclasDelVideo
import com.zaldetec.nativa.reproductor.VentanaFlotante
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.tv.AvisosTv
import com.zaldetec.nativa.tv.CifrasTv
import com.zaldetec.nativa.tv.Tv
import com.zaldetec.nativa.ui.ALaVista
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Cristal
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Dictado
import com.zaldetec.nativa.ui.LuzEnImagen
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Salvapantallas
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Trailer
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.Dispatchers
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs

private const val ACCION_FLOTANTE = "com.zaldetec.nativa.VENTANA_FLOTANTE"

/**
 * Returns true when the interfaz_tv device setting is forced to "tv", or when the system reports
 * television UI mode, leanback, the television hardware feature, or no touchscreen at all. Any
 * other forced value does not force false; it just falls through to these checks.
 */
fun esTele(context: Context): Boolean {
    val forzado = Aparato.valores["interfaz_tv"]
    if (forzado == "tv") return true
    // If the UiModeManager service is unavailable, the safe call makes the first check false and
    // the feature checks decide.
    val uiModo = context.getSystemService(UiModeManager::class.java)
    val pm = context.packageManager
    return uiModo?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature("android.hardware.type.television") ||
        !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

/**
 * A phone is a non-TV device whose smallest screen width is under 600 dp: 411 dp counts, 600 dp
 * does not.
 */
fun esTelefono(context: Context): Boolean = !esTele(context) &&
    context.resources.configuration.smallestScreenWidthDp < 600

/** Lee la propiedad del sistema por reflexión; cualquier fallo cuenta como desactivado. */
fun pruebasPermitidas(): Boolean = try {
    // android.os.SystemProperties is not in the public SDK, so it is reached by name; only a value
    // of exactly "1" enables the test options.
    Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        .invoke(null, "debug.playerstream.pruebas") == "1"
} catch (e: Throwable) {
    false
}

class MainActivity : ComponentActivity() {

    // La app entera, fuera de la composición.
    private var app: App? = null

    // Receptor de los botones de la ventana flotante.
    private var receptorFlotante: BroadcastReceiver? = null

    // Si la ventana flotante se queda sin vídeo, la tarea se manda al fondo.
    private val dejarLaVentana = Runnable {
        // The condition is checked again when the runnable fires, because a video may have become
        // current during the delay.
        if (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode
            && VentanaFlotante.actual == null
        ) {
            Log.i("PlayerStream", "Ventana flotante: el vídeo se ha cerrado; fuera de la ventana")
            moveTaskToBack(false)
        }
    }

    // Si ya se le han dado a Android parámetros de ventana flotante.
    private var flotanteDicha = false

    // Selector de archivos del sistema: lo elegido va a quien lo pidió.
    private val elegirArchivo: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            Archivos.alElegir?.invoke(uri)
            // The callback is cleared after one use, so a later picker result cannot reach an
            // earlier requester.
            Archivos.alElegir = null
        }

    /**
     * Syncs Android's picture-in-picture parameters with VentanaFlotante. It does nothing on
     * devices without the floating window or below API 26.
     */
    private fun alDiaFlotante() {
        if (!VentanaFlotante.enEsteAparato || Build.VERSION.SDK_INT < 26) return
        val ahora = isInPictureInPictureMode
        val quiere = VentanaFlotante.quiere()
        // Any pending exit is cancelled first, so repeated calls leave at most one dejarLaVentana
        // scheduled.
        window.decorView.removeCallbacks(dejarLaVentana)
        if (ahora && VentanaFlotante.actual == null) {
            // The window is showing with no video, so the task leaves after 3000 ms unless a later
            // call cancels it first.
            window.decorView.postDelayed(dejarLaVentana, 3000)
        }
        // Skips the params when nothing wants the window, none were set before and it is not
        // showing. Once params were set with quiere true, the next call with quiere false still
        // goes through, turning auto-enter off, and it resets flotanteDicha.
        if (!quiere && !flotanteDicha && !ahora) return
        flotanteDicha = quiere
        try {
            // A failure to set the params is only logged, with the exception's class name.
            paramsFlotante(quiere)?.let { setPictureInPictureParams(it) }
        } catch (e: Exception) {
            Log.w("PlayerStream", "Ventana flotante: no se puede (${e.javaClass.simpleName})")
        }
    }

    /**
     * Uses the aspect ratio from VentanaFlotante.proporcion(). With a current video it adds one
     * play/pause action and possibly a source rect hint. Returns null below API 26.
     */
    private fun paramsFlotante(autoEntrar: Boolean): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < 26) return null
        val prop = VentanaFlotante.proporcion()
        val b = PictureInPictureParams.Builder().setAspectRatio(prop)
        // El botón de la ventana: pausar o seguir, según esté el vídeo.
        VentanaFlotante.actual?.let { r ->
            val tocando = r.jugador.playWhenReady
            // The action names what it will do: Pausa while playing, Reproducir while paused, with
            // the matching icon.
            val tit = Traducir.t(if (tocando) "Pausa" else "Reproducir")
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for the button,
            // and setPackage limits the broadcast to this app, where the non-exported receiver
            // from onCreate picks it up.
            val pi = PendingIntent.getBroadcast(
                this, 0,
                Intent("com.zaldetec.nativa.VENTANA_FLOTANTE").setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            b.setActions(listOf(
                RemoteAction(
                    Icon.createWithResource(
                        this,
                        if (tocando) R.drawable.flotante_pausa else R.drawable.flotante_seguir
                    ),
                    tit, tit, pi
                )
            ))
            // El hueco desde el que se encoge, solo si aún no está dentro y
            // la superficie tiene la misma proporción.
            if (!isInPictureInPictureMode) {
                val rect = Rect()
                // The hint is used only when the on-screen ratio is within 2% of the target. For
                // example, 1080x608 against 16:9 gives 1.7763/1.7778 − 1 ≈ −0.0008 and is
                // accepted, while a portrait 1080x1920 surface is rejected.
                if (r.superficie.getGlobalVisibleRect(rect)
                    && rect.width() > 0 && rect.height() > 0
                    && abs(
                            rect.width().toDouble() / rect.height() / prop.toDouble() - 1.0
                        ) < 0.02) {
                    b.setSourceRectHint(rect)
                }
            }
        }
        // Auto-enter exists only from API 31; earlier versions enter through onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(autoEntrar)
        return b.build()
    }

    /**
     * Offers the key to handlers in a fixed order (screensaver, video keys, search button, digit
     * shortcuts, app navigation) and stops at the first that consumes it. Only unconsumed keys
     * reach the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The app is read once into a local, so one null check holds for the whole method.
        val a = app
        if (Salvapantallas.tecla(event)) return true

        // Las teclas del vídeo mandan si están puestas.
        TeclasDelVideo.tecla?.let { if (it(event)) return true }

        // El botón de buscar del mando abre Buscar con el dictado pendiente,
        // al soltarlo.
        if (a != null && event.keyCode == KeyEvent.KEYCODE_SEARCH
            && TeclasDelVideo.tecla == null) {
            // While video keys are active this branch is skipped. Otherwise both press and release
            // are consumed, but only the release opens Buscar.
            if (event.action == KeyEvent.ACTION_UP) {
                Dictado.pendiente = true
                a.ir(Vista.Buscar)
            }
            return true
        }

        // Las cifras del mando (0–9 y teclado numérico), fuera de campos de texto.
        fun cifra(keyCode: Int): Int? = when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
                keyCode - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                keyCode - KeyEvent.KEYCODE_NUMPAD_0
            else -> null
        }
        val numero = cifra(event.keyCode)
        val saltoTv = CifrasTv.tecla
        // Digits apply only when a CifrasTv handler exists, the app is built, no text field has
        // focus and navigation is not in free mode.
        if (numero != null && saltoTv != null &&
            a != null && a.nav.campo == null && !a.nav.libre) {
            // Si se toma al bajar, también se toma al soltar.
            if (event.action == KeyEvent.ACTION_DOWN) {
                // tomada carries the press result to the release: if pressing 5 was not taken,
                // releasing 5 falls through to navigation.
                CifrasTv.tomada = saltoTv(numero)
                if (CifrasTv.tomada) return true
            } else if (CifrasTv.tomada) {
                return true
            }
        }

        if (a != null && a.nav.tecla(event)) return true

        return super.dispatchKeyEvent(event)
    }

    /**
     * Runs in order: security, refresh-rate watching and plans, the file picker hook, window
     * flags, the image loader, then either the bench or the full start-up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Seguro.iniciar(this)
        FrecuenciaDeInterfaz.vigilar(this)
        Planes.iniciar(this)
        // Abrir el selector de archivos; en la tele no hay.
        Archivos.abrir = { tipos, alElegir ->
            if (packageManager.hasSystemFeature("android.software.leanback")) {
                false
            } else {
                Archivos.alElegir = alElegir
                try {
                    elegirArchivo.launch(tipos)
                    true
                } catch (e: Exception) {
                    Archivos.alElegir = null
                    false
                }
            }
        }

        // En la tele no dejamos apagarse la imagen.
        if (esTele(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (Build.VERSION.SDK_INT >= 35) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // En el móvil, vertical.
        if (esTelefono(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Imágenes sin caché (solo en pruebas).
        val sinRepesca = pruebasPermitidas() &&
            intent?.getStringExtra("imagenes_sin_cache") != null
        // Peticiones a la vez por sitio (solo en pruebas).
        val reposoDeCasa = intent?.getStringExtra("imagenes_por_sitio")?.toIntOrNull()
            ?.takeIf { pruebasPermitidas() }
        // Coil calls this factory lazily on first image use, so Rendimiento.ligero and
        // Animar.activas are read at that time.
        val imageLoaderFactory = SingletonImageLoader.Factory { context ->
            val airacion = Dispatcher().apply {
                // Allows at most 64 requests in flight overall and 24 per host unless the test
                // extra overrides it. The pool keeps up to 24 idle connections for 5 minutes.
                maxRequests = 64
                maxRequestsPerHost = reposoDeCasa ?: 24
            }
            val net = OkHttpClient.Builder()
                .dispatcher(airacion)
                .connectionPool(ConnectionPool(24, 5, TimeUnit.MINUTES))
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val peticion = chain.request()
                        // Offline images saved by the local library are served from disk first.
                        LocalFichas.respuesta(peticion)?.let { return it }
                        // In no-cache test mode, FORCE_NETWORK makes each remote request bypass
                        // any HTTP cache and go to the server.
                        if (!sinRepesca) return chain.proceed(peticion)
                        return chain.proceed(
                            peticion.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build()
                        )
                    }
                })
                .build()
            val lite = Rendimiento.ligero
            ImageLoader.Builder(context)
                .components {
                    add(OkHttpNetworkFetcherFactory(callFactory = { net }))
                    add(SvgDecoder.Factory())
                }
                .apply {
                    // Light mode allows RGB565 decoding, which uses 2 bytes per pixel instead of
                    // 4, and gets no crossfade. Otherwise a 200 ms crossfade is used only when
                    // animations are on.
                    if (lite) {
                        allowRgb565(true)
                    } else if (Animar.activas) {
                        crossfade(200)
                    }
                }
                .memoryCache {
                    // The memory cache takes 12% of the app's available memory in light mode and
                    // 25% otherwise.
                    MemoryCache.Builder()
                        .maxSizePercent(context, if (lite) 0.12 else 0.25)
                        .build()
                }
                .diskCache {
                    // The disk cache lives in Limpieza's image folder, capped at 150 MiB, which is
                    // 157,286,400 bytes.
                    DiskCache.Builder()
                        .directory(Limpieza.carpetaImagenes())
                        .maxSizeBytes(150L * 1024 * 1024)
                        .build()
                }
                .decoderCoroutineContext(Dispatchers.Default.limitedParallelism(2))
                .apply {
                    // No-cache test mode also turns off Coil's own memory and disk caches, so
                    // every image is fetched again.
                    if (sinRepesca) {
                        diskCachePolicy(CachePolicy.DISABLED)
                        memoryCachePolicy(CachePolicy.DISABLED)
                    }
                }
                .build()
        }
        SingletonImageLoader.setSafe(imageLoaderFactory)

        // Read once here and used as the gate for every later test option.
        val pruebas = pruebasPermitidas()
        // El banco de pruebas sustituye a la app entera.
        val extras = if (pruebas) extrasDeBanco(intent) else null
        // The bench replaces the whole app and returns before Datos, the torrent engine and the
        // receiver are set up; its close callback finishes the activity.
        if (extras != null) {
            setContent { Banco(extras) { finish() } }
            return
        }

        Datos.iniciar(this)
        Aparato.cargar()
        MotorTorrent.iniciar(this)
        // The floating window is offered only on phones with API 26+ and the picture-in-picture
        // feature; every later picture-in-picture path checks this flag.
        VentanaFlotante.enEsteAparato = esTelefono(this) &&
            Build.VERSION.SDK_INT >= 26 &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        if (VentanaFlotante.enEsteAparato) {
            // Any change reported by VentanaFlotante re-syncs the params; onDestroy removes this
            // hook.
            VentanaFlotante.alCambiar = { alDiaFlotante() }
            // Los botones de la ventana llegan por broadcast de la propia app.
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // Button presses are ignored while no video is current.
                    when (VentanaFlotante.actual) {
                        null -> Unit
                        else -> VentanaFlotante.pulsaste()
                    }
                }
            }
            val f = IntentFilter("com.zaldetec.nativa.VENTANA_FLOTANTE")
            // Registered as not exported, so only broadcasts from this app reach it; ContextCompat
            // passes the flag only where the platform supports it.
            ContextCompat.registerReceiver(this, r, f, ContextCompat.RECEIVER_NOT_EXPORTED)
            receptorFlotante = r
        }

        if (intent?.getStringExtra("plan_prueba") != null) {
            pruebasPermitidas()
        }

        // Cargar antes estos valores.
        Perfiles.lista; Perfiles.actual; Ajustes.valores; Comunes.valores; Tv.lista; Tv.version

        // Opciones de prueba: solo cuentan si las pruebas están permitidas.
        intent?.getStringExtra("salvapantallas")?.let { txt ->
            if (pruebas) txt.toDoubleOrNull()?.let { Salvapantallas.minutosDePrueba = it }
        }
        // For these switches the extra only has to be present and its value is ignored, except
        // anuncios, which must be exactly "1".
        if (pruebas && intent?.getStringExtra("sin_historial") != null) {
            sinHistorialDePrueba = true
        }
        if (pruebas && intent?.getStringExtra("anuncios") == "1") {
            Anuncios.deUnaPrueba = true
        }
        if (pruebas && intent?.getStringExtra("registro") != null) {
            registroDePrueba = File(getExternalFilesDir(null), "registro.txt")
        }
        if (pruebas && intent?.getStringExtra("pantalla_encendida") != null) {
            pantallaEncendidaDePrueba = true
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Extras that carry a value are read whether or not tests are allowed, but they are stored
        // only when pruebas is true.
        intent?.getStringExtra("rendimiento")?.let {
            if (pruebas) Rendimiento.dePrueba = it
        }
        if (pruebas && intent?.getStringExtra("pintar_todo") != null) {
            ALaVista.activo = false
        }
        if (pruebas && intent?.getStringExtra("luz_directa") != null) {
            LuzEnImagen.activa = false
        }
        if (pruebas && intent?.getStringExtra("sin_precarga") != null) {
            Precarga.activa = false
        }
        intent?.getStringExtra("cristal")?.let {
            if (pruebas) Cristal.dePrueba = it
        }
        intent?.getStringExtra("cristal_relieve")?.let {
            if (pruebas) Cristal.relieveDePrueba = it
        }
        intent?.getStringExtra("cristal_color")?.let {
            if (pruebas) Cristal.colorDePrueba = it
        }
        intent?.getStringExtra("cristal_luz")?.let {
            if (pruebas) Cristal.luzDePrueba = it
        }
        intent?.getStringExtra("cristal_caja")?.let {
            if (pruebas) Cristal.cajaDePrueba = it
        }
        intent?.getStringExtra("cristal_centro")?.let {
            if (pruebas) Cristal.centroDePrueba = it
        }
        intent?.getStringExtra("cristal_sin_borde")?.let {
            // A non-numeric cristal_sin_borde counts as 0.
            if (pruebas) Cristal.sinBordeDePrueba = it.toIntOrNull() ?: 0
        }
        intent?.getStringExtra("tema")?.let {
            if (pruebas) {
                Piel.dePrueba = it
                // The test theme is both recorded and applied immediately.
                Piel.poner(it)
            }
        }
        // Assigned in every case, so the flag ends up false when tests are off or the extra is
        // absent.
        Rendimiento.sinSombrasDePrueba = pruebas && intent?.getStringExtra("sin_sombras") != null
        // Perfil de compilación de prueba, escrito en los archivos externos.
        intent?.getStringExtra("perfil_de_prueba")?.let { ruta ->
            if (pruebas) {
                // Runs on its own thread because it reads and writes files. The value "instalada"
                // means this app's installed APK. When Actualizaciones.perfil returns null,
                // nothing is written and the log says nada.
                Thread {
                    val archivo = File(if (ruta == "instalada") applicationInfo.sourceDir else ruta)
                    val perfil = Actualizaciones.perfil(applicationContext, archivo)
                    if (perfil != null) {
                        File(getExternalFilesDir(null), "perfil.dm").writeBytes(perfil)
                    }
                    Log.i("PlayerStream", "Perfil de prueba: ${perfil?.size ?: "nada"}")
                }.start()
            }
        }
        intent?.getStringExtra("addon_prueba")?.let {
            if (pruebas) Addons.deSoloPrueba = Addons.normalizar(it)
        }
        intent?.getStringExtra("bots_prueba")?.let { listaBruta ->
            if (pruebas) {
                // A comma-separated list, trimmed, with empty entries dropped: " a, ,b" gives [a,
                // b].
                Bots.deSoloPrueba = listaBruta.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                Bots.carpetaDePrueba = File(getExternalFilesDir(null), "bots_prueba")
            }
        }
        intent?.getStringExtra("cache_prueba")?.let {
            if (pruebas) Limpieza.prueba = it
        }
        intent?.getStringExtra("addons_como")?.let { listaBruta ->
            if (pruebas) {
                Addons.pruebaComo = listaBruta.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            }
        }
        if (pruebas && intent?.getStringExtra("sincro_mirar") != null) {
            Sincro.soloMirar = true
        }
        if (pruebas && intent?.getStringExtra("sincro_traza") != null) {
            Sincro.trazaDePrueba = true
        }
        intent?.getStringExtra("restaurar_de_la_cuenta")?.let { listaBruta ->
            if (pruebas) {
                val piezas = listOf("tv_recientes", "tv_favoritos")
                // Only tv_recientes and tv_favoritos are kept: "tv_favoritos, otro" gives
                // [tv_favoritos].
                Perfiles.restaurarDePrueba = listaBruta.split(",").map { it.trim() }.filter { it in piezas }
            }
        }
        intent?.getStringExtra("sincro_solo_aqui")?.let { listaBruta ->
            if (pruebas) {
                Sincro.soloAquiPendientes = listaBruta.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
        }

        Rendimiento.actualizar(this)
        val app = App(this)
        this.app = app
        // esTele stays a function so later checks are evaluated again, while tv holds the answer
        // from start-up.
        app.esTele = { esTele(this) }
        app.tv = esTele(this)

        intent?.getStringExtra("trailer_prueba")?.let { v ->
            if (pruebas) {
                // The delay defaults to 4000 ms when trailer_espera is missing or not a number.
                val aguantar = intent?.getStringExtra("trailer_espera")?.toLongOrNull() ?: 4000L
                window.decorView.postDelayed({ abrirTrailer(app, v, "Prueba") }, aguantar)
            }
        }
        // Handled the same way as in onNewIntent, so an intent for AvisosTv is picked up both at
        // launch and when the running activity receives it.
        AvisosTv.deVerdad(this, intent)?.let { AvisosTv.pendiente = it }
        // Touch navigation on phones, focus navigation on TVs.
        app.nav.porToque = !app.tv             // tele=foco · móvil=táctil
        EncimaDelVideo.cerrar = { app.cerrarEncima() }

        // Removes the window background, so only the composed content paints the window.
        window.setBackgroundDrawable(null)
        setContent {
            // Turns off overscroll effects for the whole tree and gives default text the locales
            // from Traducir.
            CompositionLocalProvider(
                LocalOverscrollFactory provides null,
                LocalTextStyle provides LocalTextStyle.current.copy(localeList = Traducir.locales()),
            ) {
                PlayerStreamApp(app)
            }
        }
    }

    /**
     * Undoes the hooks set in onCreate. Steps that may throw are wrapped so super.onDestroy still
     * runs, even on the bench path where no receiver was registered.
     */
    override fun onDestroy() {
        try { Trailer.alDestruirse(this) } catch (e: Exception) {}
        VentanaFlotante.alCambiar = null
        FrecuenciaDeInterfaz.dejar(this)
        receptorFlotante?.let {
            try { unregisterReceiver(it) } catch (e: Exception) {}
        }
        receptorFlotante = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AvisosTv.deVerdad(this, intent)?.let { AvisosTv.pendiente = it }
    }

    /**
     * Marks the app as no longer in front before the saves. Each save gets its own thread, errors
     * from the two catalogue saves are discarded, and the clock is saved with forzar set.
     */
    override fun onPause() {
        Seguimiento.delante = false
        // Guardar fuera del hilo de la vista.
        Thread { try { Tmdb.guardar() } catch (e: Exception) {} }.start()
        Thread { try { ImagenesTvdb.guardar() } catch (e: Exception) {} }.start()
        Thread { Planes.guardarReloj(forzar = true) }.start()
        super.onPause()
    }

    /**
     * Three outcomes: entered the window; left it while still started, meaning expanded back to
     * full screen; or left it while stopped, meaning the window was dismissed. It always ends with
     * alDiaFlotante so the params and the exit timer follow the new state.
     */
    override fun onPictureInPictureModeChanged(en: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(en, newConfig)
        VentanaFlotante.dentro = en
        VentanaFlotante.focoDelAudio(en)
        if (en) {
            Log.i("PlayerStream", "Ventana flotante: dentro")
        } else if (lifecycle.currentState >= Lifecycle.State.STARTED) {
            // Vuelta a pantalla completa: con vídeo, sin barras del sistema.
            VentanaFlotante.actual?.let {
                WindowInsetsControllerCompat(window, window.decorView)
                    .hide(WindowInsetsCompat.Type.systemBars())
            }
            Log.i("PlayerStream", "Ventana flotante: ampliada")
        } else {
            // La ventana se ha cerrado: el vídeo, en pausa.
            VentanaFlotante.actual?.pausar()
            Log.i("PlayerStream", "Ventana flotante: cerrada (el vídeo, en pausa)")
        }
        alDiaFlotante()
    }

    override fun onProvideAssistContent(outContent: AssistContent) {
        super.onProvideAssistContent(outContent)
        // On a TV, records the current time in Dictado.delMando whenever the system requests
        // assist content.
        if (esTele(this)) Dictado.delMando = System.currentTimeMillis()
    }

    /**
     * Mirrors onPause: marks the app as in front, wakes Seguimiento and resumes refresh-rate
     * handling.
     */
    override fun onResume() {
        super.onResume()
        Seguimiento.delante = true
        Seguimiento.despertar()
        FrecuenciaDeInterfaz.luego(this)
    }

    override fun onStart() {
        super.onStart()
        Delante.poner(true)
        Trailer.alVolver()
    }

    /**
     * Datos.vaciar runs on a separate named thread so stopping does not wait for it, and its
     * exceptions are dropped.
     */
    override fun onStop() {
        Delante.poner(false)
        Trailer.alIrse()
        Seguro.alIrse(this)
        val viuda = Thread { try { Datos.vaciar() } catch (e: Exception) {} }
        viuda.name = "datos: al irse"
        viuda.start()
        super.onStop()
    }

    // Antes de Android 12 no hay entrada automática: se entra a mano al salir.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Applies only on API 26 to 30; from 31, the auto-enter flag set in paramsFlotante covers
        // this.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31 &&
            VentanaFlotante.quiere()) {
            // autoEntrar true has no effect below API 31, so here only the ratio, the action and
            // the source hint matter.
            try { paramsFlotante(true)?.let { enterPictureInPictureMode(it) } }
            catch (e: Exception) {
                Log.w("PlayerStream", "Ventana flotante: no se puede (${e.javaClass.simpleName})")
            }
        }
    }
}
