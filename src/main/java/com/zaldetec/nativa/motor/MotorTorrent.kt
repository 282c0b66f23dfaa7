package com.zaldetec.nativa.motor

import android.content.Context
import com.zaldetec.nativa.datos.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.Vectors
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.libtorrent

/**
 * El motor de torrents propio (libtorrent4j): abre un torrent, baja por orden el vídeo elegido y
 * lo deja leer a trozos, esperando a las piezas que falten. Lo bajado queda en la caché de la
 * app hasta que se limpia.
 */
object MotorTorrent {

    /** Un vídeo de un torrent abierto para verlo. */
    class Abierto(val hash: String, val indice: Int, val tamano: Long, val nombre: String, val url: String) {
        /** Lee [n] bytes desde [pos] del vídeo en [dest] a partir de [desde]; espera a las piezas mientras [seguir]. */
        fun leer(pos: Long, n: Int, dest: ByteBuffer, desde: Int, seguir: () -> Boolean): Int {
            if (pos >= tamano || n <= 0) throw NoAdelantar("pasado el final")
            val h = manejador(hash) ?: throw IOException("El torrent ya no está abierto.")
            val ti = h.torrentFile() ?: throw IOException("El torrent ya no está abierto.")
            val cuanto = minOf(n.toLong(), tamano - pos).toInt()
            val inicio = ti.files().fileOffset(indice) + pos
            val largoPieza = ti.pieceLength().toLong()
            val primera = (inicio / largoPieza).toInt()
            val ultima = ((inicio + cuanto - 1) / largoPieza).toInt()
            // Las piezas que faltan, con prisa; se espera a que lleguen.
            for (p in primera..ultima) {
                if (h.havePiece(p)) continue
                h.setPieceDeadline(p, 0)
                synchronized(cerrojo) {
                    while (!h.havePiece(p)) {
                        if (!seguir()) throw Descomprimido.Cancelado()
                        if (!h.isValid) throw IOException("El torrent ya no está abierto.")
                        (cerrojo as Object).wait(500)
                    }
                }
            }
            adelantar(h, ti, ultima + 1)
            val arr = ByteArray(cuanto)
            val leidos = RandomAccessFile(File(url), "r").use { f -> f.seek(pos); f.read(arr, 0, cuanto) }
            if (leidos <= 0) throw IOException("No se ha podido leer lo bajado.")
            val copia = dest.duplicate(); copia.position(desde); copia.put(arr, 0, leidos)
            return leidos
        }

        /** Cómo va: velocidad, pares, semillas y lo bajado. */
        fun estado(): Map<String, Any?> {
            val s = manejador(hash)?.status() ?: return emptyMap()
            return mapOf(
                "torrent_kb_s" to s.downloadPayloadRate() / 1024,
                "torrent_pares" to s.numPeers(),
                "torrent_semillas" to s.numSeeds(),
                "torrent_progreso" to s.progress(),
            )
        }
    }

    /** Bloqueo común; el aviso de pieza terminada despierta a quien espera en él. */
    val cerrojo = Any()

    @Volatile var ctx: Context? = null
        private set

    /** En pruebas: el colchón por delante ("modo" y MB). */
    @Volatile var buferDePrueba: Pair<String, Int>? = null

    @Volatile var sesion: SessionManager? = null
        private set

    /** Hash → veces abierto para ver. */
    val abiertos = HashMap<String, Int>()
    /** Los que se están abriendo o mirando ahora. */
    val abriendo = HashMap<String, Int>()
    /** Hash → cuándo se miró su lista de ficheros sin abrirlo. */
    val mirados = HashMap<String, Long>()

    private const val ESPERA_METADATOS_MS = 90_000L

    /** Prepara la carpeta de la caché; el motor arranca al abrir el primer torrent. */
    fun iniciar(context: Context) {
        ctx = context.applicationContext ?: context
    }

    private fun carpeta(): File = File((ctx ?: throw IOException("El motor de torrents no está listo.")).cacheDir, "torrents")
        .apply { mkdirs() }

    private fun manejador(hash: String): TorrentHandle? =
        sesion?.find(Sha1Hash.parseHex(hash))?.takeIf { it.isValid }

    @Synchronized
    private fun arrancar(): SessionManager {
        sesion?.let { return it }
        val s = try {
            SessionManager(false).apply {
                addListener(MotorTorrentSesion12())
                start()
            }
        } catch (e: Throwable) {
            throw IOException("El motor de torrents no funciona en este aparato (${e.javaClass.simpleName}).")
        }
        sesion = s
        Log.i("PlayerStream", "Torrents: motor en marcha")
        return s
    }

    /** Abre el vídeo del torrent; si se quitó mientras se abría, lo intenta otra vez (MotorTorrentAbrir2.kt). */
    suspend fun abrir(
        magnet: String, fileIdx: Int?, nombre: String?, temporada: Int?, episodio: Int?,
        onStatus: (String) -> Unit, torrent: ByteArray? = null,
    ): Abierto = abrirConReintento(magnet, fileIdx, nombre, temporada, episodio, onStatus, torrent)

    /** Abre el vídeo del torrent: el fichero elegido (o el que toque) se baja por orden y lo demás no. */
    suspend fun abrirUnaVez(
        magnet: String, fileIdx: Int?, nombre: String?, temporada: Int?, episodio: Int?,
        onStatus: (String) -> Unit, torrent: ByteArray?,
    ): Abierto {
        val app = ctx ?: throw IOException("El motor de torrents no está listo.")
        val (hash, h, ti) = conMetadatos(app, magnet, torrent, onStatus)
        try {
            val fs = ti.files()
            val ficheros = (0 until fs.numFiles()).map { i -> (if (fs.padFileAt(i)) "" else fs.filePath(i)) to fs.fileSize(i) }
            val i = ReglasTorrent.elegirFichero(ficheros, fileIdx, nombre, temporada, episodio)
                ?: throw IOException("El torrent no tiene vídeo.")
            h.prioritizeFiles(Array(fs.numFiles()) { if (it == i) Priority.TOP_PRIORITY else Priority.IGNORE })
            h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
            h.resume()
            // Lo primero y lo último del vídeo corren más: ahí van las cabeceras.
            val primera = fs.pieceIndexAtFile(i)
            val ultima = ((fs.fileOffset(i) + fs.fileSize(i) - 1) / ti.pieceLength()).toInt()
            for (p in primera..minOf(primera + 4, ultima)) h.setPieceDeadline(p, 0)
            for (p in maxOf(primera, ultima - 1)..ultima) h.setPieceDeadline(p, 500)
            synchronized(cerrojo) { abiertos[hash] = (abiertos[hash] ?: 0) + 1; mirados.remove(hash) }
            val ruta = File(h.savePath(), fs.filePath(i)).path
            Log.i("PlayerStream", "Torrents: abierto ${ficheros[i].first.substringAfterLast('/')}")
            return Abierto(hash, i, fs.fileSize(i), ficheros[i].first.substringAfterLast('/'), ruta)
        } finally {
            sale(hash)
        }
    }

    /** La lista de ficheros del torrent (nombre, tamaño), sin bajarlo (MotorTorrentFicheros2.kt). */
    suspend fun ficheros(magnet: String, torrent: ByteArray?, onStatus: (String) -> Unit): List<Pair<String, Long>> =
        com.zaldetec.nativa.motor.ficheros(magnet, torrent, onStatus)

    /**
     * Pone el torrent en la sesión y espera a sus metadatos: su hash, su manejador y su info. Queda
     * apuntado en [abriendo] hasta que se llama a [sale].
     */
    internal suspend fun conMetadatos(app: Context, magnet: String, torrent: ByteArray?, onStatus: (String) -> Unit):
        Triple<String, TorrentHandle, TorrentInfo> = withContext(Dispatchers.IO) {
        val info = torrent?.let { runCatching { TorrentInfo(it) }.getOrNull() }
        val hash = info?.infoHash()?.toHex() ?: ReglasTorrent.huella(magnet)?.lowercase() ?: throw IOException("Ese magnet no se entiende.")
        synchronized(cerrojo) { abriendo[hash] = (abriendo[hash] ?: 0) + 1 }
        try {
            val s = arrancar()
            val dir = carpeta()
            if (manejador(hash) == null) {
                val reanudar = File(dir, "$hash.resume")
                if (info != null) s.download(info, dir)
                else if (reanudar.exists()) s.swig().async_add_torrent(
                    libtorrent.read_resume_data_ex(Vectors.bytes2byte_vector(reanudar.readBytes()), error_code())
                        .apply { setSave_path(dir.path) })
                else s.download(ReglasTorrent.conRastreadores(magnet), dir, TorrentFlags.SEQUENTIAL_DOWNLOAD)
            }
            onStatus("Buscando el torrent…")
            val hasta = System.currentTimeMillis() + ESPERA_METADATOS_MS
            while (System.currentTimeMillis() <= hasta) {
                val h = manejador(hash)
                val ti = h?.torrentFile()
                if (h != null && ti != null) return@withContext Triple(hash, h, ti)
                h?.status()?.let { onStatus("Buscando el torrent… ${it.numPeers()} fuentes") }
                delay(500)
            }
            throw SinFuentes()
        } catch (e: Throwable) {
            sale(hash)
            throw e
        }
    }

    /** Deja de contar como que se está abriendo o mirando. */
    fun sale(hash: String) {
        synchronized(cerrojo) {
            val n = (abriendo[hash] ?: 0) - 1
            if (n > 0) abriendo[hash] = n else abriendo.remove(hash)
        }
    }

    /** Pide con prisa las piezas que vienen tras [desde], tantas como el colchón. */
    private fun adelantar(h: TorrentHandle, ti: TorrentInfo, desde: Int) {
        val mb = buferDePrueba?.second ?: ReglasBufer.MB_PASO
        val piezas = maxOf(1, ((mb.toLong() shl 20) / ti.pieceLength()).toInt())
        for (p in desde until minOf(ti.numPieces(), desde + piezas)) if (!h.havePiece(p)) h.setPieceDeadline(p, 1000 + (p - desde) * 200)
    }

    /** Suelta el torrent abierto; si nadie más lo ve, se guarda su progreso y se quita de la sesión. */
    fun cerrar(a: Abierto) {
        val queda = synchronized(cerrojo) {
            val n = (abiertos[a.hash] ?: 0) - 1
            if (n > 0) abiertos[a.hash] = n else abiertos.remove(a.hash)
            n > 0 || a.hash in abriendo
        }
        if (!queda) {
            manejador(a.hash)?.let { h ->
                try { h.saveResumeData(); h.pause() } catch (_: Throwable) {}
            }
            Thread {
                Thread.sleep(2000)
                val sigue = synchronized(cerrojo) { a.hash in abiertos || a.hash in abriendo }
                if (!sigue) manejador(a.hash)?.let { h -> try { sesion?.remove(h) } catch (_: Throwable) {} }
                pararSiNoHayNada()
            }.apply { isDaemon = true }.start()
        }
    }

    /** Guarda cómo va un torrent para reanudarlo después. */
    fun guardarProgreso(alerta: SaveResumeDataAlert) {
        try {
            val p = alerta.params()
            val hash = alerta.handle().infoHash().toHex()
            File(carpeta(), "$hash.resume").writeBytes(AddTorrentParams.writeResumeDataBuf(p))
        } catch (e: Exception) {
            Log.w("PlayerStream", "Torrents: no se ha podido guardar el progreso (${e.javaClass.simpleName})")
        }
    }

    /** Para el motor si no queda nada abierto, abriéndose ni mirado. */
    fun pararSiNoHayNada() {
        val parar = synchronized(cerrojo) { abiertos.isEmpty() && abriendo.isEmpty() && mirados.isEmpty() }
        if (!parar) return
        synchronized(this) {
            if (synchronized(cerrojo) { abiertos.isNotEmpty() || abriendo.isNotEmpty() || mirados.isNotEmpty() }) return
            sesion?.let { try { it.stop() } catch (_: Throwable) {} }
            sesion = null
        }
    }

    /** Lo que ocupa la caché de torrents, en bytes. */
    fun ocupado(): Long = if (ctx == null) 0L else carpeta().walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Borra lo bajado de los torrents que no están abiertos, lo más viejo primero: todo con
     * [todo], o hasta dejar la caché en la mitad si no. Devuelve los bytes liberados.
     */
    fun limpiarCache(todo: Boolean): Long {
        if (ctx == null) return 0L
        val abiertas = synchronized(cerrojo) { abiertos.keys + abriendo.keys }
            .mapNotNull { manejador(it)?.torrentFile()?.files()?.name() }.toSet()
        val cosas = (carpeta().listFiles() ?: emptyArray()).filter { it.name !in abiertas }
            .sortedWith(MotorTorrentLimpiarCacheComparator())
        var sobra = if (todo) Long.MAX_VALUE else ocupado() / 2
        var libres = 0L
        for (f in cosas) {
            if (sobra <= 0) break
            val tam = f.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            if (f.deleteRecursively()) { libres += tam; sobra -= tam }
        }
        return libres
    }
}
