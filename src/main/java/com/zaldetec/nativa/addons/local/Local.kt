/*
 * Downloads streamable links into the app's private storage as block files written by
 * CajaLocal.Escritor, and reads them back through CajaLocal.Lector. Entries live in the observable
 * lista and move between the states "en cola", "bajando", "pausado", "error" and "listo"; each
 * change goes through cambiar, which also persists the list as JSON under INDICE. anadir, seguir,
 * pausar and quitar change the list and then call seguirLoPendiente, which starts ServicioLocal
 * and one job that runs bajar on each queued entry in turn. bajar fetches either through the Bots
 * path or with HTTP Range requests, yields to active playback through cederAlVideo, and checks
 * free space through vigilar. iniciar has to run first, because fichero fails until carpeta is
 * set.
 */
package com.zaldetec.nativa.addons.local

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.motor.Dentro
import com.zaldetec.nativa.motor.Descomprimido
import com.zaldetec.nativa.pantallas.leerDeTelegram
import com.zaldetec.nativa.pantallas.partesVistas
import com.zaldetec.nativa.reproductor.FfmpegVideo
import com.zaldetec.nativa.telegram.Bots
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale
import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Local: baja al almacenamiento privado del dispositivo lo que se ve en
 * streaming, en ficheros por bloques (CajaLocal), y lo sirve desde ahí.
 */
object Local {
    /**
     * Results of anadir: GUARDANDO when the entry is queued, YA_ESTA when an entry with the same
     * clave is already listo, and YA_SE_GUARDA when one exists in any other state. NO_SE_PUEDE
     * means sePuede rejected the link, and NO_CABE means its size plus pendiente would cut into
     * MARGEN.
     */
    const val GUARDANDO = 0
    const val YA_ESTA = 1
    const val YA_SE_GUARDA = 2
    const val NO_SE_PUEDE = 3
    const val NO_CABE = 4

    /** No queda sitio en el dispositivo para seguir bajando. */
    class SinEspacio : Exception("no cabe en el dispositivo")

    /**
     * El vídeo que se está viendo no tiene holgura: la bajada se corta y
     * vuelve a la cola.
     */
    class PorElVideo : Exception("esperando a que el v\u00eddeo tenga holgura")

    /**
     * ADDON names the source of the Enlace values built in enlaces and forms PREFIJO, so every
     * address here is PREFIJO followed by a 16-character hex id.
     */
    const val ADDON = "local"

    /** Prefijo de las direcciones de lo guardado. */
    const val PREFIJO = "$ADDON:"

    /** Error que se apunta cuando no cabe. */
    const val SIN_ESPACIO = "sin_espacio"

    @Volatile var saludDelVideo: Double? = null
    /**
     * cediendo remembers whether the last check yielded, which gives the 0.5/0.8 hysteresis.
     * reproduciendo defaults to false, so downloads run unthrottled until something assigns a real
     * check.
     */
    @Volatile private var cediendo = false
    @Volatile var viendo = false
    @Volatile var reproduciendo: () -> Boolean = { false }

    /** Lo guardado y en cola. */
    val lista: SnapshotStateList<Guardado> = mutableStateListOf()

    /** Bytes que ocupan los ficheros de Local en disco. */
    fun ocupado(): Long = carpeta?.walkTopDown()?.filter { it.isFile }?.map { it.length() }?.sum() ?: 0L

    /**
     * Holds the byte count at the last space check. Callers seed it with esc.desde so that a
     * resumed download is not checked again straight away.
     */
    class Vigia { var mirado = 0L }

    /** Cada 64 MB bajados mira si sigue cabiendo. */
    internal fun vigilar(vigia: Vigia, porLlamada: Long) {
        // 64 MB is 67,108,864 bytes. A check seeded at 0 first fires when porLlamada reaches that
        // count. cabe(0) then only asks whether free space is still at least MARGEN, and
        // SinEspacio ends in bajar as a pause with SIN_ESPACIO.
        if (porLlamada - vigia.mirado < 64L * 1024L * 1024L) return
        vigia.mirado = porLlamada
        if (!cabe(0)) throw SinEspacio()
    }

    /** Sube cuando algo entra en [lista], queda listo o se quita. */
    var version by mutableIntStateOf(0)
        /**
         * Observers of version recompose when it is bumped: in quitar, and after bajar marks an
         * entry listo.
         */
        internal set

    /**
     * Application context, kept so seguirLoPendiente can start ServicioLocal. It is null until
     * iniciar runs, and then the service is simply not started.
     */
    internal var contexto: Context? = null
    private var carpeta: File? = null
    /**
     * With SupervisorJob, a failing launch such as a single pausar or quitar task does not cancel
     * the other coroutines in alcance.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    /**
     * The single job that drains the queue. seguirLoPendiente checks isActive so only one runs at
     * a time, and pausar and quitar cancel it when their entry is the one downloading.
     */
    private var trabajo: Job? = null

    /** Tamaño de cada tramo que se pide por Range. */
    private const val TRAMO = 4 * 1024 * 1024

    /** Tramos que se piden en paralelo. */
    private const val A_LA_VEZ = 4

    /**
     * One shared client. The 60 s read timeout applies to each socket read, not to a whole 4 MiB
     * tramo.
     */
    private val red = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Matches a URL whose host, with any subdomains, is one of the listed debrid domains, or a URL
     * containing a /resolve/<service>/ path. sePuede uses it to accept plain http links.
     */
    private val DEL_DEBRID = Regex(
        "^https?://([^/]+\\.)?(real-debrid\\.com|rdeb\\.io|alldebrid\\.com|" +
            "debrid\\.it|premiumize\\.me|torbox\\.app|tb-cdn\\.st|" +
            "debrid-link\\.(fr|com)|offcloud\\.com)/" +
            "|/resolve/(realdebrid|alldebrid|premiumize|torbox|debridlink|offcloud)/",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Key under which Datos keeps the index, as an object with a "guardados" array.
     */
    private const val INDICE = "local_indice"

    /**
     * Immutable entry: every change is a copy made inside cambiar. clave detects duplicates in
     * anadir, id names the file "<id>.psl" and the address, cuando is in seconds, and tamano stays
     * 0 until bajar learns the real size.
     */
    data class Guardado(
        val id: String,
        val clave: String,
        val tipo: String,
        val tmdb: String,
        val temporada: Int?,
        val episodio: Int?,
        val titulo: String,
        val fichero: String,
        val tamano: Long,
        val bajado: Long,
        val estado: String,
        val resolucion: String,
        val idiomas: List<String>,
        val audio: String,
        val rango: String,
        val cuando: Long,
        val error: String = "",
        /** El enlace de origen, para volver a bajarlo. */
        val origen: JSONObject = JSONObject(),
    ) {
        /**
         * temporada and episodio are written as JSON null, not left out, so de can tell null apart
         * from 0.
         */
        fun json() = JSONObject()
            .put("id", id)
            .put("clave", clave)
            .put("tipo", tipo)
            .put("tmdb", tmdb)
            .put("temporada", temporada ?: JSONObject.NULL)
            .put("episodio", episodio ?: JSONObject.NULL)
            .put("titulo", titulo)
            .put("fichero", fichero)
            .put("tamano", tamano)
            .put("bajado", bajado)
            .put("estado", estado)
            .put("resolucion", resolucion)
            .put("idiomas", JSONArray(idiomas))
            .put("audio", audio)
            .put("rango", rango)
            .put("cuando", cuando)
            .put("error", error)
            .put("origen", origen)

        companion object {
            // Missing fields fall back to "" or 0, and origen to an empty object; enlaceDe would
            // turn an empty origen into an Enlace without url or magnet.
            fun de(o: JSONObject) = Guardado(
                id = o.optString("id"),
                clave = o.optString("clave"),
                tipo = o.optString("tipo"),
                tmdb = o.optString("tmdb"),
                temporada = if (o.isNull("temporada")) null else o.optInt("temporada"),
                episodio = if (o.isNull("episodio")) null else o.optInt("episodio"),
                titulo = o.optString("titulo"),
                fichero = o.optString("fichero"),
                tamano = o.optLong("tamano"),
                bajado = o.optLong("bajado"),
                estado = o.optString("estado"),
                resolucion = o.optString("resolucion"),
                idiomas = o.optJSONArray("idiomas")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }
                } ?: emptyList(),
                audio = o.optString("audio"),
                rango = o.optString("rango"),
                cuando = o.optLong("cuando"),
                error = o.optString("error"),
                origen = o.optJSONObject("origen") ?: JSONObject(),
            )
        }
    }

    /** Una obra con algo guardado; [cuando] es el del guardado más reciente. */
    data class ObraLocal(val tipo: String, val tmdb: String, val titulo: String, val cuando: Long)

    /**
     * Con vídeo en marcha solo se baja si su salud lo permite: se cede por
     * debajo de 0.5 y no se vuelve a bajar hasta pasar de 0.8.
     */
    internal fun hayHolgura(): Boolean {
        /**
         * Downloads are throttled only while reproduciendo() is true and viendo is false.
         * Otherwise cediendo is reset and there is always holgura.
         */
        val viendosinver = reproduciendo() && !viendo
        if (!viendosinver) { cediendo = false; return true }
        val k = saludDelVideo ?: return false
        /**
         * Trace: with k at 0.6 the download continues; when it drops to 0.45 it yields. At 0.7 it
         * still yields, because once yielding it needs more than 0.8; at 0.85 it resumes.
         */
        cediendo = if (cediendo) k < 0.80 else k < 0.50
        return !cediendo
    }

    /** Espera hasta 20 s a que haya holgura; si no llega, se corta la bajada. */
    internal suspend fun cederAlVideo() {
        // Checks once a second. After 20 s without holgura it throws PorElVideo, which bajar turns
        // back into "en cola" after releasing the writer, so a later attempt resumes from
        // esc.desde.
        if (hayHolgura()) return
        val hasta = System.currentTimeMillis() + 20000
        do {
            if (System.currentTimeMillis() >= hasta) throw PorElVideo()
            delay(1000L)
        } while (!hayHolgura())
    }

    /** Si caben [archivo] bytes dejando libre el [MARGEN]. */
    private fun cabe(archivo: Long): Boolean {
        // Without carpeta there is nothing to measure, and the answer is yes. Example: with 500 MB
        // usable and archivo 450 MB, 50 MB would remain, which is below the 70 MB MARGEN
        // (73,400,320 = 70 × 1,048,576), so false.
        val libre = carpeta?.usableSpace ?: return true
        return libre - archivo >= MARGEN
    }

    /** Espacio (70 MB) que se deja siempre libre. */
    private const val MARGEN = 73_400_320L

    /**
     * Sets up the folder, reloads the index and restores every entry.
     */
    fun iniciar(context: Context) {
        contexto = context.applicationContext
        val d = File(context.filesDir, "local").apply { mkdirs() }
        this.carpeta = d

        LocalFichas.iniciar(context)
        // A missing index gives an empty array; entries that are not objects are skipped.
        val a = Datos.leer(INDICE).optJSONArray("guardados") ?: JSONArray()
        // Cleared first so that a second call does not duplicate entries.
        lista.clear()
        var conError = 0
        for (i in 0 until a.length()) {
            val g = Guardado.de(a.optJSONObject(i) ?: continue)
            /* Lo que no está listo vuelve a la cola; lo que dio error, desde cero. */
            if (g.estado == "listo") { lista.add(g); continue }

            // Error entries lose their file and bajado and start again from byte 0. Any other
            // state that is not listo, including "pausado" and an interrupted "bajando", becomes
            // "en cola" and keeps bajado, so the Escritor can resume from its desde.
            if (g.estado == "error") {
                conError++
                runCatching { fichero(g.id).delete() }
                lista.add(g.copy(bajado = 0, estado = "en cola", error = ""))
            } else {
                lista.add(g.copy(estado = "en cola"))
            }
        }
        // The index is rewritten here only when error entries were reset; the other requeued
        // states reach disk at the next cambiar.
        if (conError > 0) {
            guardarIndice()
            Log.i("PlayerStream", "Local: $conError con error, otra vez desde cero")
        }

        seguirLoPendiente()
        // The self-test runs only when that debug property is set, and it runs in the background
        // on alcance.
        if (FfmpegVideo.prop("debug.playerstream.probar_local")) {
            alcance.launch { probarLaCaja() }
        }
    }

    /**
     * Prueba de la caja: escribe con un corte a medias, hace 200 lecturas
     * sueltas y comprueba que un byte cambiado en disco no se abre.
     */
    internal fun probarLaCaja() {
        // 3.5 MiB is 3,670,016 bytes of seeded random data, so every run is the same. The first
        // writer stops at 2,098,386 bytes, a little past 2 MiB, and the second writer reports
        // through desde where it picks up. The log prints desde divided by 1,048,576.
        val fichero = fichero("prueba")
        try {
            val tamano = (3.5 * 1048576).toLong()
            fichero.delete()
            val orig = ByteArray(tamano.toInt())
            Random(7L).nextBytes(orig)
            /* Se corta a medio bloque y lo sigue otro escritor. */
            val e1 = CajaLocal.Escritor(fichero, tamano)
            e1.escribir(orig, 0, 2_098_386)
            e1.soltar()
            val e2 = CajaLocal.Escritor(fichero, tamano)
            val desde = e2.desde
            e2.escribir(orig, desde.toInt(), (tamano - desde).toInt())
            e2.acabar()

            val lector = CajaLocal.Lector(fichero)
            val dst = ByteBuffer.allocateDirect(300_000)
            val rnd = Random(3L)
            var malas = 0
            try { repeat(200) {
                // Offsets fall anywhere in the data and lengths run from 1 to 299,999, so they fit
                // the 300,000-byte buffer. Only the bien bytes the reader returned are compared.
                val off = (rnd.nextDouble() * (tamano - 1)).toLong()
                val pedido = rnd.nextInt(299_999) + 1
                val bien = lector.leer(off, pedido, dst, 0)
                if ((0 until bien).any { dst.get(it) != orig[(it + off).toInt()] }) malas++
            } } finally { lector.cerrar() }

            /* Un byte cambiado en disco no tiene que poder leerse. */
            RandomAccessFile(fichero, "rw").use {
                // Overwrites the byte at offset 56 and then tries to open and read. If cambioVale
                // is true, the change went unnoticed, and the log marks that case as "(mal)".
                it.seek(56)
                it.write(0x55)
            }
            val cambioVale = runCatching {
                val l2 = CajaLocal.Lector(fichero)
                try { l2.leer(10, 10, dst, 0) } finally { l2.cerrar() }
            }.isSuccess
            Log.i(
                "PlayerStream",
                "Local prueba: sigui\u00f3 por ${desde / 1048576} bloques; ${if (malas == 0) "200 lecturas bien" else "$malas MAL"}; cambiado ${if (cambioVale) "SE ABRE (mal)" else "no se abre (bien)"}; ${fichero.length()} bytes en disco para $tamano",
            )
        } catch (e: Exception) {
            Log.w("PlayerStream", "Local prueba: fallo ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // The test file is removed whatever the outcome.
            fichero.delete()
        }
    }

    /** Pone un enlace en la cola de Local. */
    suspend fun anadir(
        tipo: String,
        tmdb: String,
        temporada: Int?,
        episodio: Int?,
        titulo: String,
        enlace: Enlace,
    ): Int {
        if (!sePuede(enlace)) return NO_SE_PUEDE

        // Example: "serie", "123", season 1, episode 2, fichero "a.mkv", size 1000 gives
        // "serie/123/1/2|a.mkv|1000". A film leaves both slots empty, as in
        // "pelicula/5//|a.mkv|1000".
        val clave = "$tipo/$tmdb/${temporada ?: ""}/${episodio ?: ""}|" +
            "${enlace.fichero}|${enlace.tamano}"
        lista.firstOrNull { it.clave == clave }?.let { return if (it.estado == "listo") YA_ESTA else YA_SE_GUARDA }
        // An unknown size (0) skips this check. Otherwise the file must fit together with what the
        // queue still has to download.
        if (enlace.tamano > 0 && !cabe(enlace.tamano + pendiente())) return NO_CABE

        // 8 random bytes become 16 lowercase hex characters, used as the file name and the address
        // suffix.
        val bytes = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val id = bytes.joinToString("") { "%02x".format(it) }

        // origen stores what enlaceDe needs to rebuild the Enlace later; absent values are written
        // as JSON null.
        val origen = JSONObject()
            .put("addon", enlace.addon)
            .put("nombre_addon", enlace.nombreAddon)
            .put("url", enlace.url ?: JSONObject.NULL)
            .put("magnet", enlace.magnet ?: JSONObject.NULL)
            .put("hoster", enlace.hoster)
            .put("indice", enlace.indice ?: JSONObject.NULL)
            .put("fichero", enlace.fichero)
            .put("sin_nombre", enlace.sinNombre)
            .put("cabeceras", JSONObject(enlace.cabeceras))

        val g = Guardado(
            id = id,
            clave = clave,
            tipo = tipo,
            tmdb = tmdb,
            temporada = temporada,
            episodio = episodio,
            titulo = titulo,
            fichero = enlace.fichero,
            tamano = enlace.tamano,
            bajado = 0,
            estado = "en cola",
            resolucion = enlace.resolucion,
            idiomas = enlace.idiomas,
            audio = enlace.audio,
            rango = enlace.rango,
            cuando = System.currentTimeMillis() / 1000,
            origen = origen,
        )
        // The new entry is handed over on the main thread, the same thread where cambiar edits
        // lista.
        withContext(Dispatchers.Main) { LocalAnadir4(g)() }
        seguirLoPendiente()
        LocalFichas.guardarLuego(tipo, tmdb)
        return GUARDANDO
    }

    /** Deja la bajada en pausa; en la lista se queda. */
    fun pausar(id: String) {
        // The job is cancelled only when this entry is the one downloading. It ends up
        // "pausado", and the queue loop starts again for the rest.
        if (lista.firstOrNull { it.id == id }?.estado == "bajando") trabajo?.cancel()
        // Runs in alcance because cambiar switches to Main and suspends. If the job was cancelled,
        // bajar's own handler may have already set "pausado", and this copy sets it again.
        alcance.launch {
            cambiar(id) { it.copy(estado = "pausado") }
            seguirLoPendiente()
        }
    }

    /** Vuelve a poner en cola algo pausado o con error. */
    fun seguir(id: String) {
        // Also clears SIN_ESPACIO, so an entry paused for lack of space tries again.
        alcance.launch {
            cambiar(id) { it.copy(estado = "en cola", error = "") }
            seguirLoPendiente()
        }
    }

    /**
     * Unlike pausar, removal happens at once, before the cancelled job reacts. The job's later
     * cambiar then finds no entry and does nothing, and the file deletion runs on IO.
     */
    fun quitar(id: String) {
        val actual = lista.firstOrNull { it.id == id }
        if (actual?.estado == "bajando") trabajo?.cancel()

        lista.removeAll { it.id == id }
        guardarIndice()
        version += 1
        seguirLoPendiente()
        alcance.launch { runCatching { fichero(id).delete() } }
    }

    /** Si no hay nada bajando y queda algo en cola, arranca el servicio y la bajada. */
    fun seguirLoPendiente() {
        // Returns early while a job is active; a job that ended leaves isActive false, and a new
        // one can start.
        if (trabajo?.isActive == true) return
        if (lista.none { it.estado == "en cola" }) return
        contexto?.let { ServicioLocal.empezar(it) }
        // Each round takes the first "en cola" entry in list order. The loop ends when none is
        // left. bajar handles every failure except cancellation, so one bad entry does not stop
        // the rest.
        trabajo = alcance.launch {
            while (true) {
                val siguiente = lista.firstOrNull { it.estado == "en cola" } ?: break
                bajar(siguiente)
            }
        }
    }

    fun es(direccion: String?): Boolean = direccion != null && direccion.startsWith(PREFIJO)

    fun sePuede(enlace: Enlace): Boolean {
        // Rejects addresses that are already local, torrents and AceStream. Bots links are always
        // accepted. Any other link needs an http URL that is not from Servidor and must be a
        // hoster while some Debrid account exists, be marked enElDebrid, or match DEL_DEBRID.
        if (es(enlace.url) || enlace.torrent || AceStream.es(enlace.url)) return false
        if (Bots.es(enlace)) return true
        val url = enlace.url ?: return false
        if (Servidor.es(url) || !url.startsWith("http")) return false
        return (enlace.hoster && Debrid.hayAlguno()) || enlace.enElDebrid || DEL_DEBRID.containsMatchIn(url)
    }

    /** El lector del fichero guardado y su nombre. */
    fun abrir(direccion: String): Pair<CajaLocal.Lector, String> {
        // Only a listo entry opens; anything else throws. The Lector comes back open, and the
        // caller closes it with cerrar.
        val id = direccion.removePrefix(PREFIJO)
        val g = lista.firstOrNull { it.id == id && it.estado == "listo" } ?: error("Ya no est\u00e1 en Local.")
        return CajaLocal.Lector(fichero(id)) to g.fichero
    }

    /** Los enlaces de lo guardado para una película o un episodio. */
    fun enlaces(tipo: String, tmdb: String, temporada: Int?, episodio: Int?): List<Enlace> =
        lista.filter {
            // Films match on tipo and tmdb alone; other types also need the same season and
            // episode. The size label uses decimal units with a dot: 1,500,000,000 bytes shows as
            // "1.5GB".
            it.estado == "listo" && it.tipo == tipo && it.tmdb == tmdb &&
                (tipo == "pelicula" || (it.temporada == temporada && it.episodio == episodio))
        }.map { g ->
            Enlace(
                ADDON, "Local", "$PREFIJO${g.id}", null, false, null, emptyMap(), g.idiomas, g.resolucion,
                String.format(Locale.ROOT, "%.1fGB", g.tamano / 1E09), g.fichero, false, g.rango, g.audio,
                false, false, "$PREFIJO${g.id}", g.tamano,
            )
        }

    /** Las obras con algo listo, la más reciente primero. */
    fun obras(tipo: String? = null): List<ObraLocal> =
        lista.filter { it.estado == "listo" && (tipo == null || it.tipo == tipo) }
            .groupBy { it.tipo to it.tmdb }
            .map { (clave, guardados) ->
                ObraLocal(clave.first, clave.second, guardados.first().titulo, guardados.maxOf { it.cuando })
            }
            .sortedByDescending { it.cuando }

    /**
     * Every entry's data is in "<id>.psl" inside carpeta.
     */
    internal fun fichero(id: String): File = File(carpeta ?: error("Local sin iniciar"), "$id.psl")

    /**
     * Runs on Main so that all edits to lista happen on one thread. An unknown id, for example one
     * already removed, is ignored; otherwise the index is saved after every change.
     */
    internal suspend fun cambiar(id: String, cambio: (Guardado) -> Guardado) {
        withContext(Dispatchers.Main) {
            val i = lista.indexOfFirst { it.id == id }
            if (i >= 0) {
                lista[i] = cambio(lista[i])
                guardarIndice()
            }
        }
    }

    /**
     * A JSON null or empty url or magnet becomes null. Display fields stay empty because only the
     * download needs this Enlace.
     */
    private fun enlaceDe(o: JSONObject): Enlace {
        val cabeceras = o.optJSONObject("cabeceras")?.let { c ->
            c.keys().asSequence().associateWith { c.optString(it) }
        } ?: emptyMap()
        val url = if (o.isNull("url")) null else o.optString("url").ifEmpty { null }
        val magnet = if (o.isNull("magnet")) null else o.optString("magnet").ifEmpty { null }
        val indice = if (o.isNull("indice")) null else o.optInt("indice")
        return Enlace(
            o.optString("addon"), o.optString("nombre_addon"), url, magnet, o.optBoolean("hoster"), indice,
            cabeceras, emptyList(), "", "", o.optString("fichero"), o.optBoolean("sin_nombre"), "", "",
            false, false, "", 0L,
        )
    }

    /** Baja [total] bytes por tramos de [TRAMO], [A_LA_VEZ] en paralelo, escritos en orden. */
    private suspend fun aTramos(
        id: String,
        escritor: CajaLocal.Escritor,
        total: Long,
        leer: suspend (Long, Int) -> ByteArray,
    ) = coroutineScope {
        // Each round starts up to 4 async reads of 4 MiB from hecho and awaits them in order, so
        // the writer gets bytes sequentially. Example: total 10 MiB and hecho 0 give reads at 0, 4
        // and 8 MiB of 4, 4 and 2 MiB, all in one round. A short read throws, and coroutineScope
        // cancels the sibling reads.
        val vigia = Vigia().apply { mirado = escritor.desde }
        var hecho = escritor.desde
        var ultimo = System.currentTimeMillis()
        while (hecho < total) {
            ensureActive()
            cederAlVideo()
            val tramos = (0 until A_LA_VEZ)
                .map { hecho + it.toLong() * TRAMO }
                .filter { it < total }
                .map { desde ->
                    val largo = minOf(TRAMO.toLong(), total - desde).toInt()
                    largo to async { leer(desde, largo) }
                }
            for ((largo, tramo) in tramos) {
                val bytes = tramo.await()
                if (bytes.size != largo) throw IOException("La descarga se ha cortado")
                escritor.escribir(bytes, 0, bytes.size)
                hecho += bytes.size
                vigilar(vigia, hecho)
            }
            // Progress is pushed at most once per second, between rounds; bajar sets the final
            // bajado.
            if (System.currentTimeMillis() - ultimo > 1000L) {
                ultimo = System.currentTimeMillis()
                val bajado = hecho
                cambiar(id) { it.copy(bajado = bajado) }
            }
        }
    }

    internal suspend fun bajar(g: Guardado) {
        // Sends a Range request with the link's own headers; callers close the Response with use.
        fun pedir(url: String, enlace: Enlace, rango: String): Response {
            val peticion = Request.Builder().url(url).header("Range", rango)
            for ((nombre, valor) in enlace.cabeceras) peticion.header(nombre, valor)
            return red.newCall(peticion.build()).execute()
        }

        cambiar(g.id) { it.copy(estado = "bajando", error = "") }
        // Non-null only while a file is open and unfinished, so the catch blocks can release it.
        // It is set back to null after acabar so a later failure does not release it again.
        var escritor: CajaLocal.Escritor? = null
        try {
            val enlace = enlaceDe(g.origen)
            if (Bots.es(enlace)) {
                val pedido = Bots.conseguir(enlace)
                try {
                    // Bots path: the part sizes and a reader locate the content. donde then
                    // supplies its offset, length, name and an optional compressed form.
                    val visto = Dentro.deLasPartes(pedido.partes.map { it.tamano }) { desde, largo ->
                        leerDeTelegram(pedido.partes, desde, largo)
                    }
                    val partes = partesVistas(pedido.partes, visto)
                    val donde = visto.donde
                    val largo = donde.largo
                    val esc = CajaLocal.Escritor(fichero(g.id), largo)
                    escritor = esc
                    cambiar(g.id) {
                        val nombre = donde.nombre?.takeIf { n -> n.isNotEmpty() }
                            ?: pedido.nombre.ifEmpty { it.fichero }
                        it.copy(fichero = nombre, tamano = largo, bajado = esc.desde)
                    }
                    // Only the remainder after esc.desde needs to fit.
                    if (!cabe(largo - esc.desde)) throw SinEspacio()
                    val descomprimido = donde.comprimido?.let {
                        Descomprimido(it, { desde, n -> leerDeTelegram(partes, desde, n) }, false)
                    }
                    try {
                        aTramos(g.id, esc, largo) { desde, n ->
                            if (descomprimido == null) {
                                leerDeTelegram(partes, donde.desde + desde, n)
                            } else {
                                val buffer = ByteBuffer.allocate(n)
                                buffer.array().copyOf(descomprimido.leer(desde, n, buffer, 0) { true })
                            }
                        }
                    } finally {
                        descomprimido?.cerrar()
                    }
                    esc.acabar()
                    escritor = null
                    cambiar(g.id) { it.copy(bajado = largo, estado = "listo") }
                    version += 1
                    Log.i("PlayerStream", "Local: guardado ${g.id} de Telegram (${"%.2f".format(largo / 1E09)} GB)")
                } finally {
                    // pedido.borrar runs on success, failure and cancellation alike.
                    runCatching { pedido.borrar() }
                }
                return
            }

            val (url, nombre) = Enlaces.direccion(enlace)
            var rangos = false
            // The probe asks for one byte. A 206 means ranges work, and the size is read after the
            // slash: "bytes 0-0/734003200" gives 734003200. Otherwise a 200 with a positive
            // Content-Length is used, and anything else fails the download.
            val total = pedir(url, enlace, "bytes=0-0").use { r ->
                rangos = r.code == 206
                r.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                    ?: r.body?.contentLength()?.takeIf { r.code == 200 && it > 0 }
                    ?: throw IOException("El servidor no dice el tama\u00f1o (HTTP ${r.code})")
            }
            val esc = CajaLocal.Escritor(fichero(g.id), total)
            escritor = esc
            cambiar(g.id) { it.copy(fichero = nombre.ifEmpty { it.fichero }, tamano = total, bajado = esc.desde) }
            if (!cabe(total - esc.desde)) throw SinEspacio()
            if (rangos) {
                aTramos(g.id, esc, total) { desde, largo ->
                    pedir(url, enlace, "bytes=$desde-${desde + largo - 1}").use { r ->
                        if (r.code != 206) throw IOException("El servidor no da el tramo (HTTP ${r.code})")
                        (r.body ?: throw IOException("Sin datos")).bytes()
                    }
                }
            } else if (esc.desde < total) {
                /* Sin Range por tramos: se baja seguido desde donde se quedó. */
                pedir(url, enlace, "bytes=${esc.desde}-").use { r ->
                    if (r.code != 206 && (r.code != 200 || esc.desde != 0L)) {
                        // A 200 is accepted only when starting from byte 0, because a full body
                        // cannot be appended to a partial file.
                        throw IOException("El servidor no deja seguir la descarga (HTTP ${r.code})")
                    }
                    val entrada = (r.body ?: throw IOException("Sin datos")).byteStream()
                    val buf = ByteArray(262144)
                    var hecho = esc.desde
                    var ultimo = System.currentTimeMillis()
                    val vigia = Vigia().apply { mirado = esc.desde }
                    while (true) {
                        // Same yielding, space check and once-a-second progress as aTramos,
                        // reading 256 KiB at a time.
                        currentCoroutineContext().ensureActive()
                        cederAlVideo()
                        val leidos = entrada.read(buf)
                        if (leidos < 0) break
                        esc.escribir(buf, 0, leidos)
                        hecho += leidos
                        vigilar(vigia, hecho)
                        if (System.currentTimeMillis() - ultimo > 1000L) {
                            ultimo = System.currentTimeMillis()
                            val bajado = hecho
                            cambiar(g.id) { it.copy(bajado = bajado) }
                        }
                    }
                    // If the stream ends before total, that counts as a cut download.
                    if (hecho < total) throw IOException("La descarga se ha cortado")
                }
            }
            esc.acabar()
            escritor = null
            cambiar(g.id) { it.copy(bajado = total, estado = "listo") }
            version += 1
            Log.i("PlayerStream", "Local: guardado ${g.id} (${"%.2f".format(total / 1E09)} GB)")
        } catch (e: CancellationException) {
            escritor?.soltar()
            withContext(NonCancellable) {
                cambiar(g.id) { if (it.estado == "bajando") it.copy(estado = "pausado") else it }
            }
            throw e
        } catch (e: PorElVideo) {
            escritor?.soltar()
            cambiar(g.id) { it.copy(estado = "en cola") }
        } catch (e: SinEspacio) {
            escritor?.soltar()
            Log.w("PlayerStream", "Local: ${g.id}: no cabe en el dispositivo")
            cambiar(g.id) { it.copy(estado = "pausado", error = SIN_ESPACIO) }
        } catch (e: Exception) {
            escritor?.soltar()
            Log.w("PlayerStream", "Local: ${g.id}: ${e.message}")
            cambiar(g.id) { it.copy(estado = "error", error = e.message ?: e.javaClass.simpleName) }
        }
    }

    /**
     * Serialises a snapshot of lista, in list order, as the "guardados" array.
     */
    internal fun guardarIndice() {
        val json = ArrayList<JSONObject>(lista.size).apply { for (g in lista) add(g.json()) }
        Datos.guardar(INDICE) { JSONObject().put("guardados", JSONArray(json)) }
    }

    /** Bytes que faltan por bajar de lo que está en cola o bajando. */
    private fun pendiente(): Long = lista
        .filter { it.estado == "en cola" || it.estado == "bajando" }
        .sumOf { (it.tamano - it.bajado).coerceAtLeast(0) }
}
