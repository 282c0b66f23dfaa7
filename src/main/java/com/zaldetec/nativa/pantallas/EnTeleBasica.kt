package com.zaldetec.nativa.pantallas

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.reproductor.SubFuera
import com.zaldetec.nativa.ui.App
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Enviar a un Chromecast con el marco de Cast: buscar las rutas, elegir la de la tele, cargar el
 * vídeo (tal cual, directo o convertido en este móvil), vigilar cómo va y rehacerlo si hace falta.
 */
object EnTeleBasica {
    /** Un Chromecast de la red: su nombre y su ruta. */
    class TeleCast(val nombre: String, val ruta: MediaRouter.RouteInfo) {
        val ip: String? get() = CastDevice.getFromBundle(ruta.extras)?.inetAddress?.hostAddress
    }

    /** Lo que está en la tele: qué es, de dónde sale y su enlace directo si lo hay. */
    class Envio(
        val app: App,
        val q: QueVer,
        val e: Enlace,
        val titulo: String,
        val fichero: String,
        val nombre: String,
        val fuente: String,
        val directa: String?,
        val clave: String,
    )

    /** El enlace directo que se le puede dar a la tele tal cual. */
    object Directo {
        fun elegir(directa: String?, fichero: String): String? =
            directa?.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
    }

    /** Un atasco: la tele cargando sin avanzar. */
    class Clavado {
        private var estado = MediaStatus.PLAYER_STATE_UNKNOWN
        private var pos = -1L
        private var desde = 0L

        fun ver(estado: Int, pos: Long, ahora: Long) {
            if (estado != MediaStatus.PLAYER_STATE_BUFFERING || pos != this.pos || this.estado != estado) { this.pos = pos; desde = ahora }
            this.estado = estado
        }

        fun atascada(ahora: Long): Boolean = estado == MediaStatus.PLAYER_STATE_BUFFERING && ahora - desde > 20_000L
    }

    @Volatile var envio: Envio? = null
    @Volatile var carga = 0
    @Volatile var vistoReproducir = false
    @Volatile var ultimoSalto = 0L
    @Volatile var paronesVistos = 0
    @Volatile var vinoDelDirecto = false
    @Volatile var intentos: ReglasEnvio.Intentos? = null
    @Volatile var vigia: RemoteMediaClient.Callback? = null
    @Volatile var urlDeAhora: String? = null
    @Volatile var porElMovil: String? = null
    /** Los subtítulos puestos: su dirección (VTT) y de dónde vienen. */
    @Volatile var subsDeAhora: Pair<String, SubFuera>? = null
    val clavado = Clavado()
    @Volatile private var forma = ReglasEnvio.Forma.RETRANSMITIDO
    @Volatile private var desdeSeguido = 0L
    @Volatile private var preparando: Deferred<String?>? = null
    @Volatile private var oyenteSesion: SessionManagerListener<CastSession>? = null
    @Volatile private var oyenteRuta: MediaRouter.Callback? = null
    private var cliente: RemoteMediaClient? = null

    /** Va convertido en el móvil desde un punto: los saltos se hacen volviendo a cargar. */
    val enSeguido: Boolean get() = Retransmisor.hayConversor && urlDeAhora?.endsWith(".m3u8") == true

    /** Deja listo el marco de Cast. */
    fun listo(actividad: Activity) {
        CastContext.getSharedInstance(actividad, actividad.mainExecutor)
            .addOnSuccessListener(EnTeleBasicaOnSuccessListener { apuntar("Chromecast: listo") })
    }

    /** Las rutas que interesan: las de los Chromecast con el receptor de siempre. */
    fun selector(): MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        .build()

    /** Busca Chromecast durante [espera] ms, avisando de cada uno. */
    suspend fun buscar(app: App, espera: Long = 8000, alHallar: ((TeleCast) -> Unit)?): List<TeleCast> =
        withContext(Dispatchers.Main) { buscarDispositivos(app, espera, alHallar) }

    /** Deja de escuchar la ruta y la sesión del envío. */
    fun dejarDeBuscar(ctx: Context) {
        oyenteRuta?.let { MediaRouter.getInstance(ctx).removeCallback(it) }
        oyenteRuta = null
        oyenteSesion?.let { runCatching { CastContext.getSharedInstance(ctx).sessionManager.removeSessionManagerListener(it, CastSession::class.java) } }
        oyenteSesion = null
    }

    /** Manda lo que se está viendo al Chromecast [t], desde [pos] segundos. */
    fun enviar(app: App, t: TeleCast, q: QueVer, e: Enlace, pos: Double, directoElegido: Boolean, ligero: Boolean) {
        val act = app.actividad ?: return
        val v = app.video ?: run { app.avisar("No hay ningún vídeo puesto para enviar.", true); return }
        val posMs = (pos * 1000).toLong()
        app.nav.alcance.launch(Dispatchers.Main) {
            listo(act)
            val cc = CastContext.getSharedInstance(act)
            val sm = cc.sessionManager
            val mr = MediaRouter.getInstance(act)
            val url = withContext(Dispatchers.IO) { Retransmisor.abrir(act, v.motor.direccion, Retransmisor.tipoDe(e.fichero), null) }
            if (url == null) {
                app.avisar("Este móvil no está en una red de casa (wifi o cable): así no se puede enviar.", true)
                return@launch
            }
            porElMovil = url
            val dispositivo = CastDevice.getFromBundle(t.ruta.extras)?.deviceId
            val directa = if (directoElegido) Directo.elegir(Enlaces.direccionFinal(e), e.fichero) else null
            envio = Envio(app, q, e, q.rotulo, e.fichero, t.nombre, v.motor.direccion, directa, "cast:${dispositivo ?: t.nombre}")
            vinoDelDirecto = false
            vistoReproducir = false
            paronesVistos = 0
            intentos = if (directa != null) ReglasEnvio.Intentos() else null
            // Lo que se cargará: el directo, lo del móvil tal cual o convertido si la tele no puede.
            val querido = LoElegido.audios.getOrNull(LoElegido.audioQuerido)
            val porAudio = querido != null && !LoElegido.valeEnChromecast(querido)
            val contenedor = e.fichero.substringAfterLast('.', "").lowercase(Locale.ROOT)
            val convertir = ligero || porAudio || contenedor !in setOf("", "mp4", "m4v", "mov", "webm", "m3u8")
            preparando = app.nav.alcance.async(Dispatchers.IO) {
                try {
                    when {
                        directa != null -> directa
                        convertir -> enviarBloque(app, act, posMs, ligero)
                        else -> url
                    }
                } catch (ex: Exception) {
                    apuntar("Chromecast: no se prepara (${ex.message})")
                    null
                }
            }
            dejarDeBuscar(act)
            val oyente = EnviarSessionListener(app, q.rotulo, e.fichero, posMs, t, act)
            sm.addSessionManagerListener(oyente, CastSession::class.java)
            oyenteSesion = oyente
            val cb = ElegirLaTeleCallback()
            mr.addCallback(selector(), cb, 0)
            oyenteRuta = cb
            val sesion = sm.currentCastSession
            if (sesion != null && sesion.isConnected && dispositivo != null && sesion.castDevice?.deviceId == dispositivo)
                cargarCuandoEste(app, sesion, q.rotulo, e.fichero, posMs, t.nombre)
            else elegirLaTeleBloque(LoElegido.subParaLaTele, app, mr, t, sm, cc, dispositivo)
        }
    }

    /** Con la sesión en marcha, carga lo que se está preparando y abre el mando. */
    fun cargarCuandoEste(app: App, s: CastSession, titulo: String, fichero: String, posMs: Long, nombre: String) {
        val prep = preparando ?: return
        app.nav.alcance.launch(Dispatchers.Main) {
            cargarCuandoEste(app, s, prep, titulo, fichero, posMs, nombre)
            val en = envio ?: return@launch
            if (MandoTele.abierto == null) MandoTele.abrir(app, nombre, en.q, en.e, ControlCastTele(app))
        }
    }

    /** Carga [url] en la tele desde [posMs], con los subtítulos puestos. */
    fun cargar(app: App, session: CastSession, url: String, titulo: String, fichero: String, posMs: Long, nombre: String) {
        val c = session.remoteMediaClient ?: return
        val miCarga = ++carga
        quitarVigia()
        urlDeAhora = url
        val hls = url.endsWith(".m3u8")
        val convertido = hls && Retransmisor.hayConversor
        val directo = envio?.directa != null && url == envio?.directa
        val f = if (directo) ReglasEnvio.Forma.DIRECTO else ReglasEnvio.Forma.RETRANSMITIDO
        forma = f
        val subs = subsDeAhora
        val pistas = subs?.let {
            listOf(MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setContentId(it.first).setContentType("text/vtt")
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES).setName(it.second.texto).setLanguage(it.second.idioma).build())
        }
        val metadatos = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply { putString(MediaMetadata.KEY_TITLE, titulo) }
        val info = MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(if (hls) "application/x-mpegurl" else Retransmisor.tipoDe(fichero))
            .setMetadata(metadatos).setMediaTracks(pistas).build()
        val datos = MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true)
            .setCurrentTime(if (convertido) 0L else posMs)
            .setActiveTrackIds(if (pistas != null && !Retransmisor.conSubsDentro) longArrayOf(1) else null).build()
        apuntar("Chromecast: cargar en $nombre desde ${posMs / 1000} s (${if (convertido) "convertido" else if (directo) "directo" else "por el móvil"})")
        c.load(datos).setResultCallback(CargarResultCallback(miCarga, c, convertido, app, session, f, titulo, fichero, posMs, nombre, hls, directo))
    }

    /**
     * Vuelve a cargar el envío en [posMs] (otra pista, un salto o tras soltarlo la tele):
     * convertido si hace falta ([porAudio], [recodificar] o si ya iba así). El error, o null.
     */
    suspend fun recargar(
        app: App, ctx: Context, session: CastSession, cliente: RemoteMediaClient, en: Envio, posMs: Long,
        porAudio: Boolean = false, recodificar: Boolean = Retransmisor.recodificando, dolby: Boolean = true,
    ): String? {
        // Otros subtítulos de fuera elegidos en el mando: se traen y se sirven antes de volver a cargar.
        val sub = LoElegido.subParaLaTele
        if (!porAudio && sub != null && sub !== subsDeAhora?.second) subsDeAhora = try {
            Retransmisor.ponerSubs(withContext(Dispatchers.IO) { recargarSubtitulosLambda(sub) }) to sub
        } catch (e: Exception) { recargarAvisoLambda(app); null }
        val convertir = porAudio || recodificar || !dolby || Retransmisor.hayConversor
        val url = try {
            withContext(Dispatchers.IO) {
                when {
                    forma == ReglasEnvio.Forma.DIRECTO && en.directa != null && !convertir -> en.directa
                    convertir -> EnTeleBasicaRecargar4(app, ctx, posMs, recodificar, porAudio || !dolby).run()
                    else -> Retransmisor.volverAServir(ctx)
                }
            }
        } catch (e: Exception) { null } ?: return "No se ha podido cambiar en la tele."
        val miCarga = ++carga
        quitarVigia()
        urlDeAhora = url
        val hls = url.endsWith(".m3u8")
        val directo = url == en.directa
        val info = MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(if (hls) "application/x-mpegurl" else Retransmisor.tipoDe(en.fichero))
            .setMetadata(MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply { putString(MediaMetadata.KEY_TITLE, en.titulo) })
            .setMediaTracks(subsDeAhora?.let { listOf(MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setContentId(it.first)
                .setContentType("text/vtt").setSubtype(MediaTrack.SUBTYPE_SUBTITLES).setLanguage(it.second.idioma).build()) })
            .build()
        val datos = MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true)
            .setCurrentTime(if (hls && Retransmisor.hayConversor) 0L else posMs)
            .setActiveTrackIds(if (subsDeAhora != null && !Retransmisor.conSubsDentro) longArrayOf(1) else null).build()
        cliente.load(datos).setResultCallback(EnTeleBasicaRecargar8(miCarga, app, directo, hls, cliente, session, en, posMs))
        return null
    }

    /** La carga sin convertir no fue: se prueba por el móvil y, si tampoco, convertido. */
    fun fallo(app: App, session: CastSession, forma: ReglasEnvio.Forma, titulo: String, fichero: String, posMs: Long, nombre: String, motivo: String) {
        apuntar("Chromecast: $nombre $motivo")
        val act = app.actividad ?: return
        app.nav.alcance.launch(Dispatchers.Main) {
            if (forma == ReglasEnvio.Forma.DIRECTO) {
                vinoDelDirecto = true
                envio?.let { ViaPorTele.guardar(app, ReglasEnvio.claveDirecto(it.clave), ReglasEnvio.directoNo(System.currentTimeMillis() / 1000)) }
                val url = porElMovil ?: return@launch
                cargar(app, session, url, titulo, fichero, posMs, nombre)
                return@launch
            }
            val url = try { withContext(Dispatchers.IO) { abrirConversor(app, act, posMs, false) } } catch (_: Exception) { null }
            if (url == null) { avisarConversionFallida(app); return@launch }
            urlDeAhora = url
            cargar(app, session, url, titulo, fichero, posMs, nombre)
        }
    }

    /** Convierte en este móvil desde [posMs] y devuelve la lista HLS. */
    suspend fun abrirConversor(app: App, ctx: Context, posMs: Long, ligero: Boolean, porAudio: Boolean = false): String =
        withContext(Dispatchers.IO) {
            val querido = LoElegido.audios.getOrNull(LoElegido.audioQuerido)
            desdeSeguido = posMs
            Retransmisor.conConversor(
                ctx, LoElegido.audioQuerido.coerceAtLeast(0), posMs * 1000, querido?.formato ?: "", querido?.idioma ?: "",
                ligero = ligero, talCual = !porAudio && querido != null && LoElegido.valeEnChromecast(querido),
                conSubs = subsDeAhora != null,
                aviso = { m -> app.nav.alcance.launch(Dispatchers.Main) { avisarMensaje(app, m) } },
                rendido = { app.nav.alcance.launch(Dispatchers.Main) { avisarConversionFallida(app) } },
            ) ?: throw IllegalStateException("No se ha podido convertir este vídeo en el móvil.")
        }

    /** Vigila la carga [miCarga]: a cada estado y cada segundo, durante 5 min como mucho. */
    fun vigilar(app: App, session: CastSession, cliente: RemoteMediaClient, forma: ReglasEnvio.Forma, miCarga: Int,
                titulo: String, fichero: String, posMs: Long, nombre: String) {
        quitarVigia()
        val acabado = Ref.BooleanRef()
        val reproduciendoDesde = Ref.LongRef()
        val t0 = System.currentTimeMillis()
        val directo = forma == ReglasEnvio.Forma.DIRECTO
        val cb = EnTeleBasicaVigilarCb1(cliente, acabado, miCarga, forma, app, t0, reproduciendoDesde, session, directo, titulo, fichero, posMs, nombre)
        cliente.registerCallback(cb)
        vigia = cb
        this.cliente = cliente
        app.nav.alcance.launch(Dispatchers.Main) {
            EnTeleBasicaVigilar1(miCarga, acabado, t0, cliente, directo, cb, forma, app, reproduciendoDesde, session, titulo, fichero, posMs, nombre).run()
        }
    }

    /** Lo que se mira a cada estado de la tele mientras se vigila una carga. */
    fun vigilarMirar(
        acabado: Ref.BooleanRef, miCarga: Int, forma: ReglasEnvio.Forma, app: App, t0: Long, reproduciendoDesde: Ref.LongRef,
        session: CastSession, directo: Boolean, titulo: String, fichero: String, posMs: Long, nombre: String, ms: MediaStatus?,
    ) {
        if (acabado.element || miCarga != carga || ms == null) return
        val ahora = System.currentTimeMillis()
        contarParon(ms.playerState, ms.streamPosition)
        if (ms.playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            if (reproduciendoDesde.element == 0L) {
                reproduciendoDesde.element = ahora
                apuntar("Chromecast: $nombre reproduce a los ${(ahora - t0) / 1000} s")
            }
            vistoReproducir = true
            intentos?.empezado = true
            // Directo de verdad: 20 s seguidos reproduciendo.
            if (directo && ahora - reproduciendoDesde.element > 20_000L) {
                envio?.let { ViaPorTele.guardar(app, ReglasEnvio.claveDirecto(it.clave), "si") }
                acabado.element = true
            }
            return
        }
        reproduciendoDesde.element = 0L
        if (ReglasEnvio.castSoltado(ms.playerState, ms.idleReason) && !vistoReproducir) {
            // Sin haber llegado a reproducir: otra forma.
            acabado.element = true
            quitarVigia()
            fallo(app, session, forma, titulo, fichero, posMs, nombre, "no lo reproduce (motivo ${ms.idleReason})")
        } else if (ReglasEnvio.castTerminado(ms.playerState, ms.idleReason)) {
            acabado.element = true
        }
    }

    fun quitarVigia() {
        val v = vigia ?: return
        vigia = null
        runCatching { cliente?.unregisterCallback(v) }
    }

    /** Apunta los estados de la tele mientras va convertido. */
    fun apuntarEstados(cliente: RemoteMediaClient) {
        cliente.registerCallback(EnTeleBasicaApuntarEstados(cliente, Ref.IntRef().apply { element = -1 }, System.currentTimeMillis()))
    }

    /** Enciende en la tele los subtítulos que lleva dentro lo convertido. */
    fun encenderSubs(app: App, cliente: RemoteMediaClient) {
        app.nav.alcance.launch(Dispatchers.Main) { encenderSubsBloque(cliente) }
    }

    fun soltarSubs() { subsDeAhora = null }

    /** Pregunta, si va con Dolby, si se oye en la tele. */
    fun preguntarSiSeOye(app: App) {
        val en = envio ?: return
        app.nav.alcance.launch(Dispatchers.Main) { preguntarSiSeOyeLambda(app, en.clave) }
    }

    /** Dónde va de verdad la tele (pidiéndole el estado antes), en ms del vídeo. */
    suspend fun posicionDeVerdad(cliente: RemoteMediaClient): Long {
        withContext(Dispatchers.Main) { posicionDeVerdadLambda(cliente) }
        return (if (enSeguido) desdeSeguido else 0L) + cliente.approximateStreamPosition
    }

    /** Un salto con el vídeo convertido seguido: se vuelve a cargar desde allí. */
    suspend fun saltarSeguido(app: App, ms: Long) = withContext(Dispatchers.Main) { EnTeleBasicaSaltarSeguido2(app, ms).run() }

    /** Cuenta los parones de la tele: si se atasca convertida, se salta; si se atasca mucho, pasa a más ligero. */
    fun contarParon(estado: Int, posicion: Long) {
        val ahora = SystemClock.elapsedRealtime()
        val nuevo = synchronized(clavado) {
            val antes = clavado.atascada(ahora)
            clavado.ver(estado, posicion, ahora)
            !antes && clavado.atascada(ahora)
        }
        if (!nuevo) return
        val en = envio ?: return
        apuntar("Chromecast: la tele lleva 20 s cargando en ${posicion / 1000} s")
        en.app.nav.alcance.launch(Dispatchers.Main) {
            if (enSeguido) contarParonSaltar(en.app, posicion + desdeSeguido)
            else if (Retransmisor.puedeVolver && !Retransmisor.recodificando) contarParonPasarLigero(en.app)
        }
    }

    fun ponerForma(f: ReglasEnvio.Forma) { forma = f }

    fun audiosParaElMando(): List<PistaTele> = PistasTele.audios { LoElegido.valeEnChromecast(it) || Conversor.puede(it.formato) }

    fun subsParaElMando(): List<PistaTele> = PistasTele.subs(true, true)

    suspend fun cambiarPista(app: App, p: PistaTele): String? = com.zaldetec.nativa.pantallas.cambiarPista(app, p)

    suspend fun pasarALigero(app: App, aviso: String = "Convirtiendo en este móvil a menos calidad…"): String? =
        pasarALigeroLambda(app, aviso)

    /** Para el envío: la sesión de Cast, la vigilancia, los subtítulos y el retransmisor. */
    fun parar(app: App) {
        quitarVigia()
        soltarSubs()
        envio = null
        preparando = null
        app.actividad?.let { act ->
            runCatching { CastContext.getSharedInstance(act).sessionManager.endCurrentSession(true) }
            dejarDeBuscar(act)
        }
        Retransmisor.cerrar()
    }

    // --- Subtítulos: de SRT o VTT a uno u otro ---

    private class Frase(val desde: Long, val hasta: Long, val texto: String)

    private val TIEMPO = Regex("""(?:(\d+):)?(\d{1,2}):(\d{2})[.,](\d{3})""")

    private fun frases(bs: ByteArray): List<Frase> {
        val texto = String(bs, Charsets.UTF_8).removePrefix("\uFEFF").replace("\r\n", "\n")
        return texto.split(Regex("\n\\s*\n")).mapNotNull { bloque ->
            val lineas = bloque.trim('\n').lines()
            val i = lineas.indexOfFirst { "-->" in it }
            if (i < 0) return@mapNotNull null
            val t = TIEMPO.findAll(lineas[i]).toList()
            if (t.size < 2) return@mapNotNull null
            fun ms(m: MatchResult) = ((m.groupValues[1].ifEmpty { "0" }.toLong() * 3600 + m.groupValues[2].toLong() * 60 +
                m.groupValues[3].toLong()) * 1000) + m.groupValues[4].toLong()
            Frase(ms(t[0]), ms(t[1]), lineas.drop(i + 1).joinToString("\n"))
        }
    }

    private fun hora(ms: Long, coma: Boolean): String =
        String.format(Locale.ROOT, "%02d:%02d:%02d%s%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, if (coma) "," else ".", ms % 1000)

    /** Unos subtítulos (SRT o VTT) en WebVTT, para el Chromecast. */
    fun aVtt(bs: ByteArray): ByteArray =
        ("WEBVTT\n\n" + frases(bs).joinToString("") { "${hora(it.desde, false)} --> ${hora(it.hasta, false)}\n${it.texto}\n\n" })
            .toByteArray(Charsets.UTF_8)

    /** Unos subtítulos (SRT o VTT) en SRT, para las teles DLNA. */
    fun aSrt(bs: ByteArray): ByteArray =
        frases(bs).mapIndexed { n, f -> "${n + 1}\n${hora(f.desde, true)} --> ${hora(f.hasta, true)}\n${f.texto}\n\n" }
            .joinToString("").toByteArray(Charsets.UTF_8)
}

/** Sin el retransmisor sirviendo (el directo lo soltó), se vuelve a abrir para poder convertir. */
internal fun pasarALigeroEnviar(actividad: Activity): Boolean {
    val en = EnTeleBasica.envio ?: return false
    return Retransmisor.activo || Retransmisor.abrir(actividad, en.fuente, Retransmisor.tipoDe(en.fichero), null) != null
}

/** Convierte en el móvil desde [muestra] ms, a menos calidad; la lista HLS o null. */
internal suspend fun pasarALigeroConvertir(app: App, actividad: Activity, muestra: Long): String? =
    try { EnTeleBasica.abrirConversor(app, actividad, muestra, true) } catch (_: Exception) { null }
