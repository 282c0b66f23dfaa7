/*
 * Serves one internet channel to a device on the local network through a small HTTP server on a
 * random port bound to all interfaces. The phone fetches the channel itself, sending the headers
 * the site wants. abrir starts the server, an accept thread and a watchdog, then empezar reads the
 * first bytes of the channel. An HLS playlist is either proxied under p_ ids (pasar, reenviar) or,
 * when its live TS segments need fixing, followed by hlsASeguido into a Troceador. A raw MPEG-TS
 * stream is fed packet by packet to a Troceador by bajar. Every thread compares the server socket
 * it was given with srv by identity and stops once soltarTodo clears srv or replaces it.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import com.zaldetec.nativa.pruebasPermitidas
import com.zaldetec.nativa.tv.Bajar
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Puente local para poner en la tele canales de IPTV que salen por internet.
 *
 * El móvil pide el canal con las cabeceras que quiere el sitio y lo sirve por HTTP en todas las redes (0.0.0.0).
 * Una lista HLS se reenvía reescrita; un MPEG-TS seguido se trocea aquí en una lista HLS propia.
 *
 * Se apaga cuando la tele deja de pedir y entonces el móvil puede dormir.
 */
object PuenteCanal {
    /**
     * Has no core threads, a limit of 64 and a SynchronousQueue, so nothing waits in a queue. Each
     * request either gets its own thread or execute throws RejectedExecutionException, and the
     * accept loop answers that with 503. Idle threads end after 30 s. They are daemon threads.
     */
    private val hilos = ThreadPoolExecutor(
        0, 64, 30L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(),
        ThreadFactory { runnable -> Thread(runnable, "puente: uno").apply { isDaemon = true } },
    )

    /** Lo que puede estar una conexión en un `write` sin que la tele lea antes de darla por muerta. */
    private const val SIN_LEER_MS = 30_000L

    /** Desde cuándo está cada conexión en un `write`; [cortarLasClavadas] cierra las que pasan de [SIN_LEER_MS]. */
    private val escribiendo = ConcurrentHashMap<Socket, Long>()

    /**
     * Added to every response so a player page served from another origin can read the lists and
     * segments. It ends in CRLF so it sits among the other header lines.
     */
    private const val CORS =
        "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: *\r\n"

    /** Como la red de [Bajar], pero con 15 s de espera de lectura. */
    private val red: OkHttpClient by lazy {
        // newBuilder shares the connection pool and settings of Bajar.red; only the read timeout
        // changes.
        Bajar.red.newBuilder().readTimeout(15L, TimeUnit.SECONDS).build()
    }

    /**
     * url is what the TV should load: either $base/lista.m3u8 or a p_ proxy URL. fmp4 is true when
     * the HLS uses #EXT-X-MAP segments, as found by usaFmp4.
     */
    class Listo(val url: String, val fmp4: Boolean)

    /**
     * Non-null while a session runs. Background threads capture the value they started with and
     * keep working only while it is still this same object.
     */
    @Volatile private var srv: ServerSocket? = null

    private var base = ""

    /**
     * 32 hex characters, new for each session. atender answers 404 to any path not under /token/,
     * so URLs from an earlier session stop working.
     */
    private var token = ""

    /** Las cabeceras que el sitio de esta pegada pide. */
    private var cabeceras: Map<String, String> = emptyMap()

    /**
     * Passed unchanged to Troceador and to ReglasPuente.reescribir; -1 when the caller gives none.
     */
    private var audioN = -1

    /** La bajada que está en curso desde el IPTV. */
    @Volatile private var bajada: Response? = null

    /**
     * Kept so that soltarTodo can stop the "canal" ServicioEnTele that abrir started.
     */
    @Volatile private var ctxApp: Context? = null

    /**
     * Called by bajar or hlsASeguido when the channel does not come back and their session is
     * still the current one.
     */
    @Volatile var alCaer: (() -> Unit)? = null

    /**
     * Set only through nuevoTroceador, and only when the session is still current. atender reads
     * it once per request.
     */
    @Volatile private var troceador: Troceador? = null

    /** Cuántos pedidos se apuntan en modo de pruebas. */
    @Volatile private var pedidos = 0

    /**
     * This lock and the Wi-Fi lock below are not reference-counted, so one release frees each of
     * them however often it was acquired.
     */
    private var despierto: PowerManager.WakeLock? = null

    private var wifi: WifiManager.WifiLock? = null

    /**
     * Returns null when the send was cancelled, when there is no home address, when the channel
     * cannot be opened, or when another abrir or cerrar replaced this session in the meantime. It
     * blocks the caller while empezar runs, which can take tens of seconds.
     */
    fun abrir(context: Context, url: String, cabeceras: Map<String, String>, audioN: Int = -1, envio: Int = -1): Listo? {
        // Holds the lock while it sets up the session. An exception from creating the ServerSocket
        // leaves abrir after soltarTodo has already run.
        val srv = synchronized(this) {
            // A non-negative envio must still match the current one. cerrar or nuevoEnvio raise
            // the counter, so a send cancelled after the caller got its number never opens.
            if (envio >= 0 && envio != this.envio) {
                apuntar("Puente: ese envío ya se había cancelado: no se abre")
                return null
            }
            // Releases any earlier session first, so only one server exists at a time.
            soltarTodo()
            val ip = Retransmisor.ipDeCasa()
                ?: return null
            this.cabeceras = cabeceras
            this.audioN = audioN
            token = UUID.randomUUID().toString().replace("-", "")
            val s = ServerSocket(0, 16, InetAddress.getByName("0.0.0.0"))
            this.srv = s
            base = "http://${ip.hostAddress}:${s.localPort}/$token"
            if (pruebasPermitidas()) apuntar("Puente: (prueba) $base")
            // Resets the idle timer so the watchdog's 180 s count starts now and not from the
            // previous session.
            ultima = System.currentTimeMillis()
            despertar(context)
            ctxApp = context.applicationContext
            val app = context.applicationContext

            ServicioEnTele.empezar(app, "canal")
            s
        }
        // The accept loop runs until the socket is closed. accept then throws, the exception is
        // swallowed and the thread ends.
        Thread({
            try {
                while (!srv.isClosed) {
                    val cliente = srv.accept()
                    try {
                        hilos.execute { atender(cliente) }
                    } catch (_: RejectedExecutionException) {
                        // Used when all 64 pool threads are busy. Sends a best-effort 503 with
                        // Retry-After: 1 and closes the connection without reading the request.
                        try {
                            cliente.getOutputStream().write(
                                ("HTTP/1.1 503 Service Unavailable\r\nRetry-After: 1\r\nContent-Length: 0\r\n" +
                                    "Connection: close\r\n\r\n").toByteArray(),
                            )
                        } catch (_: Exception) {
                        }
                        try {
                            cliente.close()
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }, "puente").apply { isDaemon = true }.start()
        // Wakes every 15 s. It checks srv again after sleeping so that it does nothing for a
        // session that was replaced during the sleep. It closes connections stuck in a write, and
        // it ends the session after 180,000 ms with no request from the TV.
        Thread({
            while (this@PuenteCanal.srv == srv) {
                Thread.sleep(15_000)
                if (this@PuenteCanal.srv != srv) {
                    break
                }
                cortarLasClavadas()
                if (System.currentTimeMillis() - ultima > 180_000) {
                    cerrarSiEs(srv, "la tele ya no pide")
                }
            }
        }, "puente: vigía").apply { isDaemon = true }.start()
        // Runs on the caller's thread. pedirConPaciencia can take about 30 s and esperarListo up
        // to 35 s more. Any exception is logged by its class name and becomes null.
        val listo = try {
            empezar(srv, url)
        } catch (e: Exception) {
            apuntar("Puente: no se abre ${Bajar.sitio(url)} (${e.javaClass.simpleName})")
            null
        }
        // Checks again under the lock. If the session was replaced, a ready result is thrown away;
        // if it is still current but failed, soltarTodo frees the server, the locks and the
        // service.
        return synchronized(this@PuenteCanal) {
            if (this@PuenteCanal.srv != srv) {
                if (listo != null) {
                    apuntar("Puente: listo, pero ese envío ya no sigue: nada")
                }
                null
            } else {
                if (listo == null) soltarTodo()
                listo
            }
        }
    }

    /** Cancela el envío en curso y lo suelta todo. */
    @Synchronized
    fun cerrar() {
        // Raising the counter makes every number handed out earlier stale, so a pending abrir with
        // one of them refuses to open.
        envio++
        soltarTodo()
    }

    /** Si ese envío sigue siendo el de ahora. */
    @Synchronized
    fun esElEnvio(envio: Int) = envio == this.envio

    /**
     * The caller passes this number to abrir. A later cerrar or nuevoEnvio makes it stale.
     */
    @Synchronized
    fun nuevoEnvio(): Int = ++envio

    /** Cuándo pidió la tele por última vez. */
    @Volatile private var ultima = 0L

    private var envio = 0

    /**
     * Next id for porId. It only goes up; soltarTodo clears the maps but not this counter.
     */
    private var siguienteId = 0

    /**
     * Becomes false as soon as soltarTodo clears srv.
     */
    val activo: Boolean
        get() = srv != null

    /** Si el troceador ha sacado algo hace menos de [ms]; sin troceador, sí. */
    fun fresco(ms: Long): Boolean {
        // With no troceador, as with a plain HLS proxy, there is nothing that can go stale, so it
        // counts as fresh.
        val tr = troceador ?: return true
        return tr.msDesdeElUltimo() < ms
    }

    /**
     * Maps p_ id to upstream URL. When the 4001st entry goes in, the oldest by insertion order is
     * dropped, so a very old p_ id then gets 404. Both maps are only touched inside
     * synchronized(porId).
     */
    private val porId = object : LinkedHashMap<Int, String>() {

        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, String>?): Boolean =
            size > 4000
    }

    /**
     * Reverse map so the same upstream URL keeps one id. It is capped the same way but evicts on
     * its own, independent of porId.
     */
    private val porUrl = object : LinkedHashMap<String, Int>() {

        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean =
            size > 4000
    }

    /**
     * Serves one request per connection and always closes it, through use and Connection: close.
     * Every exception is swallowed, so a broken client only ends its own thread.
     */
    private fun atender(cliente: Socket) {
        cliente.use {
            try {
                try {
                    it.tcpNoDelay = true
                    // soTimeout limits how long the header read can block. Writes are watched
                    // separately through escribiendo.
                    it.sendBufferSize = 4 * 1024 * 1024
                    it.soTimeout = 15_000
                } catch (_: Exception) {}
                val ins = it.getInputStream()
                val cabeza = StringBuilder()
                // Reads one byte at a time up to the blank line that ends the header. The
                // 16,384-character cap stops a header that never ends.
                while (!cabeza.endsWith("\r\n\r\n") && cabeza.length < 16_384) {
                    val n = ins.read()
                    if (n < 0) {
                        it.close()
                        return
                    }
                    cabeza.append(n.toChar())
                }
                // "GET /tok/lista.m3u8?x=1 HTTP/1.1" gives metodo GET and ruta "/tok/lista.m3u8".
                // A missing part becomes "" and ends in 404.
                val partes = cabeza.lineSequence().first().split(' ')
                val metodo = partes.getOrElse(0) { "" }
                val ruta = partes.getOrElse(1) { "" }.substringBefore('?')
                // The CORS preflight is answered before the token check, because it carries no
                // token of its own.
                if (metodo == "OPTIONS") {
                    responder(it, "204 No Content", "text/plain", ByteArray(0), false)
                    it.close()
                    return
                }
                if (!ruta.startsWith("/$token/")) {
                    responder(it, "404 Not Found", "text/plain", ByteArray(0), false)
                    it.close()
                    return
                }
                // Only requests with the right token keep the session alive for the watchdog.
                ultima = System.currentTimeMillis()
                val s = ruta.removePrefix("/$token/")
                // pedidos++ is evaluated only in test mode, so at most the first 60 requests are
                // logged.
                if (pruebasPermitidas() && pedidos++ < 60) {
                    apuntar("Puente: (prueba) pide $s · ${troceador?.listos()} trozos · último ${troceador?.ultimo()}")
                }
                // HEAD gets the same status and Content-Length but no body.
                val conCuerpo = metodo != "HEAD"
                // Read once so that a concurrent soltarTodo, which clears the field, cannot change
                // this request halfway through.
                val tr = troceador
                when {
                    s == "lista.m3u8" && tr != null -> {
                        val texto = tr.lista()
                        responder(it, "200 OK", ReglasPuente.tipoDe("m3u8"), texto.toByteArray(Charsets.UTF_8), conCuerpo)
                    }

                    s.startsWith("trozo_") && s.endsWith(".ts") && tr != null -> {
                        // "trozo_123.ts" gives 123. A non-numeric name, or a number the troceador
                        // no longer returns, gets 404.
                        val n = s.removePrefix("trozo_").removeSuffix(".ts").toLongOrNull()
                        val trozo = n?.let { tr.trozo(it) }
                        if (trozo != null) {
                            responder(it, "200 OK", ReglasPuente.tipoDe("ts"), trozo, conCuerpo)
                        } else {
                            responder(it, "404 Not Found", "text/plain", ByteArray(0), false)
                        }
                    }

                    // p_ paths are proxied whether or not a troceador exists.
                    s.startsWith("p_") -> reenviar(it, s, conCuerpo)
                    else -> responder(it, "404 Not Found", "text/plain", ByteArray(0), false)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reads the first 376 bytes, two TS packets, to tell a playlist from a TS stream. The response
     * is closed on every path except the TS one. There it is stored in bajada and its stream is
     * handed to bajar.
     */
    private fun empezar(srv: ServerSocket, url: String): Listo? {
        val respuesta = pedirConPaciencia(srv, url) ?: return null
        // The final URL after redirects, used as the base for relative URIs.
        val vino = respuesta.request.url.toString()
        val cuerpo = respuesta.body
        if (cuerpo == null) {
            respuesta.close()
            return null
        }
        val ins = cuerpo.byteStream()
        val cab = ByteArray(376)
        val n = try { leerHasta(ins, cab, cab.size) } catch (e: Exception) {
            try { respuesta.close() } catch (_: Throwable) {}
            throw e
        }
        val ReglasPuente = ReglasPuente
        if (ReglasPuente.esLista(cab, n)) {
            val lista = try {
                // The rest of the body is read as text and added after the sniffed bytes, giving
                // the whole playlist.
                String(cab, 0, n, Charsets.UTF_8) + ins.bufferedReader().readText()
            } catch (e: Exception) {
                try { respuesta.close() } catch (_: Throwable) {}
                throw e
            }
            respuesta.close()
            // fMP4 lists go straight to the proxy. TS lists are first offered to porSeguido, which
            // takes them over only if their segments need fixing.
            val fmp4 = usaFmp4(lista, vino)
            if (!fmp4) {
                porSeguido(srv, lista, vino)?.let { return it }
            }
            apuntar("Puente: HLS de ${Bajar.sitio(vino)}${if (fmp4) " (fMP4)" else ""}")
            // The top playlist gets a p_ id, and the TV loads it through reenviar, which rewrites
            // each child list.
            return Listo(pasar(vino, true), fmp4)
        }
        if (!ReglasPuente.esTs(cab, n)) {
            apuntar("Puente: ni HLS ni MPEG-TS (${respuesta.header("Content-Type") ?: "?"})")
            respuesta.close()
            return null
        }
        // The troceador is created before bajada is stored. If the session was replaced meanwhile,
        // nuevoTroceador releases it, seSigue is false and the response is closed.
        val tr = nuevoTroceador(srv)
        val seSigue = synchronized(this@PuenteCanal) {
            if (srv === this@PuenteCanal.srv) {
                bajada = respuesta
                true
            } else {
                false
            }
        }
        if (!seSigue) {
            try {
                respuesta.close()
            } catch (_: Throwable) {
            }
            return null
        }
        // The bytes already sniffed are passed on, so the first packets are not lost.
        Thread({ bajar(srv, tr, url, ins, cab, n) }, "puente: canal").apply { isDaemon = true }.start()
        return esperarListo(srv, tr, "MPEG-TS de ${Bajar.sitio(vino)}")
    }

    /**
     * The partial wake lock keeps the CPU running with the screen off, for at most 6 × 3,600,000 =
     * 21,600,000 ms. The high-performance Wi-Fi lock keeps the radio awake. soltar runs first so
     * locks from an earlier call are released and not leaked.
     */
    private fun despertar(context: Context) {
        soltar()
        val po = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerStream:puente")
        po.setReferenceCounted(false)
        po.acquire(6 * 3_600_000L)
        despierto = po
        val w = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PlayerStream:puente")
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

    /** Cierra las conexiones que llevan más de [SIN_LEER_MS] en un `write`: la tele ha dejado de leer. */
    private fun cortarLasClavadas() {
        // Iteration over a ConcurrentHashMap allows removing entries during the loop. Closing the
        // socket makes the blocked write throw in its own thread; escribir then removes its entry
        // and that request ends.
        val ahora = System.currentTimeMillis()
        for ((conexion, desde) in escribiendo) {
            val quieto = ahora - desde
            if (quieto > SIN_LEER_MS) {
                escribiendo.remove(conexion)
                apuntar("Puente: la tele ha dejado de leer una conexión (${quieto / 1000} s): se cierra")
                try {
                    conexion.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Polls every 100 ms for up to 35 s until 5 trozos are ready, the image is flagged as
     * unusable, or the session is replaced. After a timeout with 1 to 4 trozos it still returns
     * the list URL.
     */
    private fun esperarListo(srv: ServerSocket, tr: Troceador, etiqueta: String): Listo? {
        val fin = System.currentTimeMillis() + 35_000
        while (tr.listos() < 5 && !tr.imagenNoVale && this@PuenteCanal.srv === srv && System.currentTimeMillis() < fin) {
            Thread.sleep(100)
        }
        // imagenNoVale gives no URL even if trozos are ready.
        if (tr.imagenNoVale) {
            apuntar("Puente: ${tr.descripcion}: esa imagen no la enseña un Chromecast")
            return null
        }
        apuntar("Puente: $etiqueta · ${tr.descripcion} · ${tr.listos()} trozos listos")
        if (tr.listos() > 0) {
            return Listo("$base/lista.m3u8", fmp4 = false)
        }
        return null
    }

    /**
     * Reads the TS stream into a buffer of 512 packets (96,256 bytes) and keeps reconnecting until
     * the session changes or ReglasPuente.sigueProbando gives up. Precondition: n0 ≤ 376, far
     * below the buffer size.
     */
    private fun bajar(srv: ServerSocket, tr: Troceador, url: String, ins0: InputStream?, cab: ByteArray, n0: Int) {
        val pila = ByteArray(188 * 512)
        System.arraycopy(cab, 0, pila, 0, n0)
        var enPila = n0
        var ins = ins0
        var rotos = 0
        var cola = 0L
        loop@ while (this@PuenteCanal.srv === srv) {
            try {
                // ins is null after any failure. The stream is reopened with a single pedir; the
                // retrying happens in this loop. It is stored in bajada only if the session is
                // still current; otherwise the response is closed and the thread ends.
                if (ins == null) {
                    val respuesta = pedir(url)
                    if (!respuesta.isSuccessful) {
                        val code = respuesta.code
                        respuesta.close()
                        throw IOException("HTTP $code")
                    }
                    ins = synchronized(this@PuenteCanal) {
                        if (this@PuenteCanal.srv === srv) {
                            bajada = respuesta
                            respuesta.body!!.byteStream()
                        } else {
                            try {
                                respuesta.close()
                            } catch (_: Throwable) {
                            }
                            return
                        }
                    }
                }
                // Fills the free space after the bytes left over from the last read.
                val k = ins.read(pila, enPila, pila.size - enPila)
                if (k < 0) {
                    throw EOFException()
                }
                // Any successful read ends the outage, so the failure count and the outage start
                // are reset.
                rotos = 0
                cola = 0L
                var i = 0
                val fin = enPila + k
                // Looks for the 0x47 sync byte, skipping one byte at a time when misaligned. With
                // enPila 100 and k 500, fin is 600. Aligned packets start at 0, 188 and 376, i
                // ends at 564, and 36 bytes move to the front.
                while (i + 188 <= fin) {
                    // Cada paquete MPEG-TS empieza por 0x47
                    if (pila[i] != 0x47.toByte()) {
                        i++
                        continue
                    }
                    tr.paquete(pila, i)
                    i += 188
                }
                // A tail shorter than 188 bytes waits for the next read, so packets split across
                // reads stay whole.
                enPila = fin - i
                System.arraycopy(pila, i, pila, 0, enPila)
            } catch (e: Exception) {
                // Partial bytes are dropped because they cannot be joined to data from a new
                // connection.
                ins = null
                enPila = 0
                if (this@PuenteCanal.srv !== srv) {
                    break
                }
                try {
                    // Closes the failed response so its connection is released before retrying.
                    // corte then tells the troceador about the break.
                    bajada?.close()
                } catch (_: Exception) {}
                tr.corte()
                // cola records when the outage began; sigueProbando gets the elapsed ms and
                // decides whether to try again.
                if (cola == 0L) {
                    cola = System.currentTimeMillis()
                }
                if (!ReglasPuente.sigueProbando(System.currentTimeMillis() - cola)) {
                    apuntar("Puente: el canal no vuelve (${e.javaClass.simpleName})")
                    if (this@PuenteCanal.srv === srv) {
                        alCaer?.invoke()
                    }
                    break
                }
                // Logs the first 3 failures and then every 10th.
                rotos++
                if (rotos <= 3 || rotos % 10 == 0) {
                    apuntar("Puente: se corta el canal (${e.javaClass.simpleName}); otra vez")
                }
                val alto = ReglasPuente.esperaCorte(rotos)
                Thread.sleep(alto)
            }
        }
    }

    /**
     * Returns the body only for a 2xx response, otherwise null. use closes the response in every
     * case. Network exceptions pass on to the caller.
     */
    private fun bytesDe(url: String): ByteArray? =
        pedir(url).use { if (it.isSuccessful) it.body?.bytes() else null }

    /** Sigue una lista HLS en directo y pasa sus trozos nuevos por el troceador. */
    private fun hlsASeguido(srv: ServerSocket, tr: Troceador, lista: String) {
        // Media sequence number of the last segment fed to the troceador; -1 before the first.
        var ultimo = -1L
        var rotos = 0
        var cola = 0L
        // Stops when the session is replaced or when porSeguido or soltarTodo remove this
        // troceador.
        while (this.srv === srv && troceador === tr) {
            var espera: Long
            try {
                val bs = bytesDe(lista) ?: throw IOException("lista")
                val hls = ReglasPuente.leerLista(String(bs, Charsets.UTF_8))
                // Polls every half target duration, at least 1 s. objetivo 6 gives 3000 ms;
                // objetivo 1 gives 1000 ms.
                espera = maxOf(1000L, hls.objetivo * 500L)
                // The first poll takes the last 10 segments; later polls take only segments
                // numbered above ultimo.
                val nuevos = if (ultimo >= 0L) {
                    hls.segs.filter { it.n > ultimo }
                } else {
                    hls.segs.takeLast(10)
                }
                // A gap means segments were missed. With ultimo 100 and first new 103, corte is
                // called before feeding.
                if (ultimo >= 0L && nuevos.isNotEmpty() && nuevos[0].n > 1L + ultimo) {
                    tr.corte()
                }
                for (seg in nuevos) {
                    if (this.srv !== srv || troceador !== tr) {
                        return
                    }
                    // Resolved against the list URL. A failed fetch throws before ultimo advances,
                    // so that segment is tried again on the next poll.
                    val trozo = bytesDe(URL(URL(lista), seg.uri).toString()) ?: throw IOException("trozo")
                    if (seg.salto && ultimo >= 0L) {
                        tr.corte()
                    }
                    var i = 0
                    // The same sync scan as in bajar, but over one whole segment. A trailing
                    // partial packet is dropped.
                    while (i + 188 <= trozo.size) {
                        if (trozo[i] == 0x47.toByte()) {
                            tr.paquete(trozo, i)
                            i += 188
                        } else {
                            i++
                        }
                    }
                    ultimo = seg.n
                }
                // Reset only after a whole poll succeeds.
                cola = 0L
                rotos = 0
            } catch (e: Exception) {
                if (this.srv !== srv || troceador !== tr) {
                    return
                }
                if (cola == 0L) {
                    cola = System.currentTimeMillis()
                }
                if (!ReglasPuente.sigueProbando(System.currentTimeMillis() - cola)) {
                    apuntar("Puente: el canal no vuelve (${e.javaClass.simpleName})")
                    if (this.srv === srv) {
                        alCaer?.invoke()
                    }
                    return
                }
                rotos++
                if (rotos <= 3 || rotos % 10 == 0) {
                    apuntar("Puente: se corta el canal (${e.javaClass.simpleName}); otra vez")
                }
                // On failure the normal poll wait is replaced by the backoff for this failure
                // count.
                espera = ReglasPuente.esperaCorte(rotos)
            }
            Thread.sleep(espera)
        }
    }

    /** Lee hasta [hasta] bytes o hasta que se acabe el flujo; da cuántos ha leído. */
    private fun leerHasta(ins: InputStream, buf: ByteArray, hasta: Int): Int {
        // Returns less than hasta only when the stream ends, and 0 for an empty body.
        var n = 0
        while (n < hasta) {
            val k = ins.read(buf, n, hasta - n)
            if (k < 0) {
                break
            }
            n += k
        }
        return n
    }

    private fun nuevoTroceador(srv: ServerSocket): Troceador {
        // The callback maps the codec: "ac3" gives "audio/ac3", "eac3" gives "audio/eac3", and
        // anything else gives "audio/mpeg-L2". It returns an AudioVivo when Conversor.puede
        // accepts that type, otherwise it logs and returns null.
        val tr = Troceador(
            14, 7, audioN,
            { codec ->
                val desde = when (codec) {
                    "ac3" -> "audio/ac3"
                    "eac3" -> "audio/eac3"
                    else -> "audio/mpeg-L2"
                }
                if (Conversor.puede(desde)) {
                    AudioVivo()
                } else {
                    apuntar("Puente: este móvil no puede convertir $codec")
                    null
                }
            },
            true,
            minSeg = 4.0,
            iniciales = 5,
            maxSeg = 12.0,
        )
        // Installed only if the session is still current; otherwise it is released at once. It is
        // returned either way, and the caller's loops see the changed srv and stop.
        synchronized(this) {
            if (this.srv === srv) {
                troceador = tr
            } else {
                tr.soltar()
            }
        }
        return tr
    }

    /**
     * The same URL always gets the same id while it stays in porUrl. The first URL gets id 0, for
     * example $base/p_0.m3u8, with the extension chosen by ReglasPuente.extension. reenviar passes
     * this method to reescribir, so each URI in a child list gets a p_ id too.
     */
    private fun pasar(url: String, fmp4: Boolean): String = synchronized(porId) {
        val id = porUrl.getOrPut(url) {
            val n = siguienteId++
            porId[n] = url
            n
        }
        "$base/p_$id.${ReglasPuente.extension(url, fmp4)}"
    }

    private fun pedir(url: String): Response {
        val builder = Request.Builder().url(url)
        // User-Agent comes only from the exact key "User-Agent", else a default. Keys matching it
        // in any case are skipped in the loop so they cannot replace it.
        builder.header("User-Agent", cabeceras["User-Agent"] ?: "PlayerStream")
        for ((clave, valor) in cabeceras) {
            if (!clave.equals("User-Agent", ignoreCase = true)) {
                builder.header(clave, valor)
            }
        }
        // A synchronous call that throws IOException on network failure; the caller must close the
        // response.
        return red.newCall(builder.build()).execute()
    }

    /** Pide el canal y vuelve a probar durante 30 s si el sitio no contesta o da un error que se pasa. */
    private fun pedirConPaciencia(srv: ServerSocket, url: String): Response? {
        // Gives 30 s of retries. aTiempo is taken before each request, so a try that starts at 29
        // s may still retry afterwards. An IOException after the window is rethrown to abrir. The
        // result is null if the session is replaced.
        val hasta = System.currentTimeMillis() + 30_000
        var intento = 0
        while (this.srv === srv) {
            intento++
            val aTiempo = System.currentTimeMillis() < hasta
            try {
                val respuesta = pedir(url)
                if (respuesta.isSuccessful) {
                    if (intento > 1) {
                        apuntar("Puente: ${Bajar.sitio(url)} abre al intento $intento")
                    }
                    return respuesta
                }
                val code = respuesta.code
                respuesta.close()
                // Codes that vuelveAProbar rejects, or any failure after the window, end at once.
                if (!aTiempo || !ReglasPuente.vuelveAProbar(code)) {
                    apuntar("Puente: ${Bajar.sitio(url)} contesta HTTP $code")
                    return null
                }
                apuntar("Puente: ${Bajar.sitio(url)} contesta HTTP $code (intento $intento)")
            } catch (e: IOException) {
                if (!aTiempo) {
                    throw e
                }
                apuntar("Puente: ${Bajar.sitio(url)} no contesta (intento $intento)")
            }
            // 2.5 s between tries, about a dozen tries within the window.
            Thread.sleep(2500)
        }
        return null
    }

    /** Un HLS en directo sin cifrar cuyos trozos hay que arreglar se sigue aquí y se trocea de nuevo. */
    private fun porSeguido(srv: ServerSocket, lista: String, vino: String): Listo? {
        // Takes over only a live list that is not encrypted, has no separate audio and has TS
        // segments that hayQueArreglar flags. Every other case returns null and the list is
        // proxied as it is. Only IOException is caught here; other exceptions reach abrir.
        try {
            if (!ReglasPuente.cifrada(lista) && !ReglasPuente.audioAparte(lista)) {
                val variante = ReglasPuente.variante(lista)
                // A master list is followed to the variant that ReglasPuente.variante picks,
                // resolved against vino. Without one, the list itself is the media list.
                val urlLista = variante?.let { URL(URL(vino), it).toString() } ?: vino
                var texto = lista
                if (urlLista != vino) {
                    val bs = bytesDe(urlLista) ?: return null
                    texto = String(bs, Charsets.UTF_8)
                }
                if (!ReglasPuente.cifrada(texto)) {
                    val hls = ReglasPuente.leerLista(texto)
                    if (!hls.fin) {
                        val uri = hls.segs.lastOrNull()?.uri
                        if (uri != null) {
                            val trozo = bytesDe(URL(URL(urlLista), uri).toString())
                            if (trozo != null && ReglasPuente.esTs(trozo)) {
                                // A throwaway Troceador looks at the newest segment only, to
                                // decide whether fixing is needed.
                                val prueba = Troceador()
                                var i = 0
                                while (i + 188 <= trozo.size) {
                                    prueba.paquete(trozo, i)
                                    i += 188
                                }
                                if (!prueba.hayQueArreglar(trozo)) {
                                    return null
                                }
                                val tr = nuevoTroceador(srv)
                                Thread({ hlsASeguido(srv, tr, urlLista) }, "puente: canal hls")
                                    .apply { isDaemon = true }.start()
                                val listo = esperarListo(srv, tr, "HLS con arreglos de ${Bajar.sitio(vino)}")
                                // On failure the troceador is removed if it is still current, and
                                // that also stops the hlsASeguido loop.
                                if (listo == null) {
                                    synchronized(this) {
                                        if (troceador === tr) {
                                            troceador = null
                                            tr.soltar()
                                        }
                                    }
                                }
                                return listo
                            }
                        }
                    }
                }
            }
        } catch (_: IOException) {
        }
        return null
    }

    /**
     * True when the list itself has #EXT-X-MAP. For a master list it fetches the first URI line,
     * the first variant, and checks it. A list without variants or any error gives false.
     */
    private fun usaFmp4(pedida: String, final: String): Boolean {
        if ("#EXT-X-MAP" in pedida) return true
        if ("#EXT-X-STREAM-INF" !in pedida) return false
        val variante = pedida.lineSequence().map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return false
        return try {
            pedir(URL(URL(final), variante).toString()).use { (it.body?.string() ?: "") }
                .contains("#EXT-X-MAP")
        } catch (_: Exception) {
            false
        }
    }

    private fun reenviar(cliente: Socket, ruta: String, conCuerpo: Boolean) {
        // "p_12.m3u8" gives id 12 and ext "m3u8". Without a dot, ext defaults to "ts". An unknown
        // or evicted id gets 404, and upstream failures get 502.
        val id = ruta.removePrefix("p_").substringBefore('.').toIntOrNull()
        val ext = ruta.substringAfterLast('.', "ts")
        val ajeno = synchronized(porId) { id?.let { porId[it] } }
        if (ajeno == null) {
            responder(cliente, "404 Not Found", "text/plain", ByteArray(0), false)
            return
        }
        val respuesta = try {
            pedir(ajeno)
        } catch (_: Exception) {
            responder(cliente, "502 Bad Gateway", "text/plain", ByteArray(0), false)
            return
        }
        respuesta.use {
            if (!it.isSuccessful) {
                responder(cliente, "502 Bad Gateway", "text/plain", ByteArray(0), false)
                return
            }
            // With no body nothing is written; atender still closes the connection.
            val cuerpo = it.body ?: return
            if (ext == "m3u8") {
                // Child lists are rewritten against their final URL after redirects, so their URIs
                // also go through p_ ids.
                val hija = ReglasPuente.reescribir(cuerpo.string(), it.request.url.toString(), audioN, ::pasar)
                responder(cliente, "200 OK", ReglasPuente.tipoDe(ext), hija.toByteArray(Charsets.UTF_8), conCuerpo)
            } else {
                // Other content is streamed in 64 KiB reads. Content-Length is sent only when
                // upstream gives it, otherwise the end is marked by closing. Each chunk refreshes
                // ultima, so a long download keeps the session alive.
                val outs = cliente.getOutputStream()
                val size = cuerpo.contentLength()
                outs.write(
                    ("HTTP/1.1 200 OK\r\nContent-Type: ${ReglasPuente.tipoDe(ext)}\r\n$CORS" +
                        (if (size >= 0) "Content-Length: $size\r\n" else "") +
                        "Connection: close\r\n\r\n").toByteArray(),
                )
                if (!conCuerpo) return
                val ins = cuerpo.byteStream()
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    escribir(cliente, outs, buf, 0, n)
                    ultima = System.currentTimeMillis()
                }
                outs.flush()
            }
        }
    }

    /** Escribe en trozos de 64 KiB apuntando en [escribiendo] desde cuándo se está escribiendo. */
    private fun escribir(cliente: Socket, outs: OutputStream, datos: ByteArray, desde: Int = 0, cuantos: Int = datos.size) {
        val fin = desde + cuantos
        var i = desde
        while (i < fin) {
            try {
                val k = minOf(65536, fin - i)
                // Stamped before each chunk, so a write blocked for more than SIN_LEER_MS is found
                // by the watchdog. The entry is removed on success and on error.
                escribiendo[cliente] = System.currentTimeMillis()
                outs.write(datos, i, k)
                i += k
            } catch (e: Throwable) {
                escribiendo.remove(cliente)
                throw e
            }
        }
        escribiendo.remove(cliente)
    }

    private fun responder(cliente: Socket, estado: String, tipo: String, cuerpo: ByteArray, conCuerpo: Boolean) {
        // The body is known in full, so Content-Length is exact. no-cache makes the TV fetch the
        // list again each time.
        val outs = cliente.getOutputStream()
        outs.write(
            ("HTTP/1.1 $estado\r\nContent-Type: $tipo\r\n$CORS" +
                "Cache-Control: no-cache\r\nContent-Length: ${cuerpo.size}\r\nConnection: close\r\n\r\n").toByteArray(),
        )
        if (conCuerpo) escribir(cliente, outs, cuerpo)
        outs.flush()
    }

    /**
     * Called with the object lock held, from abrir, cerrar and cerrarSiEs. srv is cleared first so
     * every background thread's identity check fails. Closing the socket ends the accept loop, and
     * closing bajada unblocks the read in bajar.
     */
    private fun soltarTodo() {
        val srv = srv
        this.srv = null
        try {
            srv?.close()
        } catch (_: Exception) {
        }
        try {
            bajada?.close()
        } catch (_: Exception) {
        }
        bajada = null
        troceador?.soltar()
        troceador = null
        synchronized(porId) {
            porId.clear()
            porUrl.clear()
        }
        soltar()
        // Stops the service started in abrir, if a session had stored its context.
        ctxApp?.let { ServicioEnTele.parar(it, "canal") }
        ctxApp = null
    }

    @Synchronized
    private fun cerrarSiEs(srv: ServerSocket, motivo: String) {
        // The identity check under the lock means an old watchdog can never end a newer session.
        if (this@PuenteCanal.srv === srv) {
            apuntar("Puente: $motivo: fuera")
            soltarTodo()
        }
    }
}
