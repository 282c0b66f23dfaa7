package com.zaldetec.nativa.datos

import android.content.Context
import android.os.Build
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.FichaTvdb
import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.AvataresPropios
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/**
 * La limpieza del día: una pasada por jornada que borra de la caché lo que
 * pasó su plazo o su tope, y deja en el log cuánto ocupaba antes y después.
 */
object Limpieza {

    private const val SELLO = "limpieza.txt"

    /** Un único hilo propio, daemon y con prioridad de fondo. */
    private val hilo: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread({
            // setThreadPriority acts on the calling thread, so it has to run inside the new
            // thread, before the task.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            r.run()
        }, "PS-limpieza").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * With SupervisorJob, one failed launch doesn't cancel the scope or later passes.
     */
    private val alcance = CoroutineScope(SupervisorJob() + hilo + Seguro)

    /** Una sola pasada a la vez por carpeta. */
    @Volatile private var subsEnCurso: Job? = null
    @Volatile private var tvdbEnCurso: Job? = null

    @Volatile private var ctx: Context? = null

    /** Modo prueba ("llenar:N", con ":solo" al final para no limpiar después). */
    @Volatile var prueba: String? = null

    /** Al arrancar, en el hilo de fondo: como mucho una limpieza por día,
     *  salvo en modo prueba. */
    suspend fun alArrancar(context: Context) {
        withContext(hilo) {
            try {
                // This runs before the daily check, so it runs on every start.
                Actualizaciones.limpiarSobrante(context)
                val modoPrueba = prueba
                val ahora = System.currentTimeMillis() / 1000
                val sello = File(context.cacheDir, SELLO)
                val ultima = try {
                    sello.readText().trim().toLong()
                } catch (e: Exception) {
                    0L
                }
                // A missing or unreadable stamp gives 0, and a clock set backwards gives a
                // negative gap; both fall outside 0..86_399 s, so the pass runs. In test mode this
                // check is skipped.
                if (modoPrueba == null && ahora - ultima in 0 until 86_400L) {
                    Log.i(
                        "PlayerStream",
                        "Limpieza: la de hoy ya está hecha (hace ${(ahora - ultima) / 3_600} h)"
                    )
                    return@withContext
                }
                try {
                    // The stamp is written before cleaning, so a pass that fails halfway is not
                    // retried until the next day. A failed write is ignored.
                    sello.writeText(ahora.toString())
                } catch (e: Exception) {
                }
                if (modoPrueba != null && modoPrueba.startsWith("llenar:")) {
                    // "llenar:N": N fichas de prueba (4000 si falta o no es un número).
                    val cant = modoPrueba.split(':').getOrNull(1)?.toIntOrNull() ?: 4000
                    val espera = if (modoPrueba.endsWith(":solo")) 45_000L else 2_000L
                    llenarDePrueba(context, cant, espera)
                }
                // Any test string ending in ":solo" skips cleaning, with or without the llenar
                // prefix.
                if (modoPrueba != null && modoPrueba.endsWith(":solo")) return@withContext
                limpiarTodo(context)
            } catch (e: Exception) {
                Log.w("PlayerStream", "Limpieza: ${e.javaClass.simpleName} ${e.message ?: ""}")
            }
        }
    }

    /** Tamaño legible: en MB desde 1 MB, si no en KB. */
    private fun kb(bytes: Long): String = when {
        // Integer division truncates: 1_572_864 bytes shows as "1 MB", and 1_048_575 bytes as
        // "1023 KB".
        bytes >= 1_048_576 -> "${bytes / 1_048_576} MB"
        else -> "${bytes / 1024} KB"
    }

    private suspend fun limpiarTodo(context: Context) {
        // uptimeMillis measures the duration without being affected by changes to the wall clock.
        val t0 = android.os.SystemClock.uptimeMillis()
        val ahora = System.currentTimeMillis() / 1000
        val libreAntes = ocupado(context)
        val quedo = mutableListOf<String>()
        fun apuntar(nombre: String, bytes: Long) {
            if (bytes > 0) quedo += "$nombre ${kb(bytes)}"
        }
        // Se espera hasta dos minutos a que Tmdb termine de cargar.
        val esperaTmdb = android.os.SystemClock.uptimeMillis() + 120_000
        // It polls every second for up to 120_000 ms. If Tmdb never loads, only the TMDB step is
        // skipped.
        while (!Tmdb.estaCargado && android.os.SystemClock.uptimeMillis() < esperaTmdb) {
            kotlinx.coroutines.delay(1_000)
        }
        if (Tmdb.estaCargado) {
            val cuantas = Tmdb.limpiarAlDia()
            if (cuantas > 0) {
                quedo += "fichas $cuantas obras " +
                    "(tmdb.json queda en ${kb(java.io.File(context.cacheDir, "tmdb.json").length())})"
            }
        }
        ImagenesTvdb.limpiarAlDia().takeIf { it > 0 }?.let { quedo += "carteles de TheTVDB $it obras" }
        apuntar("fichas de TheTVDB", tvdbFichas(context, ahora))
        apuntar("subtítulos", subtitulos(context, ahora))
        apuntar("catálogos de addons quitados", addons(context, ahora))
        // El calendario guardado se tira pasados ocho días.
        val sueltoViejo = java.io.File(context.cacheDir, "estrenos.json")
            .takeIf { it.exists() && ahora - it.lastModified() / 1000 > 8 * 86_400 }
        if (sueltoViejo != null) apuntar("Calendario viejo", borrar(listOf(sueltoViejo)))
        // Los trozos del conversor, pasado un día.
        apuntar(
            "trozos del conversor",
            borrar((java.io.File(context.cacheDir, "trozos").listFiles() ?: emptyArray())
                .filter { aMedias(it, ahora) })
        )
        // Restos de los bots: novedades de más de un día y catálogos de más de 30 días.
        val ahoraMs = ahora * 1000
        // The cutoffs are in ms. The Long literal keeps 30 × 24 × 3_600_000 = 2_592_000_000 from
        // overflowing Int.
        apuntar("bots", borrar(Bots.sobrantes(
            ahoraMs - 24 * 3_600_000L,
            ahoraMs - 30 * 24 * 3_600_000L,
        )))
        apuntar("copia de la caché", Mantenimiento.limpiarCopiaVieja(context))
        apuntar("avatares sin usar", avatares(context, ahora))
        // Los .tmp sueltos de la raíz de la caché, pasado un día.
        apuntar("a medias", borrar(
            (context.cacheDir.listFiles() ?: emptyArray())
                .filter { it.isFile && it.name.endsWith(".tmp") && aMedias(it, ahora) }
        ))
        val ocupaDespues = ocupado(context)
        val dt = android.os.SystemClock.uptimeMillis() - t0
        Log.i(
            "PlayerStream",
            "Limpieza del día: ${kb(libreAntes)} → ${kb(ocupaDespues)} en $dt ms" +
                if (quedo.isEmpty()) " (nada que quitar)" else " (fuera: ${quedo.joinToString(", ")})"
        )
    }

    /** Modo prueba: llena la caché con [cantidad] fichas de TMDB, 25.000
     *  carteles, fichas de TheTVDB, subtítulos, un addon abandonado y restos
     *  viejos. Tras [esperaParcialMs] cuenta cuántas de las protegidas siguen
     *  en las fichas. */
    private suspend fun llenarDePrueba(
        context: Context,
        cantidad: Int,
        esperaParcialMs: Long,
    ) {
        val t = android.os.SystemClock.uptimeMillis() + 120_000
        while (!Tmdb.estaCargado && android.os.SystemClock.uptimeMillis() < t) {
            kotlinx.coroutines.delay(1_000)
        }
        // Las protegidas se cuentan antes de llenar.
        val protegidas = protegidasRaiz()
        // This count is taken before filling, so it can be compared with the count after cleaning.
        val hayAntes = Tmdb.cuantasHay(protegidas)
        Tmdb.llenarDePrueba(cantidad)
        ImagenesTvdb.llenarDePrueba(25_000)
        val ahoraMs = System.currentTimeMillis()
        // 40 days = 3_456_000_000 ms, which is past Int range, hence the Long literal.
        val viejoMs = ahoraMs - 40 * 24 * 3_600_000L
        // 100 KB de relleno por archivo.
        val datos = ByteArray(100 * 1024) { 'x'.code.toByte() }
        val tvdb = java.io.File(context.cacheDir, "tvdb_fichas").apply { mkdirs() }
        // 600 × 102_400 = 61_440_000 bytes, which shows as about 59 MB. The 400 subtitles come to
        // 40_960_000 bytes, about 39 MB.
        repeat(600) { i ->
            val f = java.io.File(tvdb, "movie_${900_000_000 + i}.json")
            f.writeBytes(datos)
            // un tercio con 40 días, el resto entre 2 y 21 días
            f.setLastModified(
                if (i % 3 == 0) viejoMs else ahoraMs - (2 + i % 20) * 24 * 3_600_000L
            )
        }
        val subsDir = java.io.File(context.cacheDir, "subtitulos").apply { mkdirs() }
        repeat(400) { i ->
            val f = java.io.File(subsDir, "prueba${100_000 + i}.srt")
            f.writeBytes(datos)
            // uno de cada cuatro con 40 días, el resto entre 1 y 10 días
            f.setLastModified(
                if (i % 4 == 0) viejoMs else ahoraMs - (1 + i % 10) * 24 * 3_600_000L
            )
        }
        // Un catálogo de addon abandonado: carpeta vieja en addons.
        val hechura = java.io.File(context.cacheDir, "addons/zzprueba0000").apply { mkdirs() }
        java.io.File(hechura, "catalogo.json.gz").apply {
            writeBytes(datos)
            setLastModified(viejoMs)
        }
        // The folder date is set last because writing catalogo.json.gz inside it updates the
        // folder's own date.
        hechura.setLastModified(viejoMs)
        // Una actualización descargada que sobra.
        java.io.File(context.cacheDir, "actualizacion").apply { mkdirs() }
            .resolve("PlayerStream.apk").writeBytes(datos)
        // Un trozo viejo del conversor y un .tmp suelto de la caché raíz.
        java.io.File(context.cacheDir, "trozos").apply { mkdirs() }
            .resolve("prueba.ts").apply {
                writeBytes(datos)
                setLastModified(viejoMs)
            }
        java.io.File(context.cacheDir, "prueba_a_medias.json.tmp").apply {
            writeBytes(datos)
            setLastModified(viejoMs)
        }
        Log.i(
            "PlayerStream",
            "Limpieza (prueba): llena ($cantidad fichas, 25.000 carteles, 59 MB de " +
                "TheTVDB, 39 MB de subtítulos…); protegidas ${protegidas.size}, en " +
                "las fichas $hayAntes; ocupa ${kb(ocupado(context))}"
        )
        // Pasada la espera, cuenta cuántas protegidas sobrevivieron.
        alcance.launch {
            kotlinx.coroutines.delay(esperaParcialMs)
            val despues = Tmdb.cuantasHay(protegidas)
            Log.i(
                "PlayerStream",
                "Limpieza (prueba): después de limpiar, de las ${protegidas.size} " +
                    "protegidas siguen $despues (antes había $hayAntes)"
            )
        }
        Actualizaciones.limpiarSobrante(context)
    }

    /** Catálogos de addons: se borran las carpetas no puestas sin cambios en
     *  30 días (solo si la lista de puestas no está vacía), y en las demás los
     *  .tmp de más de un día. */
    private fun addons(ctx: Context, ahora: Long): Long {
        val carpetas = java.io.File(ctx.cacheDir, "addons").listFiles()
            ?.filter { it.isDirectory } ?: return 0L
        val puestas = Dedicados.carpetasPuestas()
        // With no installed folders listed, nothing is removed, because every folder would look
        // abandoned. 30 × 86_400 = 2_592_000 s.
        val candidatas = if (puestas.isEmpty()) emptyList() else
            carpetas.filter { it.name !in puestas && ahora - masNuevo(it) > 30 * 86_400 }
        // The .tmp files are taken only from folders that are not being deleted, so no byte is
        // counted twice.
        val gzSueltos = carpetas.filter { it !in candidatas }.flatMap { c ->
            (c.listFiles() ?: emptyArray()).filter {
                it.name.endsWith(".tmp") && aMedias(it, ahora)
            }
        }
        return borrar(candidatas + gzSueltos)
    }

    private fun avatares(ctx: Context, ahora: Long): Long {
        val archivos = java.io.File(ctx.filesDir, "avatares_propios")
            .listFiles()?.filter { it.isFile } ?: return 0L
        if (Perfiles.lista.isEmpty()) return 0L   // sin perfiles cargados no se sabe cuáles se usan
        val quedan = HashSet<String>()
        Perfiles.lista.forEach { p ->
            (listOfNotNull(p.propio) + p.creados).forEach {
                // Only file names are compared, not full paths.
                quedan += AvataresPropios.archivo(ctx, it).name
            }
        }
        return borrar(archivos.filter {
            it.name !in quedan && ahora - it.lastModified() / 1000 > 30 * 86_400
        })
    }

    private fun borrar(lista: Collection<java.io.File>): Long {
        var suma = 0L
        for (f in lista) {
            // Solo cuenta lo que de verdad se fue.
            val t = tamano(f)
            if (borrarSinSeguir(f)) suma += t
        }
        return suma
    }

    /** La fecha más reciente de la carpeta o de sus archivos, en segundos. */
    private fun masNuevo(c: java.io.File): Long {
        var m = c.lastModified()
        // Only direct children are checked, not deeper levels.
        c.listFiles()?.forEach { if (it.lastModified() > m) m = it.lastModified() }
        return m / 1000
    }

    /** ¿Lleva más de un día sin cambios? */
    private fun aMedias(archivo: java.io.File, ahora: Long) =
        ahora - archivo.lastModified() / 1000 > 24 * 3_600

    /** Las raíces de las fichas protegidas: las de inicio de Tmdb más las de
     *  todos los perfiles. */
    private fun protegidasRaiz(): Set<String> {
        val referenciadas: Set<String> = try {
            Tmdb.deInicio()
        } catch (e: Exception) {
            emptySet()
        }
        // Keys with no root are dropped.
        return (referenciadas + protegidasDeTodos()).mapNotNull { RecorteFichas.raiz(it) }.toSet()
    }

    /** Los subtítulos: 30 días y 20 MB como tope. */
    private fun subtitulos(ctx: Context, ahora: Long): Long {
        val piezas = (java.io.File(ctx.cacheDir, "subtitulos").listFiles() ?: return 0L)
            .filter { it.isFile }
        // The names that Recorte.deCarpeta returns are the ones deleted here. The cap is 20 ×
        // 1_048_576 = 20_971_520 bytes, and recienSegundos 21_600 s is 6 h.
        val conservar = Recorte.deCarpeta(piezas.map(::pieza), ahora, 30, 20L * 1_048_576, recienSegundos = 21_600L)
        return borrar(piezas.filter { it.name in conservar })
    }

    private fun pieza(f: java.io.File) = Pieza(f.name, f.lastModified() / 1000, f.length())

    /** Las fichas de TheTVDB: 30 días y 30 MB como tope, sin tocar las de
     *  las obras protegidas; los .tmp se van pasado un día. */
    private fun tvdbFichas(ctx: Context, ahora: Long): Long {
        val todos = (java.io.File(ctx.cacheDir, "tvdb_fichas").listFiles() ?: return 0L)
            .filter { it.isFile }
        // The first list holds the non-.tmp files, which go through Recorte; the second holds the
        // .tmp files.
        val (sueltas, partidosSueltos) = todos.partition { !it.name.endsWith(".tmp") }
        // Protected roots are turned into TheTVDB file names so they can match the names in the
        // folder.
        val protegidas = protegidasRaiz().mapTo(HashSet()) { FichaTvdb.archivoDe(it) }
        val guardar = Recorte.deCarpeta(
            sueltas.map(::pieza), ahora, 30, 30L * 1_048_576, protegidas,
        )
        return borrar(sueltas.filter { it.name in guardar } +
            partidosSueltos.filter { aMedias(it, ahora) })
    }

    /** Claves guardadas o en progreso de cada perfil y las obras locales;
     *  se reutilizan durante diez minutos. */
    @Volatile private var deTodos: Pair<Long, Set<String>>? = null

    fun protegidasDeTodos(): Set<String> {
        val vigente = deTodos
        // The set is reused for 600_000 ms (10 min), and the same instance is handed to every
        // caller.
        if (vigente != null && System.currentTimeMillis() - vigente.first < 10 * 60_000) return vigente.second
        val sumar = HashSet<String>()
        for (p in Perfiles.lista) {
            try {
                val g = Datos.leer("biblioteca_${p.id}").optJSONArray("guardados")
                if (g != null) for (i in 0 until g.length()) {
                    val c = g.optJSONObject(i)?.optString("clave").orEmpty()
                    if (c.isNotEmpty()) sumar += c
                }
                val claves = Datos.leer("progreso_${p.id}").keys()
                while (claves.hasNext()) sumar += claves.next()
            } catch (e: Exception) {
            }
        }
        for (lb in Local.lista) {
            // Keys take the form "movie/<tmdb>" or "tv/<tmdb>"; any tipo other than "pelicula"
            // counts as tv.
            sumar += "${if (lb.tipo == "pelicula") "movie" else "tv"}/${lb.tmdb}"
        }
        val out = sumar
        deTodos = System.currentTimeMillis() to out
        return out
    }

    /** Lo que ocupa la caché (sin torrents), los catálogos de los bots y la
     *  copia de la caché. */
    fun ocupado(ctx: Context): Long {
        var suma = 0L
        (ctx.cacheDir.listFiles() ?: emptyArray()).forEach {
            // Only the top-level "torrents" entry is excluded.
            if (it.name != "torrents") suma += tamano(it)
        }
        (File(ctx.filesDir, "bots").listFiles() ?: emptyArray()).forEach { f ->
            if (f.name.startsWith("catalogo_") || f.name.startsWith("bot_")) suma += tamano(f)
        }
        suma += tamano(Mantenimiento.copia(ctx))
        return suma
    }

    fun subtitulosLuego() {
        // Before iniciar sets ctx, these calls do nothing.
        val c = ctx ?: return
        val en = subsEnCurso
        if (en != null && en.isActive) return    // ya hay una pasada en marcha
        subsEnCurso = alcance.launch {
            try {
                val libre = subtitulos(c, System.currentTimeMillis() / 1000)
                if (libre > 0) {
                    Log.i("PlayerStream", "Limpieza: subtítulos, ${kb(libre)} fuera (tope 20 MB)")
                }
            } catch (e: Exception) {
            }
        }
    }

    fun tvdbFichasLuego() {
        val c = ctx ?: return
        val en = tvdbEnCurso
        if (en != null && en.isActive) return    // ya hay una pasada en marcha
        tvdbEnCurso = alcance.launch {
            try {
                val libre = tvdbFichas(c, System.currentTimeMillis() / 1000)
                if (libre > 0) {
                    Log.i("PlayerStream", "Limpieza: fichas de TheTVDB, ${kb(libre)} fuera (tope 30 MB)")
                }
            } catch (e: Exception) {
            }
        }
    }

    fun tamano(f: File): Long {
        // Un enlace no cuenta ni se sigue.
        if (esEnlace(f)) return 0L
        if (f.isDirectory) {
            var t = 0L
            f.listFiles()?.forEach { t += tamano(it) }
            return t
        }
        return f.length()
    }

    fun carpetaImagenes(): Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "coil3_disk_cache"

    fun iniciar(context: Context) {
        ctx = context.applicationContext
        // Tmdb pide a demanda las fichas protegidas de los perfiles y de lo local.
        Tmdb.protegidasDeOtros = { Limpieza.protegidasDeTodos() }
    }

    /** Borra un archivo o una carpeta entera sin entrar en los enlaces. */
    fun borrarSinSeguir(p: File): Boolean {
        // A link to a folder is removed as an entry; its target's contents are left alone.
        if (!esEnlace(p) && p.isDirectory) {
            p.listFiles()?.forEach { borrarSinSeguir(it) }
        }
        // This is true when the entry was removed or already gone. A folder whose children could
        // not all be deleted stays and gives false.
        return p.delete() || !p.exists()
    }

    /** ¿Es un enlace simbólico? Antes de la API 26 se compara la ruta
     *  canónica con la absoluta. */
    fun esEnlace(p: File): Boolean = try {
        if (Build.VERSION.SDK_INT >= 26) {
            Files.isSymbolicLink(p.toPath())
        } else {
            // The parent is made canonical first, so links higher up the path don't count; only p
            // itself can make the canonical and absolute paths differ.
            val carpeta = p.absoluteFile.parentFile?.canonicalFile
            carpeta != null && File(carpeta, p.name).canonicalPath !=
                File(carpeta, p.name).absolutePath
        }
    } catch (e: Exception) {
        // Treating it as a link means it is neither counted nor entered; borrarSinSeguir still
        // removes the entry itself.
        true   // ante la duda se trata como enlace
    }
}
