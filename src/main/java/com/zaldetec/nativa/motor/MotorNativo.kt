package com.zaldetec.nativa.motor

import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.datos.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * El motor propio: un servidor HTTP en 127.0.0.1 del que lee el reproductor ([direccion]). Sirve
 * lo que se le ponga (una dirección web, una fuente propia que se lee a trozos o las partes de un
 * archivo de Telegram) con rangos, y lee por delante lo que dé el colchón.
 */
class MotorNativo(private val paralelos: Int = 8, private val libre: Boolean = false) {

    /** Una parte de un archivo de Telegram: su archivo abierto en el motor, su tamaño y desde dónde cuenta. */
    class ParteTg(val id: Int, val tamano: Long, val desde: Long = 0L)

    /** Una fuente que se lee a trozos: leer(posición, cuánto, destino, dónde, ¿seguir?) da los bytes puestos. */
    class Propia(
        val leer: (Long, Int, ByteBuffer, Int, () -> Boolean) -> Int,
        val estado: () -> Map<String, Any?> = { emptyMap() },
    )

    /** TLS propio para la dirección (el de un servidor con certificado fijado). */
    class Tls(val fabrica: SSLSocketFactory, val nombres: HostnameVerifier)

    /** Lo que se sirve ahora. */
    private sealed class Fuente(val tamano: Long, val mime: String) {
        class Web(val url: String, val cabeceras: Map<String, String>, val tls: Tls?, val delicado: Boolean,
                  val aprender: Boolean, tamano: Long, mime: String) : Fuente(tamano, mime)
        class DePropia(val propia: Propia, tamano: Long, mime: String) : Fuente(tamano, mime)
        class Telegram(val partes: List<ParteTg>, val desde: Long, tamano: Long, mime: String) : Fuente(tamano, mime)
    }

    companion object {
        private const val TROZO = 256 * 1024
        private const val MIB = 1_048_576.0

        /** Sitios que no aguantan más de una conexión a la vez. */
        private val delicados: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Tope técnico del colchón en este aparato (MB). */
        fun topeDelAparato(): Int =
            ReglasBufer.topeTecnico(System.getProperty("os.arch").orEmpty().contains("64"))
    }

    private var servidor: ServerSocket? = null
    /** Conexiones a la web a la vez, como mucho [paralelos]. */
    private val cupo = Semaphore(maxOf(1, paralelos))
    @Volatile private var webActual: HttpURLConnection? = null
    private val hilos = Executors.newCachedThreadPool { r -> Thread(r, "motor").apply { isDaemon = true } }
    @Volatile private var fuente: Fuente? = null
    @Volatile private var vez = 0
    @Volatile private var colchonMb = if (libre) ReglasBufer.COLCHON_GRANDE else ReglasBufer.MB_FABRICA

    /** Se llama al soltar la fuente (al poner otra, al parar o al cerrar). */
    @Volatile var alSoltar: (() -> Unit)? = null

    // Para el estado.
    private val lectores = AtomicInteger()
    private val enVuelo = AtomicInteger()
    private val fallos = AtomicInteger()
    private val enRam = AtomicLong()
    private val bajados = AtomicLong()
    @Volatile private var principal = 0L
    @Volatile private var delante = 0L
    @Volatile private var medidoEn = System.currentTimeMillis()
    @Volatile private var medidoBytes = 0L
    @Volatile private var velocidad = 0.0

    /** La dirección que abre el reproductor. */
    val direccion: String
        get() = "http://127.0.0.1:${servidor?.localPort ?: 0}/v$vez"

    /** Arranca el servidor si no lo está. */
    @Synchronized
    fun arrancar() {
        if (servidor != null) return
        val s = ServerSocket()
        s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        servidor = s
        hilos.execute {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: IOException) { break }
                hilos.execute { atender(c) }
            }
        }
    }

    /** Sirve una dirección web; devuelve su tamaño (-1 si no lo dice). */
    fun poner(url: String, cabeceras: Map<String, String>, tls: Tls? = null, delicado: Boolean? = null,
              aprender: Boolean = true, avisarFin: Boolean = false): Long {
        arrancar()
        val host = runCatching { URI(url).host.orEmpty().lowercase() }.getOrDefault("")
        val (con, _) = abrirWeb(url, cabeceras, tls, 0L)
        val tamano: Long
        val mime: String
        try {
            val rango = con.getHeaderField("Content-Range")
            tamano = rango?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: con.contentLengthLong
            mime = con.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() } ?: "video/mp4"
        } finally {
            con.disconnect()
        }
        soltar(Fuente.Web(url, cabeceras, tls, delicado ?: (host in delicados), aprender, tamano, mime))
        if (avisarFin) Log.i("PlayerStream", "Motor: listo (${if (tamano >= 0) "%.1f MB".format(tamano / MIB) else "sin tamaño"})")
        return tamano
    }

    /** Sirve una fuente propia de [tamano] bytes; devuelve el tamaño. */
    fun ponerPropia(tamano: Long, propia: Propia, mime: String? = null): Long {
        arrancar()
        soltar(Fuente.DePropia(propia, tamano, mime ?: "video/x-matroska"))
        return tamano
    }

    /** Sirve las partes de un archivo de Telegram desde [desde] y [largo] bytes (-1: hasta el final). */
    fun ponerTelegram(partes: List<ParteTg>, desde: Long = 0L, largo: Long = -1L, mime: String? = null): Long {
        arrancar()
        val tamano = if (largo < 0) partes.sumOf { it.tamano } - desde else largo
        soltar(Fuente.Telegram(partes, desde, tamano, mime ?: "video/x-matroska"))
        return tamano
    }

    /** Abre un archivo del aparato o una dirección web. */
    fun abrir(fuente: String) {
        val f = File(fuente)
        if (!f.exists()) { poner(fuente, emptyMap()); return }
        val acceso = RandomAccessFile(f, "r")
        ponerPropia(f.length(), Propia({ pos, n, dest, donde, _ ->
            val arr = ByteArray(n)
            val leidos = synchronized(acceso) { acceso.seek(pos); acceso.read(arr, 0, n) }
            if (leidos <= 0) throw NoAdelantar("pasado el final")
            val copia = dest.duplicate(); copia.position(donde); copia.put(arr, 0, leidos)
            leidos
        }))
        alSoltar = { acceso.close() }
    }

    /** Abre las partes de Telegram ya abiertas en el motor de Telegram. */
    fun abrirTelegram(nombre: String, partes: List<Int>, tamanos: List<Long>) {
        Log.i("PlayerStream", "Motor: $nombre por Telegram (${partes.size} parte(s))")
        ponerTelegram(partes.mapIndexed { i, id -> ParteTg(id, tamanos.getOrElse(i) { 0L }) })
    }

    /** Cambia el colchón: "minimo", "limite" (con [mb]) o "libre". */
    fun colchon(modo: String, mb: Int = ReglasBufer.MB_FABRICA) {
        colchonMb = when (modo) {
            "minimo" -> minimoSegun(0.0)
            "limite" -> ReglasBufer.mbDelUsuario(mb, topeDelAparato())
            else -> ReglasBufer.COLCHON_GRANDE
        }
    }

    /** El colchón mínimo (MB) para un vídeo de [duracionS] segundos. */
    fun minimoSegun(duracionS: Double): Int = ReglasBufer.minimoMb(fuente?.tamano ?: 0L, duracionS)

    /** Cómo va: velocidad (MB/s), RAM, lo listo por delante, dónde lee el reproductor... */
    fun estado(): Map<String, Any?> {
        val ahora = System.currentTimeMillis()
        if (ahora - medidoEn >= 1000) {
            val b = bajados.get()
            velocidad = (b - medidoBytes) / MIB / ((ahora - medidoEn) / 1000.0)
            medidoBytes = b; medidoEn = ahora
        }
        val propio = (fuente as? Fuente.DePropia)?.propia?.estado?.invoke() ?: emptyMap()
        return propio + mapOf(
            "velocidad" to velocidad,
            "ram_mb" to enRam.get() / MIB,
            "delante_mb" to delante / MIB,
            "principal_mb" to principal / MIB,
            "lectores" to lectores.get(),
            "en_vuelo" to enVuelo.get(),
            "fallos" to fallos.get(),
        )
    }

    /** Deja de servir la fuente actual. */
    fun parar() = soltar(null)

    /** Para y cierra el servidor. */
    fun cerrar() {
        parar()
        synchronized(this) { try { servidor?.close() } catch (_: IOException) {} ; servidor = null }
    }

    private fun soltar(nueva: Fuente?) {
        val antes = alSoltar
        val habia = fuente != null
        alSoltar = null
        fuente = nueva
        vez++
        if (habia) try { antes?.invoke() } catch (e: Exception) { Log.w("PlayerStream", "Motor: al soltar, ${e.message}") }
    }

    /* ===================== HTTP ===================== */

    private fun atender(s: Socket) {
        lectores.incrementAndGet()
        try {
            s.use { sock ->
                sock.soTimeout = 60_000
                val ent = BufferedInputStream(sock.getInputStream())
                val sal = sock.getOutputStream()
                while (true) {
                    val linea = leerLinea(ent) ?: return
                    if (linea.isBlank()) continue
                    val cabeceras = HashMap<String, String>()
                    while (true) {
                        val h = leerLinea(ent) ?: return
                        if (h.isEmpty()) break
                        cabeceras[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':', "").trim()
                    }
                    val metodo = linea.substringBefore(' ').uppercase()
                    val f = fuente
                    if (f == null) { responder(sal, "404 Not Found", emptyMap()); return }
                    val largo = f.tamano
                    val r = if (largo >= 0) RangoHttp.INSTANCE.de(cabeceras["range"], largo) else longArrayOf(0L, Long.MAX_VALUE - 1)
                    if (r == null) {
                        responder(sal, "416 Range Not Satisfiable", mapOf("Content-Range" to "bytes */$largo"))
                        return
                    }
                    val parcial = cabeceras["range"] != null && largo >= 0
                    val h = linkedMapOf("Content-Type" to f.mime, "Accept-Ranges" to "bytes")
                    if (largo >= 0) h["Content-Length"] = (r[1] - r[0] + 1).toString()
                    if (parcial) h["Content-Range"] = "bytes ${r[0]}-${r[1]}/$largo"
                    responder(sal, if (parcial) "206 Partial Content" else "200 OK", h)
                    if (metodo == "HEAD") continue
                    servir(f, r[0], r[1], sal)
                    if (largo < 0) return
                }
            }
        } catch (_: IOException) {
        } catch (e: Exception) {
            Log.w("PlayerStream", "Motor: ${e.javaClass.simpleName} ${e.message}")
        } finally {
            lectores.decrementAndGet()
        }
    }

    private fun leerLinea(ent: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = ent.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }

    private fun responder(sal: OutputStream, estado: String, cabeceras: Map<String, String>) {
        val sb = StringBuilder("HTTP/1.1 $estado\r\n")
        cabeceras.forEach { (k, v) -> sb.append(k).append(": ").append(v).append("\r\n") }
        if ("Content-Length" !in cabeceras) sb.append("Connection: close\r\n")
        sb.append("\r\n")
        sal.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        sal.flush()
    }

    /**
     * Manda [desde]..[hasta] al reproductor. Un hilo lee por delante en trozos a una cola tan
     * grande como el colchón; este los escribe según se van pidiendo.
     */
    private fun servir(f: Fuente, desde: Long, hasta: Long, sal: OutputStream) {
        val miVez = vez
        val cola = LinkedBlockingQueue<ByteArray>(maxOf(2, (colchonMb * MIB / TROZO).toInt()))
        val fin = ByteArray(0)
        val error = AtomicReference<Exception?>(null)
        val sigue = AtomicBoolean(true)
        val seguir = { sigue.get() && vez == miVez }
        val lector = hilos.submit {
            var pos = desde
            try {
                leerFuente(f, desde, hasta, seguir) { trozo ->
                    enRam.addAndGet(trozo.size.toLong())
                    var puesto = false
                    try {
                        while (!puesto && seguir()) puesto = cola.offer(trozo, 200, TimeUnit.MILLISECONDS)
                    } finally {
                        if (!puesto) enRam.addAndGet(-trozo.size.toLong())
                    }
                    pos += trozo.size
                    delante = pos - principal
                }
            } catch (e: Exception) {
                error.set(e)
            } finally {
                while (!cola.offer(fin, 200, TimeUnit.MILLISECONDS)) { if (!seguir()) break }
            }
        }
        var escrito = desde
        try {
            while (seguir()) {
                val trozo = cola.poll(500, TimeUnit.MILLISECONDS) ?: continue
                if (trozo === fin) break
                enRam.addAndGet(-trozo.size.toLong())
                sal.write(trozo)
                escrito += trozo.size
                principal = escrito
            }
            sal.flush()
            error.get()?.let { if (it !is NoAdelantar) throw IOException(it.message, it) }
            if (escrito <= hasta) throw IOException("se acaba antes de tiempo")
        } finally {
            sigue.set(false)
            lector.cancel(true)
            cola.forEach { if (it !== fin) enRam.addAndGet(-it.size.toLong()) }
            cola.clear()
        }
    }

    /** Lee de la fuente [desde]..[hasta] a trozos y se los da a [dar]. */
    private fun leerFuente(f: Fuente, desde: Long, hasta: Long, seguir: () -> Boolean, dar: (ByteArray) -> Unit) {
        when (f) {
            is Fuente.Web -> leerWeb(f, desde, hasta, seguir, dar)
            is Fuente.DePropia -> {
                var pos = desde
                val buf = ByteBuffer.allocate(TROZO)
                while (pos <= hasta && seguir()) {
                    val n = minOf(TROZO.toLong(), hasta - pos + 1).toInt()
                    buf.clear()
                    enVuelo.incrementAndGet()
                    val leidos = try { f.propia.leer(pos, n, buf, 0, seguir) } finally { enVuelo.decrementAndGet() }
                    if (leidos <= 0) break
                    val arr = ByteArray(leidos); buf.position(0); buf.get(arr, 0, leidos)
                    bajados.addAndGet(leidos.toLong())
                    dar(arr); pos += leidos
                }
            }
            is Fuente.Telegram -> {
                var pos = desde
                while (pos <= hasta && seguir()) {
                    val n = minOf(TROZO.toLong(), hasta - pos + 1).toInt()
                    val arr = leerTelegram(f, pos, n)
                    if (arr.isEmpty()) break
                    bajados.addAndGet(arr.size.toLong())
                    dar(arr); pos += arr.size
                }
            }
        }
    }

    /** Lee de las partes de Telegram [n] bytes desde [pos] (contado desde el principio de lo servido). */
    private fun leerTelegram(f: Fuente.Telegram, pos: Long, n: Int): ByteArray {
        var global = f.desde + pos
        var i = 0
        while (i < f.partes.size && global >= f.partes[i].tamano) { global -= f.partes[i].tamano; i++ }
        if (i >= f.partes.size) return ByteArray(0)
        val parte = f.partes[i]
        val cuanto = minOf(n.toLong(), parte.tamano - global).toInt()
        val buf = ByteBuffer.allocateDirect(cuanto)
        enVuelo.incrementAndGet()
        try {
            Grammers.leer(parte.id, parte.desde + global, cuanto, buf, 0)
        } finally {
            enVuelo.decrementAndGet()
        }
        val arr = ByteArray(cuanto); buf.position(0); buf.get(arr)
        return arr
    }

    /** Lee de la web con reintentos: se retoma donde se quedó, con esperas que crecen. */
    private fun leerWeb(f: Fuente.Web, desde: Long, hasta: Long, seguir: () -> Boolean, dar: (ByteArray) -> Unit) {
        var pos = desde
        var intento = 0
        while (pos <= hasta && seguir()) {
            var con: HttpURLConnection? = null
            cupo.acquire()
            try {
                enVuelo.incrementAndGet()
                con = try { abrirWeb(f.url, f.cabeceras, f.tls, pos).first } finally { enVuelo.decrementAndGet() }
                // Un sitio delicado aguanta una sola conexión: la nueva cierra la de antes.
                if (f.delicado) synchronized(this) { webActual?.disconnect(); webActual = con }
                val ent = con.inputStream
                // Un servidor que no da rangos manda desde el principio: se salta lo de antes.
                if (con.responseCode == 200 && pos > 0) saltar(ent, pos)
                val buf = ByteArray(TROZO)
                while (pos <= hasta && seguir()) {
                    val quiero = minOf(TROZO.toLong(), hasta - pos + 1).toInt()
                    var n = 0
                    while (n < quiero) { val r = ent.read(buf, n, quiero - n); if (r < 0) break; n += r }
                    if (n <= 0) return
                    bajados.addAndGet(n.toLong())
                    dar(buf.copyOf(n)); pos += n; intento = 0
                    if (n < quiero) return
                }
                return
            } catch (e: IOException) {
                if (!seguir()) return
                fallos.incrementAndGet()
                intento++
                // Un sitio que corta por tener varias conexiones se aprende como delicado.
                if (f.aprender && e.message == "HTTP 429" && lectores.get() > 1)
                    runCatching { URI(f.url).host.lowercase() }.getOrNull()?.let { delicados.add(it) }
                if (ReglasReintento.INSTANCE.sinPermiso(e) || intento > ReglasBufer.REINTENTOS_COLCHON) throw e
                Log.w("PlayerStream", "Motor: se corta (${e.message}); otra vez en ${ReglasReintento.INSTANCE.espera(intento) / 1000} s")
                val hasta2 = System.currentTimeMillis() + ReglasReintento.INSTANCE.espera(intento)
                while (System.currentTimeMillis() < hasta2 && seguir()) Thread.sleep(ReglasBufer.PAUSA_REINTENTO_MS)
            } finally {
                con?.disconnect()
                cupo.release()
            }
        }
    }

    private fun saltar(ent: InputStream, n: Long) {
        var falta = n
        while (falta > 0) {
            val s = ent.skip(falta)
            if (s <= 0) { if (ent.read() < 0) throw IOException("se acaba antes de tiempo"); falta-- } else falta -= s
        }
    }

    /** Abre la dirección desde [desde], con sus cabeceras, su clave y su TLS; falla con "HTTP n" si no es 2xx. */
    private fun abrirWeb(url: String, cabeceras: Map<String, String>, tls: Tls?, desde: Long): Pair<HttpURLConnection, String> {
        val (con, final) = ConClave.abrir(url, cabeceras) { c ->
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.setRequestProperty("Range", "bytes=$desde-")
            if (tls != null && c is HttpsURLConnection) { c.sslSocketFactory = tls.fabrica; c.hostnameVerifier = tls.nombres }
        }
        val codigo = try { con.responseCode } catch (e: SocketException) { throw IOException(e.message, e) }
        if (codigo !in 200..299) { con.disconnect(); throw IOException("HTTP $codigo") }
        return con to final
    }
}
