package com.zaldetec.nativa.datos

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zaldetec.nativa.ui.Traducir
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mantenimiento: borrar la caché con copia para poder restaurarla, el registro y el reinicio de la app.
 */
object Mantenimiento {
    /** Archivos y carpetas de caché que se borran: datos de TMDB y TVDB, addons, subtítulos y catálogos de los bots. */
    private fun aBorrar(context: Context): List<File> {
        val cache = context.cacheDir
        val bots = File(context.filesDir, "bots")
        val nube = listOf(File(cache, "tmdb.json"), File(cache, "tmdb_inicio.json"), File(cache, "tmdb_usos.tsv"),
            File(cache, "tvdb_imagenes.tsv"), File(cache, "tvdb_fichas"), File(cache, "addons"),
            File(cache, "subtitulos"))
        // listFiles returns null when the bots folder is missing, which gives no bot files.
        val becerros = bots.listFiles()?.filter { it.name.startsWith("catalogo_") || it.name.startsWith("bot_") } ?: emptyList()
        return nube + becerros
    }

    fun borrar(context: Context) {
        val caracol = copia(context)
        // Se queda solo la copia más reciente; lo borrado se mueve a ella.
        caracol.deleteRecursively(); caracol.mkdirs()
        for (origen in aBorrar(context)) {
            if (!origen.exists()) continue
            // Direct children of cacheDir go under "cache", everything else under "bots".
            // restaurar depends on these two folder names.
            val casa = if (origen.parentFile == context.cacheDir) "cache" else "bots"
            val destino = File(caracol, "$casa/${origen.name}")
            destino.parentFile?.mkdirs()
            // Si no se puede mover, se copia y se borra el original.
            if (!origen.renameTo(destino)) { origen.copyRecursively(destino); origen.deleteRecursively() }
        }
        // The timestamp is set after the move. It drives both fechaCopia and the 12-hour expiry in
        // limpiarCopiaVieja.
        caracol.setLastModified(System.currentTimeMillis())
    }

    fun copia(context: Context) = File(context.filesDir, "copia_cache")

    fun fechaCopia(context: Context): String {
        val c = copia(context)
        if (!c.exists()) return ""
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(c.lastModified()))
    }

    /** Guarda el registro, tapado, como texto plano. */
    fun guardarRegistro(context: Context): String {
        val fecha = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).format(Date())
        val nombre = "PlayerStream-registro-$fecha.txt"
        val s = Cuenta.taparRegistro(registro(3000))
        return Copia.guardar(context, nombre, s.toByteArray(Charsets.UTF_8), "text/plain")
    }

    fun hayCopia(context: Context): Boolean = copia(context).listFiles()?.isNotEmpty() == true

    /** Borra la copia de la caché si tiene 12 horas o más; devuelve los bytes liberados. */
    fun limpiarCopiaVieja(context: Context): Long {
        val c = copia(context)
        // 12 hours is 43,200,000 ms. A backup that is 11 h 59 min old is kept.
        if (!c.exists() || System.currentTimeMillis() - c.lastModified() < 12L * 60 * 60 * 1000) return 0L
        val bytes = Limpieza.tamano(c)
        c.deleteRecursively()
        // Integer division rounds down, so 5,500,000 bytes is reported as 5 MB.
        Log.i("PlayerStream", "Limpieza: la copia de la caché, de hace más de 12 horas, fuera (${bytes / 1048576} MB)")
        return bytes
    }

    suspend fun mandarRegistro(asunto: String, mensaje: String) {
        Cuenta.mandarRegistro(registro(3000), asunto, mensaje)
    }

    /** Las últimas [max] líneas del registro propio, más los últimos errores de Android de este proceso. */
    fun registro(max: Int = 400): String {
        val local = Log.lineas(max)
        // Errores del logcat de este proceso que no vienen del registro propio.
        val ajenos = try {
            // "-d" dumps the current buffer and exits, and "--pid" limits output to this process.
            val proceso = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "--pid=${android.os.Process.myPid()}"))
            val todas = ArrayList<String>()
            proceso.inputStream.bufferedReader().forEachLine { todas.add(it) }
            // The whole output is read before waiting, so a full pipe cannot block the process.
            proceso.waitFor()
            todas
                .filter { " E/" in it || "AndroidRuntime" in it }
                .filterNot { "PlayerStream" in it }.takeLast(100)
                .map { Log.tapar(it) }
        } catch (e: Exception) { emptyList() }
        val s = (if (ajenos.isEmpty()) local else local + listOf("", "— Errores de Android —") + ajenos).joinToString("\n")
        return s.ifEmpty { Traducir.t("Aún no hay nada en el registro.") }
    }

    /** Vuelve a abrir la app desde cero y termina el proceso actual. */
    fun reiniciar(activity: Activity) {
        val arranque = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        arranque.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(arranque)
        activity.finishAffinity()
        // The process only exits after the new task has been started and this one finished.
        Runtime.getRuntime().exit(0)
    }

    /** Devuelve a su sitio lo guardado en la copia de la caché y borra la copia. */
    fun restaurar(context: Context) {
        val caracol = copia(context)
        if (!hayCopia(context)) return
        // Current cache files are deleted first, so the restored copy does not mix with newer
        // files.
        for (f in aBorrar(context)) f.deleteRecursively()
        caracol.listFiles { f -> f.name == "cache" }?.firstOrNull()?.listFiles()?.forEach { origen ->
            val destino = File(context.cacheDir, origen.name)
            // If the copy fallback is used, the source is left in place, but the whole backup
            // folder is deleted at the end anyway.
            if (!origen.renameTo(destino)) origen.copyRecursively(destino)
        }
        caracol.listFiles { f -> f.name == "bots" }?.firstOrNull()?.listFiles()?.forEach { origen ->
            val destino = File(context.filesDir, "bots").also { it.mkdirs() }.let { File(it, origen.name) }
            if (!origen.renameTo(destino)) origen.copyRecursively(destino)
        }
        caracol.deleteRecursively()
    }
}
