package com.zaldetec.nativa.ui

import android.os.Handler
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.reproductor.FfmpegVideo
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Intermediario local para el visor de tráileres.
 *
 * La WebView manda su tráfico por un proxy en 127.0.0.1 que solo abre túneles CONNECT al puerto
 * 443 de dominios de YouTube y Google. Los de YouTube se resuelven por DoH y solo se conecta a
 * IPs públicas de Internet.
 */
object TrailerRed {

    /** Último servidor DoH que respondió; se prueba antes que los demás. */
    @Volatile private var bueno: String? = null

    /**
     * Maps each host to its DoH answer and the wall-clock millisecond after which that answer is
     * no longer used.
     */
    private val cache = ConcurrentHashMap<String, Pair<List<InetAddress>, Long>>()

    /** Dominios de YouTube y hermanos; se resuelven por DoH. */
    private val DE_YOUTUBE = listOf(
        "youtube.com", "youtube-nocookie.com", "ytimg.com", "googlevideo.com",
        "ggpht.com", "youtubei.googleapis.com", "yt3.ggpht.com",
        "jnn-pa.googleapis.com", "googleapis.com", "gstatic.com",
    )

    /** Dominios con los que [mirar] comprueba si la red bloquea YouTube. */
    private val PARA_MIRAR = listOf(
        "www.youtube.com", "www.youtube-nocookie.com", "i.ytimg.com",
        "redirector.googlevideo.com",
    )

    /** ¿Es una IP pública de Internet? Las locales, privadas y reservadas no. */
    fun deInternet(ip: InetAddress): Boolean {
        // Wildcard, loopback, link-local, private and multicast answers are refused, so a resolver
        // reply cannot point the tunnel at the device or the local network.
        if (ip.isAnyLocalAddress || ip.isLoopbackAddress || ip.isLinkLocalAddress ||
            ip.isSiteLocalAddress || ip.isMulticastAddress) return false
        val b = ip.address
        return when (b.size) {
            4 -> {
                val dosLetras = b[0].toInt() and 0xff
                val c = b[1].toInt() and 0xff
                when {
                    dosLetras == 0 -> false
                    dosLetras == 100 && c in 64..127 -> false   // carrier-grade NAT
                    dosLetras == 192 && c == 0 -> false
                    dosLetras == 198 && c in 18..19 -> false
                    dosLetras >= 224 -> false                   // 224.* en adelante: no es servidor
                    else -> true
                }
            }
            16 -> {
                if ((b[0].toInt() and 0xfe) == 0xfc) return false     // fc00::/7
                // Any nonzero byte in the first ten means this is not an IPv4-mapped address, so
                // it counts as public.
                if ((0 until 10).any { b[it].toInt() != 0 }) return true
                // ::ffff:a.b.c.d: se mira la IPv4 de dentro
                if ((b[10].toInt() and 0xff) == 0xff && (b[11].toInt() and 0xff) == 0xff
                ) return deInternet(InetAddress.getByAddress(b.copyOfRange(12, 16)))
                true
            }
            else -> true
        }
    }

    /**
     * Devuelve el primer dominio de [PARA_MIRAR] que esta red bloquea, o null si ninguno.
     */
    fun mirar(): String? =
        if (FfmpegVideo.prop("debug.playerstream.trailer_bloqueo_falso")) "www.youtube.com (prueba)"
        else PARA_MIRAR.firstOrNull { mirarUno(it) == true }

    /**
     * Returns false when network DNS gives a usable address, true when only DoH does, and null
     * when neither answers; mirar treats null as not blocked.
     */
    private fun mirarUno(host: String): Boolean? {
        val directo = try {
            InetAddress.getAllByName(host).toList()
        } catch (e: Exception) {
            emptyList()
        }
        // An answer made only of wildcard or loopback addresses counts as a block, not a real
        // result.
        if (directo.isNotEmpty() && directo.any {
                !it.isAnyLocalAddress && !it.isLoopbackAddress
            }
        ) return false                 // el DNS de la red da una dirección real
        // El DNS de la red no da nada útil pero por DoH sí: está bloqueado
        return if (porDoh(host).isNotEmpty()) true else null
    }

    /** ¿Deja este visor web cambiar su proxy? */
    fun sePuedeSaltar(): Boolean {
        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
    }

    /** Enciende el intermediario aunque no esté activado en los ajustes. */
    @Volatile var soloEste = false

    /**
     * The system property overrides the stored setting: "si" forces on, "no" forces off, and
     * anything else, including a failed reflection call, falls back to the setting.
     */
    fun activada(): Boolean {
        val valor = try {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "debug.playerstream.trailer_bloqueo") as? String
        } catch (e: Throwable) {
            null
        }
        return when (valor) {
            "si" -> true
            "no" -> false
            else -> Aparato.si("trailer_sin_bloqueo", false)
        }
    }

    /** Si el proxy del visor está puesto ahora. */
    @Volatile private var puesto = false

    fun aplicar(alListo: (() -> Unit)? = null) {
        val quiereSaltar = activada() || soloEste
        // When the wanted state already matches, alListo still runs once and the proxy is left
        // untouched.
        if (quiereSaltar == puesto) {
            // Ya estaba como toca
            alListo?.invoke(); return
        }
        if (!sePuedeSaltar()) {
            if (quiereSaltar) Log.w("PlayerStream", "Tráiler: este visor web no deja saltar el bloqueo")
            // No hay proxy posible: se sigue sin él
            alListo?.invoke(); return
        }
        // Controller callbacks run on whatever thread delivers them; suelo then moves alListo onto
        // the main thread.
        val enSitio = Executor { it.run() }
        val suelo = Runnable {
            if (alListo != null) Handler(Looper.getMainLooper()).post { alListo() }
        }
        if (quiereSaltar) {
            val port = try {
                // If the server cannot start, puesto is left unchanged, so the next call tries
                // again.
                arrancar()
            } catch (e: Exception) {
                Log.w("PlayerStream", "Tráiler: sin intermediario ($e)"); alListo?.invoke(); return
            }
            val cfg = ProxyConfig.Builder()
                .addProxyRule("127.0.0.1:$port")
                .addBypassRule("<local>")           // los nombres sin punto van directos
                .build()
            ProxyController.getInstance().setProxyOverride(cfg, enSitio, suelo)
        } else {
            // The server socket is closed only after the override is cleared, so the WebView is
            // never pointed at a closed port.
            val viejo = servidor; servidor = null
            ProxyController.getInstance().clearProxyOverride(enSitio) {
                try { viejo?.close() } catch (_: Exception) {}
                suelo.run()
            }
        }
        // Set as soon as the change is requested, before the callback reports it done.
        puesto = quiereSaltar
    }

    /** Dominios (y sus subdominios) a los que el intermediario deja abrir túnel. */
    private val PERMITIDOS = DE_YOUTUBE + listOf(
        "google.com", "doubleclick.net", "googlesyndication.com",
        "googleusercontent.com", "youtu.be",
    )

    /** Registro detallado de cada conexión, activado por propiedad del sistema. */
    val registrar: Boolean by lazy { FfmpegVideo.prop("debug.playerstream.trailer_red") }

    fun dejaIr(host: String, puerto: Int): Boolean {
        val h = host.lowercase(Locale.ROOT).trimEnd('.')
        return puerto == 443 && h.isNotEmpty() &&
            PERMITIDOS.any { h == it || h.endsWith(".$it") }
    }

    /**
     * Unlike dejaIr, this does not lowercase the host or strip a trailing dot.
     */
    fun esDeYouTube(host: String) = DE_YOUTUBE.any { host == it || host.endsWith(".$it") }

    @Volatile private var servidor: ServerSocket? = null

    /** Servidores DoH que se consultan a la vez. */
    private val SERVIDORES = listOf(
        "https://8.8.8.8/resolve",
        "https://8.8.4.4/resolve",
        "https://1.1.1.1/dns-query",
        "https://1.0.0.1/dns-query",
    )

    /** Cliente para las consultas DoH. */
    private val cliente: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(4)).readTimeout(Duration.ofSeconds(6)).build()
    }

    /**
     * Carrera entre los resolvedores: gana el primero que responda. El bueno se recuerda
     * para la siguiente. Si ninguno responde en 9 s, lista vacía.
     */
    fun porDoh(host: String): List<InetAddress> {
        // For example, an answer with TTL 30 is kept 60 s, because the TTL is raised to at least
        // 60.
        cache[host]?.let { (ips, cuando) -> if (System.currentTimeMillis() < cuando) return ips }
        // Primero el servidor que respondió la última vez
        bueno?.let { b ->
            preguntar(b, host)?.let { (ips, ttl) ->
                cache[host] = ips to (System.currentTimeMillis() + maxOf(60, ttl) * 1000L)
                return ips
            }
        }
        // Counts the servers still pending; the latch opens on the first success or when the last
        // one fails.
        val cuenta = java.util.concurrent.atomic.AtomicInteger(SERVIDORES.size)
        val llegada = java.util.concurrent.CountDownLatch(1)
        var acierto: Pair<List<InetAddress>, Int>? = null
        SERVIDORES.forEach { s ->
            Thread {
                val r = preguntar(s, host)
                // Only the first successful answer is kept and its server remembered as bueno.
                synchronized(this) {
                    if (r != null && acierto == null) { acierto = r; bueno = s }
                }
                // Basta con una respuesta buena, o con que hayan fallado todos
                if (r != null || cuenta.decrementAndGet() == 0) llegada.countDown()
            }.apply { isDaemon = true }.start()
        }
        // Threads still running after the wait may update bueno, but their answers are not
        // returned by this call.
        llegada.await(9, TimeUnit.SECONDS)
        val (ips, ttl) = synchronized(this) { acierto } ?: return emptyList()
        cache[host] = ips to (System.currentTimeMillis() + maxOf(60, ttl) * 1000L)
        return ips
    }

    private fun preguntar(servidor: String, host: String): Pair<List<InetAddress>, Int>? = try {
        val r = cliente.newCall(okhttp3.Request.Builder()
            .url("$servidor?name=$host&type=A").header("accept", "application/dns-json")
            .build()).execute()
        val texto = r.use { it.body?.string() }
        val respuestas = texto?.let { org.json.JSONObject(it).optJSONArray("Answer") }
        respuestas?.let { a ->
            val llega = mutableListOf<InetAddress>(); var ttl = 300
            // Only type 1 (A) records are used; other records in the same answer are skipped.
            for (i in 0 until a.length()) a.optJSONObject(i)?.takeIf { it.optInt("type") == 1 }
                ?.let { ttl = minOf(ttl, it.optInt("TTL", 300)); llega.add(InetAddress.getByName(it.optString("data"))) }
            if (llega.isNotEmpty()) llega to ttl else null
        }
    } catch (e: Exception) { null }

    /** Arranca el intermediario en 127.0.0.1, o devuelve el puerto del que ya está abierto. */
    private fun arrancar(): Int {
        servidor?.let { if (!it.isClosed) return it.localPort }
        val ss = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { servidor = it }
        Thread({
            while (!ss.isClosed) {
                // Closing the socket makes accept throw, which ends the listening thread.
                val cliente = try { ss.accept() } catch (e: Exception) { return@Thread }
                Thread({ atender(cliente) }, "trailer-red").apply { isDaemon = true }.start()
            }
        }, "trailer-red-escucha").apply { isDaemon = true }.start()
        Log.i("PlayerStream", "Tráiler: intermediario sin bloqueo en 127.0.0.1:${ss.localPort}")
        return ss.localPort
    }

    /** Atiende una petición al intermediario: solo túneles CONNECT a dominios permitidos. */
    private fun atender(cliente: java.net.Socket) {
        cliente.use { c ->
            try {
                // 15 s limit for reading the request header; it is cleared once the tunnel opens.
                c.soTimeout = 15_000
                val entra = c.getInputStream(); val sale = c.getOutputStream()
                val pedido = linea(entra) ?: return
                // vaciar el resto de la cabecera antes del túnel
                while (true) { val l = linea(entra) ?: return; if (l.isEmpty()) break }
                val p = pedido.split(" ", limit = 6)
                if (p.size < 2 || p[0] != "CONNECT") {
                    // Solo se atienden túneles CONNECT
                    sale.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".encodeToByteArray()); return
                }
                val host = p[1].substringBeforeLast(":"); val puerto = p[1].substringAfterLast(":").toIntOrNull() ?: 443
                val t0 = System.currentTimeMillis()
                if (registrar) Log.i("PlayerStream", "Tráiler red: pide $host:$puerto")
                if (!dejaIr(host, puerto)) {
                    if (registrar) Log.i("PlayerStream", "Tráiler red: $host:$puerto, no (no es de YouTube)")
                    sale.write("HTTP/1.1 403 Forbidden\r\n\r\n".encodeToByteArray()); return
                }
                val de_casa = esDeYouTube(host)
                // YouTube hosts try DoH first; other allowed hosts, and YouTube hosts DoH cannot
                // resolve, use the system resolver. Both go through the public-address filter.
                val ips = (if (de_casa) porDoh(host) else emptyList()).ifEmpty {
                    try { InetAddress.getAllByName(host).toList() } catch (e: Exception) { emptyList() }
                }.filter { deInternet(it) }
                var remoto = Socket(); var abierto = false
                // Each address is tried in turn with an 8 s connect limit, stopping at the first
                // that connects.
                for (ip in ips) try { remoto = Socket(); remoto.connect(InetSocketAddress(ip, puerto), 8_000); abierto = true; break } catch (e: Exception) { remoto.close() }
                if (registrar) Log.i("PlayerStream", "Tráiler red: $host:$puerto ${if (de_casa) "(DoH)" else ""} → ${ips.firstOrNull()?.hostAddress} ${if (abierto) "conectado" else "SIN CONEXIÓN"} (${System.currentTimeMillis() - t0} ms)")
                if (!abierto) { sale.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".encodeToByteArray()); remoto.close(); return }
                remoto.use { r ->
                    sale.write("HTTP/1.1 200 Connection established\r\n\r\n".encodeToByteArray()); sale.flush()
                    // No timeout while tunnelling, since a streaming connection may stay idle for
                    // a long time.
                    c.soTimeout = 0
                    // When the client stops sending, the remote side is half-closed so it can
                    // finish its reply.
                    val fuera = Thread({ copiar(entra, r.getOutputStream()); try { r.shutdownOutput() } catch (e: Exception) {} })
                        .apply { isDaemon = true }.also { it.start() }
                    copiar(r.getInputStream(), sale)
                    // The wait for the other direction is capped at 2 s before both sockets close.
                    fuera.join(2_000)
                }
            } catch (e: Exception) {}
        }
    }

    private fun linea(s: java.io.InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            // At end of stream a partial line is returned, but an empty one gives null.
            val b = s.read(); if (b < 0) return sb.takeIf { it.isNotEmpty() }?.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            // A line over 8192 characters aborts the request.
            if (sb.length > 8192) return null
            sb.append(b.toChar())
        }
    }

    private fun copiar(entra: java.io.InputStream, sale: java.io.OutputStream) {
        // Flushes after every chunk so tunnelled data is not held back; any I/O error just ends
        // the copy.
        try { val b = ByteArray(32 * 1024); while (true) { val n = entra.read(b); if (n < 0) return; sale.write(b, 0, n); sale.flush() } } catch (e: Exception) {}
    }
}
