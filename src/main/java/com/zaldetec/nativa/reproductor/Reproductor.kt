package com.zaldetec.nativa.reproductor

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.text.Cue
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.zaldetec.nativa.addons.Subtitulos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.tv.Drm
import com.zaldetec.nativa.tv.LicenciaDrm
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * El reproductor: el ExoPlayer hecho con las piezas propias (renderizadores, extractores, colchón,
 * procesadores de sonido y DRM), la vista en la que se pinta y el estado que leen las pantallas.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class Reproductor(private val contexto: Context, val op: Opciones) {

    /** El envoltorio del sink que rechaza el audio sin descodificar mientras está activo. */
    class SinPasoDirecto {
        @Volatile var activo = false

        fun envolver(sink: AudioSink): AudioSink = EnvolverAudioSink(sink, this)
    }

    val principal = Handler(Looper.getMainLooper())
    val medir = ReproductorMedicion(this)

    // --- sonido ---
    val modoAc3: String = op.ac3
    val sinPaso = SinPasoDirecto()
    val mezcla = MezclaEstereo().also { it.activa = op.estereo }
    val compresor = CompresorNoche()
    val remuestreo = SonicAudioProcessor()
    @Volatile var quiereNoche = false
    var noche by mutableStateOf(false)
        private set
    var audioAc3 by mutableStateOf(false)
    @Volatile var pasoAhora = false
    val pasoDirecto: Boolean get() = op.passthrough || pasoAhora
    var pasoProbado = false
    var audioQuitado = false
    var salidaReintentada = false
    var estereoForzado = false

    // --- imagen ---
    val estimador = EstimadorFps { fps -> principal.post { if (op.frecuencia) ponerModoDePantalla(fps) } }
    val quitarHdr10Mas = !op.hdr10Mas || op.formatoHdr == "hdr10"
    @Volatile var hdr10MasVisto = false
    var hdr10Mas by mutableStateOf("")
    var dvConvertido by mutableStateOf(false)
    @Volatile var dvCodecsOriginal = ""
    var modoPuesto = false
    var cambiandoModo = false
    var formato by mutableStateOf("")
    var decodificador by mutableStateOf("")
    var avisadoFfmpeg = false
    var tamVideo by mutableStateOf<Pair<Int, Int>?>(null)
    val descartados: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    var codecRehecho = 0
    var medidoAntes = 0 to 0
    var ratosMalos = 0

    // --- subtítulos ---
    val ass = Ass(contexto.resources.displayMetrics.density.toDouble())
    val retrasoUs = AtomicLong(op.retrasoMs * 1000)
    val subtitulosImagen = SubtitleView(contexto)
    var ultimasImagenes: List<Cue> = emptyList()
    var cue by mutableStateOf("")
    var pendienteSub: String? = null
    var audioAntes: Pista? = null

    // --- estado ---
    var estado by mutableStateOf(nombreEstado(Player.STATE_IDLE))
    var reproduciendo by mutableStateOf(false)
    var enPausa by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var primerFotograma by mutableStateOf(false)
    var pistas by mutableStateOf<List<Pista>>(emptyList())
    var finMirado = false
    var finAvisado = false
    var finMs = C.TIME_UNSET
    var listoDesde = 0L
    var reintentosRed = 0
    var abiertoEn = 0L

    // --- directo ---
    var directo = false
    var pasado = false
    var directoListo = false
    var reconectando = 0
    var alPrincipio = false

    // --- avisos a la pantalla ---
    var alPistas: ((List<Pista>) -> Unit)? = null
    var alAviso: ((String) -> Unit)? = null
    var alSinAudio: ((Pista?) -> Unit)? = null
    var alAcabar: (() -> Unit)? = null
    var alProbarPaso: ((List<Pista>) -> Unit)? = null

    // --- piezas del motor ---
    private val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    private val fuentes = DataSource.Factory { DefaultDataSource.Factory(contexto, http).createDataSource() }
    private val colchon = ColchonDoble()
    private val extractores = Extractores(ass, fuentes) { if (directo) -1L else jugador.currentPosition * 1000 }
    private var gestorDrm: DrmSessionManager = DrmSessionManager.DRM_UNSUPPORTED
    private val fabricaDeFuentes = DefaultMediaSourceFactory(fuentes, extractores)
        .setDrmSessionManagerProvider { gestorDrm }

    val jugador: ExoPlayer = ExoPlayer.Builder(
        contexto,
        ReproductorRenderersFactory(contexto, this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
            // Los descodificadores que han fallado en este vídeo no se vuelven a probar.
            .setMediaCodecSelector { tipo, seguro, tunel ->
                MediaCodecUtil.getDecoderInfos(tipo, seguro, tunel).filter { it.name !in descartados }
            },
    )
        .setLoadControl(colchon)
        .setTrackSelector(DefaultTrackSelector(contexto))
        .setMediaSourceFactory(fabricaDeFuentes)
        .build()

    // --- vista ---
    val superficie = SurfaceView(contexto)
    private val assVista = AssVista(
        contexto, ass,
        { jugador.currentPosition - retrasoUs.get() / 1000 },
        { tamVideo ?: (superficie.width to superficie.height) },
    )
    val marco = AspectRatioFrameLayout(contexto).apply {
        val lleno = { FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER) }
        addView(superficie, lleno())
        addView(subtitulosImagen, lleno())
        addView(assVista, lleno())
    }

    init {
        if (op.noche) ponerNoche(true)
        jugador.addListener(ReproductorListener(this))
        jugador.addAnalyticsListener(ReproductorAnalyticsListener(this))
        jugador.setVideoSurfaceView(superficie)
        jugador.setPlaybackSpeed(op.velocidad.toFloat())
        assVista.encender()
    }

    /** Posición de lo que se ve, en ms. */
    val posMs: Long get() = jugador.currentPosition

    /** Lo que hay cargado por delante de lo que se ve, en ms. */
    val colchonMs: Long get() = (jugador.bufferedPosition - jugador.currentPosition).coerceAtLeast(0L)

    /** Abre un vídeo (no en directo) desde [desdeMs]. */
    fun abrir(url: String, desdeMs: Long = 0L) {
        directo = false
        pasado = false
        colchon.paraDirecto(false)
        empezar(MediaItem.fromUri(url), desdeMs)
    }

    /**
     * Abre un canal en directo con sus cabeceras y su DRM. Con [pasado], lo emitido antes, desde
     * el principio en cuanto se pueda.
     */
    fun abrirDirecto(url: String, cabeceras: Map<String, String>, drm: Drm? = null, pasado: Boolean = false) {
        directo = true
        this.pasado = pasado
        alPrincipio = pasado
        directoListo = false
        reconectando = 0
        colchon.paraDirecto(!pasado)
        http.setDefaultRequestProperties(cabeceras)
        gestorDrm = drm?.let { d ->
            if (d.widevine) Log.i("PlayerStream", "REP DRM Widevine del dispositivo: ${DrmDelDispositivo.INSTANCE.widevine() ?: "no hay"}")
            val esquema = if (d.widevine) C.WIDEVINE_UUID else C.CLEARKEY_UUID
            DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(esquema, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(d.widevine)
                .build(if (d.claves.isNotEmpty()) LocalMediaDrmCallback(d.jsonClaves().toByteArray()) else LicenciaDrm(d))
        } ?: DrmSessionManager.DRM_UNSUPPORTED
        val tipo = when {
            url.contains(".m3u8", ignoreCase = true) -> MimeTypes.APPLICATION_M3U8
            url.contains(".mpd", ignoreCase = true) -> MimeTypes.APPLICATION_MPD
            else -> null
        }
        empezar(MediaItem.Builder().setUri(url).setMimeType(tipo).build(), 0L)
    }

    private fun empezar(elemento: MediaItem, desdeMs: Long) {
        error = null
        primerFotograma = false
        finMirado = false
        finAvisado = false
        reintentosRed = 0
        abiertoEn = SystemClock.uptimeMillis()
        jugador.setMediaSource(fabricaDeFuentes.createMediaSource(elemento))
        if (desdeMs > 0) jugador.seekTo(desdeMs)
        jugador.prepare()
        jugador.playWhenReady = true
    }

    /** Pone un subtítulo bajado aparte; se elige en cuanto el vídeo lo muestra entre sus pistas. */
    fun ponerSubtitulo(archivo: File, nombre: String, idioma: String) {
        val elemento = jugador.currentMediaItem ?: return
        audioAntes = pistas.firstOrNull { it.tipo == "audio" && it.elegida }
        pendienteSub = nombre
        val tipo = when (Subtitulos.formatoDe(archivo.readText())) {
            "vtt" -> MimeTypes.TEXT_VTT
            "ass" -> MimeTypes.TEXT_SSA
            else -> MimeTypes.APPLICATION_SUBRIP
        }
        val sub = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(archivo))
            .setMimeType(tipo).setLanguage(idioma).setLabel(nombre).build()
        val donde = jugador.currentPosition
        jugador.setMediaSource(fabricaDeFuentes.createMediaSource(elemento.buildUpon().setSubtitleConfigurations(listOf(sub)).build()))
        jugador.seekTo(donde)
        jugador.prepare()
    }

    fun pausar() {
        jugador.playWhenReady = false
    }

    fun saltar(ms: Long) {
        jugador.seekTo(ms)
    }

    /** Deja sitio alrededor del vídeo (en píxeles) para lo que se abre a su lado. */
    fun apartar(izquierda: Int, arriba: Int, derecha: Int, abajo: Int) {
        principal.post { marco.setPadding(izquierda, arriba, derecha, abajo) }
    }

    /** Suelta el reproductor y todo lo suyo; la pantalla vuelve a su modo. */
    fun soltar() {
        principal.removeCallbacksAndMessages(null)
        estimador.parar()
        assVista.parar()
        jugador.release()
        ass.soltar()
        if (modoPuesto) {
            (contexto as? Activity)?.let { actividad ->
                val atributos = actividad.window.attributes
                atributos.preferredDisplayModeId = 0
                actividad.window.attributes = atributos
            }
            modoPuesto = false
        }
        FrecuenciaDeInterfaz.conModoDeVideo = false
    }

    /** Las pistas de audio y de subtítulos del vídeo, tal como las da el motor. */
    fun leerPistas(): List<Pista> {
        val salida = mutableListOf<Pista>()
        jugador.currentTracks.groups.forEachIndexed { g, grupo ->
            val tipo = when (grupo.type) {
                C.TRACK_TYPE_AUDIO -> "audio"
                C.TRACK_TYPE_TEXT -> "subtitulos"
                else -> return@forEachIndexed
            }
            for (i in 0 until grupo.length) {
                val f = grupo.getTrackFormat(i)
                salida += Pista(
                    tipo = tipo,
                    grupo = g,
                    indice = i,
                    idioma = f.language ?: "",
                    nombre = f.label ?: "",
                    formato = f.sampleMimeType ?: "",
                    canales = f.channelCount.coerceAtLeast(0),
                    forzadaMarca = f.selectionFlags and C.SELECTION_FLAG_FORCED != 0,
                    porDefecto = f.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
                    sePuede = grupo.isTrackSupported(i),
                    elegida = grupo.isTrackSelected(i),
                )
            }
        }
        return salida
    }

    /**
     * Elige la pista de audio o de subtítulos; sin pista, quita los subtítulos. Con [delUsuario],
     * el audio queda como el querido (el que se manda a la tele).
     */
    fun elegir(tipo: String, pista: Pista?, delUsuario: Boolean = true) {
        val clase = if (tipo == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        val grupo = pista?.let { jugador.currentTracks.groups.getOrNull(it.grupo) }
        val b = jugador.trackSelectionParameters.buildUpon()
        if (pista == null || grupo == null) b.clearOverridesOfType(clase).setTrackTypeDisabled(clase, true)
        else b.setTrackTypeDisabled(clase, false).setOverrideForType(TrackSelectionOverride(grupo.mediaTrackGroup, pista.indice))
        jugador.trackSelectionParameters = b.build()
        if (delUsuario && tipo == "audio") LoElegido.audioQuerido = pistas.filter { it.tipo == "audio" }.indexOf(pista)
    }

    /** El modo noche: comprime el sonido para oír los diálogos sin subir los golpes. */
    fun ponerNoche(on: Boolean) {
        quiereNoche = on
        noche = on
        compresor.encendido = on
    }

    /** Los fotogramas pintados y los perdidos desde que empezó el vídeo. */
    fun fotogramas(): Pair<Int, Int> {
        val c = jugador.videoDecoderCounters ?: return 0 to 0
        c.ensureUpdated()
        return c.renderedOutputBufferCount to c.droppedBufferCount
    }

    /** El dispositivo no puede con el vídeo: se para y se dice por qué. */
    fun noSePuede(motivo: String) {
        principal.post {
            error = motivo
            jugador.stop()
        }
    }

    /** Una vez lista la imagen, se mira dónde acaba el vídeo. */
    fun mirarFinDeLaImagen() {
        finMs = jugador.duration
        if (finMs != C.TIME_UNSET) Log.i("PlayerStream", "REP el vídeo acaba a los ${finMs / 1000} s")
    }

    /** Los subtítulos en imagen, subidos lo que diga la altura de los subtítulos. */
    fun colocarImagenes(cues: List<Cue>): List<Cue> {
        val alto = subtitulosImagen.height
        if (op.alturaSubs == 0 || alto <= 0) return cues
        val subir = op.alturaSubs * Opciones.PASO_ALTURA * contexto.resources.displayMetrics.density / alto
        return cues.map { c ->
            val linea = if (c.line == Cue.DIMEN_UNSET) 1f else c.line
            c.buildUpon().setLine(linea - subir, Cue.LINE_TYPE_FRACTION)
                .setLineAnchor(if (c.line == Cue.DIMEN_UNSET) Cue.ANCHOR_TYPE_END else c.lineAnchor).build()
        }
    }

    /**
     * Pone la pantalla en el modo de la misma resolución cuya frecuencia es múltiplo exacto de
     * [fps] (la más baja), para que el vídeo vaya sin tirones.
     */
    fun ponerModoDePantalla(fps: Float) {
        val actividad = contexto as? Activity ?: return
        if (modoPuesto || fps <= 0f) return
        @Suppress("DEPRECATION")
        val pantalla = actividad.windowManager.defaultDisplay ?: return
        val ahora = pantalla.mode
        val modo = pantalla.supportedModes
            .filter { it.physicalWidth == ahora.physicalWidth && it.physicalHeight == ahora.physicalHeight }
            .filter { val veces = it.refreshRate / fps; veces.roundToInt() >= 1 && abs(veces - veces.roundToInt()) < 0.01f }
            .minByOrNull { it.refreshRate } ?: return
        modoPuesto = true
        FrecuenciaDeInterfaz.conModoDeVideo = true
        if (modo.modeId == ahora.modeId) return
        cambiandoModo = true
        val atributos = actividad.window.attributes
        atributos.preferredDisplayModeId = modo.modeId
        actividad.window.attributes = atributos
        Log.i("PlayerStream", "PANTALLA a ${modo.refreshRate} Hz para el vídeo a $fps fps")
        principal.postDelayed({ cambiandoModo = false }, 3_000L)
    }

    /** Vuelve a enganchar el directo tras un corte, cada vez esperando un poco más. */
    fun reconectar(motivo: String) {
        reconectando++
        colchon.unCorteMas()
        if (reconectando > MAX_RECONEXIONES) {
            error = "El directo se ha cortado ($motivo)."
            Log.i("PlayerStream", "REP directo: sin más intentos ($motivo)")
            return
        }
        Log.i("PlayerStream", "REP directo: reconectando $reconectando de $MAX_RECONEXIONES ($motivo)")
        principal.postDelayed({
            jugador.seekToDefaultPosition()
            jugador.prepare()
            jugador.playWhenReady = true
        }, 1_000L * reconectando)
    }

    /**
     * Los fallos del directo que se arreglan volviendo a enganchar: quedarse atrás de la ventana,
     * cortes de red y respuestas malas del servidor. True si se ha atendido.
     */
    fun errorDirecto(error: PlaybackException): Boolean {
        val http = generateSequence(error.cause) { it.cause }.filter(ErrorDirectoFilter).firstOrNull()
        return when {
            error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                Log.i("PlayerStream", "REP directo: atrás de la ventana, al punto en vivo")
                jugador.seekToDefaultPosition()
                jugador.prepare()
                true
            }
            http != null || error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> {
                reconectar(error.errorCodeName)
                true
            }
            else -> false
        }
    }

    companion object {
        /** Intentos de volver a enganchar el directo antes de darlo por cortado. */
        const val MAX_RECONEXIONES = 5

        /** Cómo es el vídeo: tipo, códec, tamaño, cadencia y tasa. */
        fun describir(f: Format): String = listOfNotNull(
            f.sampleMimeType?.substringAfter('/'),
            f.codecs,
            if (f.width > 0 && f.height > 0) "${f.width}x${f.height}" else null,
            if (f.frameRate > 0f) "%.3f fps".format(f.frameRate) else null,
            if (f.bitrate > 0) "${f.bitrate / 1000} kb/s" else null,
        ).joinToString(" · ")

        /** El estado del motor, como lo apuntan los registros y lo leen las pantallas. */
        fun nombreEstado(estado: Int): String = when (estado) {
            Player.STATE_BUFFERING -> "cargando"
            Player.STATE_READY -> "listo"
            Player.STATE_ENDED -> "acabado"
            else -> "parado"
        }
    }
}
