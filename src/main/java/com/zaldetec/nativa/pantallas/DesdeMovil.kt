/*
 * Runs a short-lived HTTP page on the TV's home-network address so a phone can paste something for
 * the TV to add, and shows the QR button that opens it. abrir picks a private IPv4 address, binds
 * a server socket, draws a random 8-character code and publishes an Abierto snapshot. A daemon
 * thread in escuchar accepts connections and gives each one its own thread, where atender parses
 * the request by hand and checks the code in the path. On POST it runs anadirLoPegado on the app's
 * coroutine scope, holding a Mutex so only one addition runs at a time. cerrar clears the shared
 * socket, code and state, which also ends the listening loop, and the AnadirDesdeMovil composable
 * opens, counts down and closes the page.
 */
package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Traducir
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import android.util.Base64
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.accesoDeCodigo
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Salvapantallas
import java.util.regex.Pattern
import kotlinx.coroutines.delay

/**
 * Añadir desde el móvil en vez del control remoto.
 *
 * La tele abre una mini-página en el puerto 8926 (o en uno libre) bajo un código de 8 letras
 * que va en la ruta (POST /CODIGO). Lo que se pega ahí pasa por anadirLoPegado. El código
 * caduca a los 10 min y se anula tras 10 intentos con un código equivocado.
 */
object DesdeMovil {

    private const val PUERTO = 8926
    private const val LETRAS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ" // sin 0, 1, I, L ni O
    private const val INTENTOS = 10                              // códigos malos antes del cierre
    /**
     * Upper bound for Content-Length; a larger or negative value gets a 413 before any buffer is
     * allocated.
     */
    private const val TOPE = 65_536                              // bytes como mucho en un POST
    /**
     * 600,000 ms; abrir adds it to the wall clock to get hasta.
     */
    private const val DURA = 10 * 60_000L                        // la página vive 10 min

    /**
     * Snapshot for the UI: the full address put in the QR, the code, and the wall-clock expiry in
     * milliseconds.
     */
    class Abierto(val url: String, val codigo: String, val hasta: Long)

    /**
     * Compose state that is non-null while a page is open; only abrir and cerrar change it, so the
     * screen recomposes on each opening and closing.
     */
    var abierto by mutableStateOf<Abierto?>(null)
        private set

    /** Último aviso para la pantalla: por qué se cerró o no se pudo abrir. */
    var dice by mutableStateOf("")

    /** Qué se está añadiendo desde el móvil, mientras se añade. */
    var recibiendo by mutableStateOf<String?>(null)

    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var codigo = ""
    @Volatile private var hasta = 0L
    /**
     * Wrong-code requests since the last abrir.
     */
    private val fallos = AtomicInteger()
    /**
     * Request threads in flight, capped at 4 by escuchar.
     */
    private val vivas = AtomicInteger()
    /**
     * Taken only with tryLock from plain threads, so a second POST is turned away instead of
     * waiting.
     */
    private val ocupado = Mutex() // de uno en uno

    /** Abre la página para ESTA apertura (código nuevo). */
    @Synchronized
    fun abrir(app: App): Boolean {
        // With a null message, an earlier opening is dropped silently, and dice is left alone if
        // nothing was open.
        cerrar(null) // cierra la apertura anterior
        val ip = ipDeCasa()
        if (ip == null) {
            dice = "Esta tele no está en una red de casa (wifi o cable): así no se puede añadir desde el móvil."
            return false
        }
        // Puerto fijo si se puede; si no, uno libre.
        val fijo = ServerSocket()
        // Tries the fixed port with reuseAddress and a backlog of 8; if binding fails, the unbound
        // socket is closed and port 0 lets the system choose a free one; if that fails too, ss is
        // null.
        val ss = try {
            fijo.apply { reuseAddress = true; bind(InetSocketAddress(PUERTO), 8) }
        } catch (e: Exception) {
            runCatching { fijo.close() }
            runCatching { ServerSocket(0, 8) }.getOrNull()
        }
        if (ss == null) {
            dice = "No se ha podido abrir la página para el móvil."
            return false
        }
        val alfabeto = LETRAS
        val rng = SecureRandom()
        // Each of the 8 characters is drawn independently and uniformly from LETRAS with
        // SecureRandom.
        val c = CharArray(8) { alfabeto[rng.nextInt(alfabeto.length)] }.concatToString()
        // Set before abierto is published and before the thread starts, so the loop and the first
        // request already see the new code and expiry.
        codigo = c; hasta = System.currentTimeMillis() + DURA; fallos.set(0)
        serverSocket = ss; dice = ""
        abierto = Abierto("http://${ip.hostAddress}:${ss.localPort}/$c", c, hasta)
        // A daemon thread does not keep the process alive, and it ends by itself once cerrar swaps
        // the socket out.
        Thread({ escuchar(app, ss) }, "desde el móvil").apply { isDaemon = true }.start()
        Log.i("PlayerStream", "Añadir desde el móvil: abierta la página (puerto ${ss.localPort}, ${DURA / 60_000} min)")
        return true
    }

    /** Cierra la escucha. Si lleva [codigoCerrar], solo cierra ESA apertura. */
    @Synchronized
    fun cerrar(motivo: String?, codigoCerrar: String? = null) {
        // Lets an expiry timer or a disposed screen belonging to an earlier opening close only its
        // own code; if a newer code is current, nothing changes.
        if (codigoCerrar != null && codigoCerrar != codigo) return // de otra apertura
        // With nothing open, only the message is recorded.
        val ss = serverSocket ?: run { if (motivo != null) dice = motivo; return }
        serverSocket = null; codigo = ""; abierto = null
        // The close makes a blocked accept throw, and because serverSocket is already null,
        // escuchar ends without logging a warning.
        runCatching { ss.close() } // despierta el accept
        if (motivo != null) dice = motivo
        Log.i("PlayerStream", "Añadir desde el móvil: cerrada" + (motivo?.let { " ($it)" } ?: ""))
    }

    /** Lectura con plazo total: el timeout del socket se ajusta a lo que queda del plazo. */
    class ConPlazo(
        private val socket: Socket, private val stream: InputStream, afterDeadline: Long,
    ) : InputStream() {
        /**
         * The deadline is fixed at construction on the uptime clock, so changes to the wall clock
         * do not move it.
         */
        private val fin = SystemClock.uptimeMillis() + afterDeadline
        private fun antes() {
            val falta = fin - SystemClock.uptimeMillis()
            if (falta <= 0) throw SocketTimeoutException("plazo")
            // Before each read the timeout becomes the smaller of 15 s and the time left, at least
            // 1 ms. For example, 4,200 ms left gives soTimeout 4200, and a read after the deadline
            // throws at once, so a client trickling bytes cannot keep a thread past the total
            // window.
            socket.soTimeout = minOf(15_000L, falta).toInt().coerceAtLeast(1)
        }
        /**
         * BufferedInputStream refills through the array read, so every refill passes through
         * antes.
         */
        override fun read(): Int { antes(); return stream.read() }
        override fun read(b: ByteArray, off: Int, len: Int): Int { antes(); return stream.read(b, off, len) }
    }

    private fun escuchar(app: App, ss: ServerSocket) {
        try {
            // A one-second accept timeout lets the loop recheck whether it is still current and
            // whether the code has expired, even when nobody connects.
            ss.soTimeout = 1_000
            while (serverSocket === ss) {
                if (System.currentTimeMillis() > hasta) { cerrar(CADUCADO, codigo); return }
                val socket = try { ss.accept() } catch (e: SocketTimeoutException) { continue }
                // The counter is raised before the check and lowered again on rejection, so it
                // counts exactly the running atenderConCuenta threads; a fifth concurrent
                // connection is closed unanswered.
                if (vivas.incrementAndGet() > 4) { // peticiones de más: se cierran, no se acumulan
                    vivas.decrementAndGet(); runCatching { socket.close() }; continue
                }
                Thread({ atenderConCuenta(app, socket) }, "desde el móvil: llega")
                    .apply { isDaemon = true }.start()
            }
        } catch (e: Exception) {
            // Exceptions after cerrar, such as from the closed socket, are expected and not
            // logged.
            if (serverSocket === ss) Log.w("PlayerStream", "Añadir desde el móvil: ${e.javaClass.simpleName}")
        }
    }

    private fun atenderConCuenta(app: App, socket: Socket) {
        // The decrement sits in finally so the count drops even when atender throws; the socket
        // itself is closed by use inside atender.
        try { atender(app, socket) } catch (e: Exception) {} finally { vivas.decrementAndGet() }
    }

    private fun atender(app: App, socket: Socket) {
        socket.use {
            // 15 s applies until ConPlazo's first read resets it; the whole request must arrive
            // within 30 s.
            socket.soTimeout = 15_000
            val inRaw = BufferedInputStream(ConPlazo(socket, socket.getInputStream(), 30_000))
            // A missing or over-long request line ends the connection with no reply.
            val linea1 = linea(inRaw) ?: return
            val partes = linea1.split(*charArrayOf())
            if (partes.size < 2) return
            val metodo = partes[0].uppercase()
            // The query string is dropped, so only the path is compared with the code.
            val ruta = partes[1].substringBefore('?')
            var contentLength = 0
            var contentType = ""
            var lineas = 0
            while (true) {
                val l = linea(inRaw) ?: return
                if (l.isEmpty()) break
                // More than 100 header lines ends the connection without a reply.
                if (++lineas > 100) return
                val nombre = l.substringBefore(':').trim().lowercase()
                val valor = l.substringAfter(':', "").trim()
                // An unparseable Content-Length becomes -1, which the POST branch answers with
                // 413.
                if (nombre == "content-length") contentLength = valor.toIntOrNull() ?: -1
                if (nombre == "content-type") contentType = valor.lowercase()
            }
            val out = socket.getOutputStream()
            // These browser side requests get a bare 404 and do not count as wrong-code attempts.
            if (ruta == "/favicon.ico" || ruta == "/robots.txt") { contestar(out, 404, ""); return }
            // Compared case-insensitively after trimming slashes, so "/abcd2345" matches code
            // "ABCD2345"; the page must also be open and unexpired, so an expired code fails even
            // before escuchar's next tick.
            val esLaPagina = ruta.trim('/').uppercase() == codigo &&
                serverSocket != null && codigo.isNotEmpty() && System.currentTimeMillis() < hasta
            if (!esLaPagina) {
                // Every non-matching path counts; the tenth since abrir closes the page with a
                // message, and later requests still get the 404 page.
                if (fallos.incrementAndGet() >= INTENTOS && serverSocket != null)
                    cerrar("Demasiados intentos con un código equivocado: se ha anulado. Vuelve a pulsar «Añadir desde el móvil».")
                contestar(out, 404, pagina(null, "Este código ha caducado o no es válido. En la tele, vuelve a pulsar «Añadir desde el móvil» (Ajustes → Contenido → Addons) y escanea el nuevo.", fallo = true, formulario = false))
                return
            }
            when (metodo) {
                "GET", "HEAD" -> contestar(out, 200, pagina(codigo, null, fallo = false))
                "POST" -> {
                    if (contentLength !in 0..TOPE) { contestar(out, 413, pagina(codigo, "Es demasiado largo para ser un addon.", fallo = true)); return }
                    val raw = ByteArray(contentLength)
                    var leidos = 0
                    // Reads until exactly contentLength bytes have arrived or the stream ends; a
                    // short body is decoded from what did arrive.
                    while (leidos < raw.size) {
                        val n = inRaw.read(raw, leidos, raw.size - leidos)
                        if (n < 0) break
                        leidos += n
                    }
                    var texto: String? = String(raw, 0, leidos, Charsets.UTF_8)
                    // Desde el formulario llega urlencoded.
                    if (contentType.contains("x-www-form-urlencoded"))
                        texto = texto!!.split(*charArrayOf()).firstOrNull { it.startsWith("") }?.let {
                            try { URLDecoder.decode(it.removePrefix(""), "UTF-8") } catch (e: Exception) { null }
                        }
                    val pegado = texto?.trim().orEmpty()
                    if (pegado.isEmpty()) { contestar(out, 200, pagina(codigo, "Pega algo antes de enviarlo.", fallo = true)); return }
                    // Uno a la vez: si ya se está añadiendo otro, no se encola nada.
                    if (!ocupado.tryLock()) {
                        contestar(out, 200, pagina(codigo, "La tele está añadiendo otro: espera un momento y vuelve a probar.", fallo = true))
                        return
                    }
                    // tryLock succeeded, so the finally below must release the lock whatever
                    // happens, and it clears the recibiendo text shown under the QR.
                    val (aviso, fallo) = try {
                        Log.i("PlayerStream", "Añadir desde el móvil: llega algo (${pegado.length} letras)")
                        recibiendo = queSeHaceAlAnadir(pegado)
                        launch2Main(app.nav.alcance) { app.avisar("Recibido del móvil: añadiendo…") }
                        // The addition runs in the app's navigation scope, not on this thread;
                        // cancellation is rethrown so it is not reported as a failure, and any
                        // other exception becomes an error pair carrying its message.
                        val trabajo = app.nav.alcance.async {
                            try {
                                anadirLoPegado(pegado).also { if (!it.second) cambiado = true }
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (e: Exception) {
                                Pair(e.message ?: "No se ha podido añadir.", true)
                            }
                        }
                        // Como mucho 2 min esperando a la tele.
                        runBlocking { withTimeoutOrNull(120_000) { trabajo.await() } }
                            ?: run {
                                // After 120 s the request thread stops waiting and cancels the
                                // job, and the phone is told to check the TV.
                                trabajo.cancel(null)
                                Pair("La tele no ha contestado a tiempo: mira en ella si se ha añadido.", true)
                            }
                    } finally {
                        recibiendo = null
                        ocupado.unlock()
                    }
                    // The result is shown on the TV and sent back to the phone, whose page again
                    // includes the form for another paste.
                    launch2Main(app.nav.alcance) { app.avisar(aviso, fallo) }
                    contestar(out, 200, pagina(codigo, aviso, fallo, formulario = true))
                }
                else -> contestar(out, 405, pagina(codigo, null, fallo = false))
            }
        }
    }

    /**
     * Runs f on the main dispatcher within the given scope; callers here never await the Deferred,
     * so request threads do not wait for the UI.
     */
    private fun launch2Main(scope: CoroutineScope, f: () -> Unit): Deferred<Unit> =
        scope.async(Dispatchers.Main) { f() }

    /** Lectura de cabecera hasta salto de línea; null si se acaba o se alarga. */
    private fun linea(inRaw: InputStream): String? {
        // Reads one byte at a time up to LF so that only header bytes are consumed and the body
        // stays in the buffered stream for the POST read; 8192 bytes without an LF gives null.
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = inRaw.read()
            if (b < 0) return null
            if (b == '\n'.code) break
            if (buf.size() >= 8192) return null
            buf.write(b)
        }
        return buf.toString("UTF-8").trimEnd('\r')
    }

    private fun contestar(out: OutputStream, code: Int, body: String) {
        // Content-Length counts UTF-8 bytes, not characters: "ñ" counts as 2.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val reason = when (code) { 200 -> ""; 404 -> "Not Found"; 405 -> "Method Not Allowed"
            413 -> "Payload Too Large"; else -> "Error" }
        // Every reply closes the connection. The headers forbid caching and sniffing, and the CSP
        // blocks scripts, allows only inline styles and lets forms post only to this same origin.
        val head = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\n" +
            "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; form-action 'self'\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes); out.flush()
    }

    private fun escapeHtml(s: String) = s.replace("&", "").replace("<", "").replace(">", "").replace("\"", "&quot;")

    /**
     * A null code gives a page without a form, used for wrong codes; the message and the fixed
     * texts pass through Traducir.t and then escapeHtml before going into the HTML.
     */
    private fun pagina(code: String?, mensaje: String?, fallo: Boolean, formulario: Boolean = true): String {
        val msg = mensaje?.let { "<p class=\"${if (fallo) "" else "bien"}\">${escapeHtml(Traducir.t(it))}" }.orEmpty()
        // El formulario envía a la ruta de este mismo código.
        val form = if (!formulario || code == null) "" else
            "<form method=\"post\" action=\"/$code\" accept-charset=\"utf-8\"><p>" +
            escapeHtml(Traducir.t("Pega aquí lo que quieras añadir en la tele: la dirección de un addon, el JSON o la línea de un acceso de Player Stream Server, su código o el JSON de un bot.")) +
            "</p><textarea name=\"t\" rows=\"7\" autocomplete=\"off\" autocapitalize=\"off\" spellcheck=\"false\"></textarea><button type=\"submit\">" +
            escapeHtml(Traducir.t("Enviar a la tele")) +
            "</button></form>"
        // A single self-contained document with inline CSS, in line with a CSP that allows no
        // external resource.
        return "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta name=\"robots\" content=\"noindex\">" +
            "<title>PlayerStream</title><style>" +
            "body{margin:0;background:#14111a;color:#f2eef5;font:16px/1.45 system-ui,-apple-system,Roboto,sans-serif}" +
            "main{max-width:560px;margin:0 auto;padding:20px 16px}" +
            "h1{font-size:22px;margin:0 0 12px}h1 b{color:#ff4f9a}" +
            "textarea{box-sizing:border-box;width:100%;padding:10px;border-radius:10px;border:1px solid #4a3f55;" +
            "background:#211c29;color:#f2eef5;font:14px/1.4 ui-monospace,monospace}" +
            "button{margin-top:12px;width:100%;padding:14px;border:0;border-radius:12px;background:#ff4f9a;" +
            "color:#fff;font-size:17px;font-weight:600}p{color:#cfc6d8}" +
            ".mal,.bien{padding:10px 12px;border-radius:10px;color:#fff}.mal{background:#7a2236}.bien{background:#1f6b45}" +
            "</style></head><body><main><h1><b>PlayerStream</b> · ${escapeHtml(Traducir.t("Añadir a PlayerStream"))}" +
            "$msg$form</main></body></html>"
    }

    /** Primera IPv4 privada de una interfaz activa que no sea la de bucle (la red de casa). */
    private fun ipDeCasa(): InetAddress? = runCatching {
        // Any exception during enumeration gives null, which makes abrir refuse to open; IPv6
        // addresses are ignored, so an IPv6-only network counts as no home network.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
    }.getOrNull()

    /** Aviso de que el código ha caducado. */
    const val CADUCADO = "El código ha caducado. Vuelve a pulsar «Añadir desde el móvil»."
}

/** Lo pegado desde el móvil: se mete por el sitio que toca según el tipo. */
suspend fun anadirLoPegado(texto: String) =
    if (esDeBot(texto)) {
        // bot (json con "addon": "Bot" o acceso que lo lleva): se añade como bot
        Bots.anadirJson(texto) to false
    } else Addons.anadir(texto)

/**
 * Three checks in order: a JSON object with "addon" set to "Bot"; an access line with the
 * "playerstream:" prefix whose decoded payload contains "Bot" in quotes; otherwise Bots.esJson
 * decides.
 */
fun esDeBot(texto: String): Boolean {
    if (texto.startsWith("{") &&
        Pattern.compile("\"addon\"\\s*:\\s*\"Bot\"").matcher(texto).find()) return true
    if (Servidor.esAcceso(texto) && texto.lowercase().startsWith("playerstream:")) {
        // The prefix is 13 characters long, so this drops exactly the prefix in whatever case it
        // was typed, since only a lowercased copy was checked.
        val payload = texto.substring(13)
        val esBot = try {
            // Pads with "=" to a multiple of 4 before URL-safe decoding: a 10-character payload
            // gets (4 - 2) % 4 = 2, and a 12-character one gets 0; decoding errors count as not a
            // bot.
            val bytes = Base64.decode(payload + "=".repeat((4 - payload.length % 4) % 4), Base64.URL_SAFE)
            bytes.toString(Charsets.UTF_8).contains("\"Bot\"")
        } catch (_: Exception) { false }
        if (esBot) return true
    }
    return Bots.esJson(texto)
}

/** Texto de lo que se va a hacer con lo pegado. */
fun queSeHaceAlAnadir(texto: String): String = when {
    // The bot check comes first, so a bot's access line gets the bot message rather than the
    // server one.
    esDeBot(texto) -> "Poniendo el bot..."
    Servidor.esAcceso(texto) || accesoDeCodigo(texto) != null -> "Conectando con el servidor..."
    else -> "Mirando el addon..."
}

/** "Añadir desde el móvil": botón que muestra un QR con la dirección a la que el móvil envía lo pegado. */
@Composable
fun AnadirDesdeMovil(app: App) {
    // Reads the object's Compose state directly, so this recomposes when abierto, recibiendo or
    // dice change from any thread.
    val estado = DesdeMovil
    val abierto = estado.abierto

    Linea {
        // Cancelling passes an empty message rather than null, which empties dice so no notice is
        // left showing.
        if (abierto == null) BotonTexto("Añadir desde el móvil", Icons.Filled.QrCode, onClick = { estado.abrir(app) })
        else BotonTexto("Cancelar", Icons.Filled.Close, color = Piel.TENUE, onClick = { estado.cerrar("") })
        BotonAnadirLoCopiado(app)
    }

    if (abierto != null) {
        // Keyed on abierto, so a new opening restarts the clock.
        var ahora by remember(abierto) { mutableLongStateOf(System.currentTimeMillis()) }

        // Ticks once a second after an initial one-second wait; on expiry it closes only this
        // opening's code, so a newer opening is unaffected.
        LaunchedEffect(abierto) {
            delay(1000)
            while (true) {
                ahora = System.currentTimeMillis()
                if (ahora >= abierto.hasta) {
                    // caducó: se cierra con un aviso
                    estado.cerrar("El código ha caducado. Vuelve a pulsar «Añadir desde el móvil».", abierto.codigo)
                    return@LaunchedEffect
                }
                // mientras se muestra el QR no salta el salvapantallas
                Salvapantallas.ultima = ahora
                delay(1000)
            }
        }
        // al irse, se cierra el de este código
        DisposableEffect(abierto) { onDispose { estado.cerrar(null, abierto.codigo) } }

        Qr(
            abierto.url,
            "Escanéalo con el móvil (en la misma wifi que la tele) o escribe esa dirección en su navegador. " +
                "Allí, pega la dirección del addon, el JSON o la línea del acceso, o su código, y pulsa «Enviar a la tele».",
        )
        // Minutes left, rounded up and never below 1: 61,000 ms gives 1 + 1 = 2, and 5,000 ms
        // gives 0 + 1 = 1.
        Nota("El código caduca en ${maxOf(1, ((abierto.hasta - ahora) / 60000).toInt() + 1)} min.")
        val recibiendo = estado.recibiendo
        if (recibiendo != null) Nota(recibiendo, 12f, Piel.AMARILLO)
    } else if (estado.dice.isNotEmpty()) {
        // The last notice is shown only while no page is open.
        Nota(estado.dice, 12f, Piel.AMARILLO)
    }

    Nota(
        "Si ya se añadió en otro dispositivo con la misma cuenta de PlayerStream, se sincroniza automáticamente."
    )
}
