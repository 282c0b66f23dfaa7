package com.zaldetec.nativa.pantallas

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import com.zaldetec.nativa.reproductor.LoElegido
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * El servidor de este móvil en la red de casa para la tele: le sirve el vídeo del motor tal cual
 * (con rangos), o convertido por el [Conversor] en continuo (DLNA) o en trozos HLS, y los
 * subtítulos. Mientras sirve, mantiene encendido el [ServicioEnTele].
 */
object Retransmisor {
    private val hilos = Executors.newCachedThreadPool { r -> Thread(r, "retransmisor").apply { isDaemon = true } }

    @Volatile private var srv: ServerSocket? = null
    @Volatile private var base = ""
    @Volatile private var token = ""
    @Volatile private var fuente: String? = null
    @Volatile private var tipo = "video/mp4"
    @Volatile private var ctxApp: Context? = null
    @Volatile private var ultima = 0L
    @Volatile private var srt: ByteArray? = null
    @Volatile private var vtt: ByteArray? = null
    @Volatile private var conversor: Conversor? = null
    @Volatile private var pedidoUs = 0L
    private var despierto: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    // Los trozos convertidos: número, segundos, µs de inicio y bytes. Se guardan los últimos.
    private class Trozo(val n: Long, val seg: Double, val us: Long, val datos: ByteArray)
    private val trozos = ArrayDeque<Trozo>()
    private var siguiente = 0L
    // Cuántas conversiones se han empezado: la respuesta en continuo sabe si sigue siendo la suya.
    private var tanda = 0L
    @Volatile private var convertidoAcabado = false

    /** El directo ya lo baja la tele: aquí solo queda lo que no es vídeo. */
    @Volatile var soloDirecto = false
    /** La duración entera del vídeo, si se sabe. */
    @Volatile var duracionMs: Long? = null
    @Volatile var recodificando = false
        private set
    @Volatile var conDolby = false
        private set
    @Volatile var paraApple = false
    @Volatile var dvApple = false
        private set
    @Volatile var conSubsDentro = false
        private set
    @Volatile var enContinuo = false
        private set
    /** Los cambios a la cabecera del archivo que marcan de fábrica las pistas elegidas. */
    @Volatile var parches: List<PistasArchivo.Parche> = emptyList()
    /** Cuántas veces ha pedido la tele el vídeo (tal cual o en continuo). */
    @Volatile var pedidosVideo = 0
        private set

    val activo: Boolean get() = srv != null
    val hayConversor: Boolean get() = conversor != null
    val conMotor: Boolean get() = fuente != null
    val puedeVolver: Boolean get() = activo && fuente != null

    /** La dirección del vídeo tal cual para la tele, si se sirve. */
    val direccionVideo: String? get() = if (activo && fuente != null) "$base/video" else null

    /** Cuántos segundos va la conversión por delante de lo que ya ha pedido la tele. */
    val porDelanteS: Long get() = conversor?.let { (it.hechoUs - pedidoUs) / 1_000_000 } ?: 0L

    /** La IPv4 de este aparato en la red de casa (wifi o cable), si la tiene. */
    fun ipDeCasa(): InetAddress? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
    }.getOrNull()

    /** El tipo del vídeo según el nombre del fichero (lo que se le dice a la tele). */
    fun tipoDe(fichero: String): String = when (fichero.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "mkv", "webm" -> "video/x-matroska"
        "ts", "m2ts" -> "video/mp2t"
        "avi" -> "video/x-msvideo"
        else -> "video/mp4"
    }

    /**
     * Empieza a servir [origen] (la dirección del motor) a la red de casa; devuelve la dirección
     * del vídeo para la tele, o null si este móvil no está en una red de casa.
     */
    @Synchronized
    fun abrir(ctx: Context, origen: String, tipoVideo: String, duracion: Long?): String? {
        cerrar()
        val ip = ipDeCasa() ?: return null
        val s = ServerSocket(0, 16, InetAddress.getByName("0.0.0.0"))
        token = UUID.randomUUID().toString().replace("-", "")
        base = "http://${ip.hostAddress}:${s.localPort}/$token"
        srv = s
        fuente = origen
        tipo = tipoVideo
        duracionMs = duracion
        soloDirecto = false
        dvApple = LoElegido.videoMime.contains("dolby")
        ultima = System.currentTimeMillis()
        ctxApp = ctx.applicationContext
        despertar(ctx)
        ServicioEnTele.empezar(ctx.applicationContext)
        Thread({
            try {
                while (!s.isClosed) {
                    val c = s.accept()
                    hilos.execute { atender(c) }
                }
            } catch (_: Exception) {
            }
        }, "retransmisor").apply { isDaemon = true }.start()
        // Sin pedidos en 3 min (y sin señal de vida de la tele), se cierra.
        Thread({
            while (srv === s) {
                Thread.sleep(15_000)
                if (srv === s && System.currentTimeMillis() - ultima > 180_000) {
                    apuntar("Retransmisor: la tele ya no pide: fuera")
                    cerrar()
                }
            }
        }, "retransmisor: vigía").apply { isDaemon = true }.start()
        apuntar("Retransmisor: sirviendo en el puerto ${s.localPort}")
        return direccionVideo
    }

    @Synchronized
    fun cerrar() {
        val s = srv
        srv = null
        runCatching { s?.close() }
        pararConversor()
        fuente = null
        srt = null; vtt = null
        parches = emptyList()
        soloDirecto = false
        duracionMs = null
        paraApple = false
        soltar()
        ctxApp?.let { ServicioEnTele.parar(it) }
        ctxApp = null
    }

    /** La tele sigue ahí (en pausa, por ejemplo): que no se cierre por falta de pedidos. */
    fun sigueViva() { ultima = System.currentTimeMillis() }

    /** La tele ya baja el vídeo ella sola: se suelta lo que mantenía el móvil sirviendo. */
    fun soltarParaDirecto() {
        soloDirecto = true
        pararConversor()
        soltar()
        ctxApp?.let { ServicioEnTele.parar(it) }
    }

    /** Deja la conversión y vuelve a servir el vídeo tal cual; devuelve su dirección. */
    fun volverAServir(ctx: Context): String? {
        pararConversor()
        if (!activo) return null
        despertar(ctx)
        ServicioEnTele.empezar(ctx.applicationContext)
        return direccionVideo
    }

    /** Sirve unos subtítulos WebVTT (para Chromecast) y devuelve su dirección. */
    fun ponerSubs(datos: ByteArray): String {
        vtt = datos
        return "$base/subs.vtt"
    }

    /** Sirve unos subtítulos SRT (para DLNA) y devuelve su dirección, o null si no se sirve nada. */
    fun ponerSrt(datos: ByteArray): String? {
        if (!activo) return null
        srt = datos
        return "$base/subs.srt"
    }

    fun quitarSrt() { srt = null }

    /**
     * Convierte el vídeo del motor en este móvil desde [posUs], con la pista de audio
     * [audioIndex], y devuelve la dirección de lo convertido: en continuo (DLNA) o una lista HLS.
     * Null si no hay nada que convertir o no sale el primer trozo.
     */
    fun conConversor(
        ctx: Context,
        audioIndex: Int,
        posUs: Long,
        audio: String,
        idioma: String,
        codificarVideo: Boolean = false,
        ligero: Boolean = false,
        talCual: Boolean = false,
        estereo: Boolean = false,
        conSubs: Boolean = false,
        paraTele: Boolean = false,
        continuo: Boolean = false,
        aviso: (String) -> Unit = {},
        rendido: (() -> Unit)? = null,
    ): String? {
        val origen = fuente ?: return null
        pararConversor()
        val recodificar = codificarVideo || ligero
        synchronized(trozos) { trozos.clear(); siguiente = 0; convertidoAcabado = false; tanda++ }
        pedidoUs = posUs
        recodificando = recodificar
        conDolby = talCual && (audio == "audio/ac3" || audio == "audio/eac3" || audio == "audio/eac3-joc")
        enContinuo = continuo
        conSubsDentro = conSubs && vtt != null && !continuo
        despertar(ctx)
        ServicioEnTele.empezar(ctx.applicationContext)
        apuntar("Retransmisor: convierto desde ${posUs / 1_000_000} s · audio $audio ($idioma)${if (recodificar) " · vídeo más ligero" else ""}${if (paraTele) " · para la tele" else ""}")
        var usAnterior = posUs
        val c = Conversor(origen, audioIndex, posUs, recodificar, talCual, estereo, paraApple) { datos ->
            synchronized(trozos) {
                val us = conversor?.hechoUs ?: usAnterior
                trozos.addLast(Trozo(siguiente++, maxOf(0.5, (us - usAnterior) / 1e6), usAnterior, datos))
                usAnterior = us
                while (trozos.size > 40) trozos.removeFirst()
                (trozos as Object).notifyAll()
            }
        }
        conversor = c
        c.empezar { ok ->
            synchronized(trozos) { convertidoAcabado = true; (trozos as Object).notifyAll() }
            if (!ok && conversor === c) {
                aviso("No se ha podido convertir este vídeo en el móvil.")
                rendido?.invoke()
            }
        }
        // Se espera al primer trozo (hasta 60 s) antes de dar la dirección.
        val fin = System.currentTimeMillis() + 60_000
        synchronized(trozos) {
            while (trozos.isEmpty() && !convertidoAcabado && conversor === c && System.currentTimeMillis() < fin)
                (trozos as Object).wait(500)
            if (trozos.isEmpty()) return null
        }
        return if (continuo) "$base/continuo.ts" else "$base/lista.m3u8"
    }

    private fun pararConversor() {
        conversor?.parar()
        conversor = null
        recodificando = false
        enContinuo = false
        conSubsDentro = false
        synchronized(trozos) { trozos.clear(); convertidoAcabado = true; (trozos as Object).notifyAll() }
    }

    private fun despertar(ctx: Context) {
        soltar()
        val po = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerStream:retransmisor")
        po.setReferenceCounted(false)
        po.acquire(6 * 3_600_000L)
        despierto = po
        val w = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PlayerStream:retransmisor")
        w.setReferenceCounted(false)
        w.acquire()
        wifi = w
    }

    private fun soltar() {
        try { if (despierto?.isHeld == true) despierto?.release() } catch (_: Exception) {}
        try { if (wifi?.isHeld == true) wifi?.release() } catch (_: Exception) {}
        despierto = null
        wifi = null
    }

    private fun atender(cliente: Socket) {
        cliente.use { c ->
            try {
                c.soTimeout = 20_000
                val ins = c.getInputStream()
                val cabeza = StringBuilder()
                while (!cabeza.endsWith("\r\n\r\n") && cabeza.length < 16_384) {
                    val n = ins.read()
                    if (n < 0) return
                    cabeza.append(n.toChar())
                }
                val lineas = cabeza.lines()
                val partes = lineas.first().split(' ')
                val metodo = partes.getOrElse(0) { "" }
                val ruta = partes.getOrElse(1) { "" }.substringBefore('?')
                val rango = lineas.firstOrNull { it.startsWith("Range:", true) }?.substringAfter(':')?.trim()
                val outs = c.getOutputStream()
                if (!ruta.startsWith("/$token/")) { responder(outs, "404 Not Found", "text/plain", ByteArray(0), false); return }
                ultima = System.currentTimeMillis()
                val conCuerpo = metodo != "HEAD"
                when (val s = ruta.removePrefix("/$token/")) {
                    "video" -> { pedidosVideo++; reenviar(outs, rango, conCuerpo) }
                    "continuo.ts" -> { pedidosVideo++; continuo(outs, conCuerpo) }
                    "lista.m3u8" -> responder(outs, "200 OK", ReglasPuente.tipoDe("m3u8"),
                        (if (conSubsDentro) maestra() else lista()).toByteArray(), conCuerpo)
                    "trozos.m3u8" -> responder(outs, "200 OK", ReglasPuente.tipoDe("m3u8"), lista().toByteArray(), conCuerpo)
                    "subs.m3u8" -> responder(outs, "200 OK", ReglasPuente.tipoDe("m3u8"), listaSubs().toByteArray(), conCuerpo)
                    "subs.vtt" -> vtt?.let { responder(outs, "200 OK", "text/vtt", it, conCuerpo) }
                        ?: responder(outs, "404 Not Found", "text/plain", ByteArray(0), false)
                    "subs.srt" -> srt?.let { responder(outs, "200 OK", "application/x-subrip", it, conCuerpo) }
                        ?: responder(outs, "404 Not Found", "text/plain", ByteArray(0), false)
                    "init.mp4" -> conversor?.init?.let { responder(outs, "200 OK", ReglasPuente.tipoDe("mp4"), it, conCuerpo) }
                        ?: responder(outs, "404 Not Found", "text/plain", ByteArray(0), false)
                    else -> {
                        val n = s.removePrefix("trozo_").substringBefore('.').toLongOrNull()
                        val t = n?.let { k -> synchronized(trozos) { trozos.firstOrNull { it.n == k } } }
                        if (t != null) {
                            pedidoUs = t.us
                            responder(outs, "200 OK", ReglasPuente.tipoDe(s.substringAfterLast('.')), t.datos, conCuerpo)
                        } else responder(outs, "404 Not Found", "text/plain", ByteArray(0), false)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    // El vídeo del motor tal cual, con el rango que pida la tele.
    private fun reenviar(outs: OutputStream, rango: String?, conCuerpo: Boolean) {
        val origen = fuente ?: return responder(outs, "404 Not Found", "text/plain", ByteArray(0), false)
        val con = URL(origen).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 10_000
            con.readTimeout = 60_000
            if (rango != null) con.setRequestProperty("Range", rango)
            con.requestMethod = if (conCuerpo) "GET" else "HEAD"
            val codigo = con.responseCode
            val cabeceras = StringBuilder("HTTP/1.1 $codigo ${if (codigo == 206) "Partial Content" else "OK"}\r\n")
            for (k in listOf("Content-Length", "Content-Range")) con.getHeaderField(k)?.let { cabeceras.append("$k: $it\r\n") }
            val sub = if (srt != null) "$base/subs.srt" else null
            outs.write(ReglasDlna.cabecerasVideo(cabeceras.toString(), tipo, sub).toByteArray())
            // Desde dónde empieza lo que se manda, para poner los parches en su sitio.
            var sitio = con.getHeaderField("Content-Range")?.substringAfter(' ')?.substringBefore('-')?.toLongOrNull() ?: 0L
            if (conCuerpo) con.inputStream.use { e ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = e.read(buf)
                    if (n < 0) break
                    PistasArchivo.aplicar(buf, n, sitio, parches)
                    outs.write(buf, 0, n)
                    sitio += n
                }
            }
            outs.flush()
        } finally {
            con.disconnect()
        }
    }

    // Lo convertido, trozo tras trozo, en una sola respuesta sin final (DLNA en continuo).
    private fun continuo(outs: OutputStream, conCuerpo: Boolean) {
        val sub = if (srt != null) "$base/subs.srt" else null
        outs.write(ReglasDlna.cabecerasContinuo(sub).toByteArray())
        if (!conCuerpo) return outs.flush()
        val mia = synchronized(trozos) { tanda }
        var n = synchronized(trozos) { trozos.firstOrNull()?.n } ?: 0L
        while (activo) {
            val t = synchronized(trozos) {
                var t = if (tanda == mia) trozos.firstOrNull { it.n >= n } else null
                while (t == null && !convertidoAcabado && tanda == mia) {
                    (trozos as Object).wait(1000)
                    t = if (tanda == mia) trozos.firstOrNull { it.n >= n } else null
                }
                t
            } ?: break
            pedidoUs = t.us
            outs.write(t.datos)
            n = t.n + 1
        }
        outs.flush()
    }

    private fun lista(): String = synchronized(trozos) {
        // En fMP4, la lista dice dónde está la cabecera de los trozos.
        val ext = if (conversor?.init != null) "m4s" else "ts"
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:${if (ext == "ts") 3 else 7}\n")
        if (ext == "m4s") sb.append("#EXT-X-MAP:URI=\"init.mp4\"\n")
        sb.append("#EXT-X-TARGETDURATION:${maxOf(6, trozos.maxOfOrNull { kotlin.math.ceil(it.seg).toInt() } ?: 6)}\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:${trozos.firstOrNull()?.n ?: 0L}\n")
        trozos.forEach { sb.append("#EXTINF:${"%.3f".format(Locale.ROOT, it.seg)},\ntrozo_${it.n}.$ext\n") }
        if (convertidoAcabado) sb.append("#EXT-X-ENDLIST\n")
        sb.toString()
    }

    // Con subtítulos dentro: la lista maestra con el vídeo y los subtítulos aparte.
    private fun maestra(): String =
        "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Subtítulos\",DEFAULT=YES,AUTOSELECT=YES,URI=\"subs.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=4000000,SUBTITLES=\"subs\"\ntrozos.m3u8\n"

    private fun listaSubs(): String {
        val dur = ((duracionMs ?: 36_000_000L) / 1000).coerceAtLeast(1)
        return "#EXTM3U\n#EXT-X-TARGETDURATION:$dur\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:$dur,\nsubs.vtt\n#EXT-X-ENDLIST\n"
    }

    private fun responder(outs: OutputStream, estado: String, tipo: String, cuerpo: ByteArray, conCuerpo: Boolean) {
        outs.write(("HTTP/1.1 $estado\r\nContent-Type: $tipo\r\nAccess-Control-Allow-Origin: *\r\n" +
            "Cache-Control: no-cache\r\nContent-Length: ${cuerpo.size}\r\nConnection: close\r\n\r\n").toByteArray())
        if (conCuerpo) outs.write(cuerpo)
        outs.flush()
    }
}
