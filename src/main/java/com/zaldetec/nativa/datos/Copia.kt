/*
 * Builds, saves, lists and reads back JSON backups of a profile's saved library and viewing
 * progress. exportar serializes Biblioteca.guardados and Progreso.crudo() into a root object
 * tagged with playerstream = biblioteca, and guardar writes those bytes under Downloads. buscar
 * lists the saved .json backups. On import, leer pulls at most TOPE bytes from a chosen Uri, and
 * leerCopia checks the tag, filters every entry by key pattern and timestamp and counts the
 * rejects. juntar then hands the surviving maps to Biblioteca.juntar and Progreso.juntar.
 * sinEnlace is shared by export and import, so the v field is stripped in both directions.
 */
package com.zaldetec.nativa.datos

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex

object Copia {
    /**
     * Written as the root version field by exportar; leerCopia never reads it back.
     */
    const val VERSION = 1
    
    /** Tamaño máximo de una copia, en bytes. */
    const val TOPE = 20 * 1024 * 1024L
    
    /**
     * Subfolder name used for the MediaStore relative_path, the pre-Android 10 app folder and the
     * buscar prefix filter alike.
     */
    private const val CARPETA = "PlayerStream"
    
    /**
     * Library keys are movie/ or tv/ plus 1 to 100 characters with no slash or whitespace, e.g.
     * tv/1399.
     */
    private val CLAVE_BIBLIOTECA = Regex("""^(movie|tv)/[^/\s]{1,100}$""")
    
    /**
     * Progress keys for films look like library keys, while series keys add :season x episode with
     * at most 4 and 5 digits, e.g. tv/1399:2x10.
     */
    private val CLAVE_VISTO = Regex("""^(movie/[^/\s]{1,100}|tv/[^/\s]{1,100}:\d{1,4}x\d{1,5})$""")
    
    /**
     * Carries a user-facing message; leer and leerCopia raise it for unreadable, oversized or
     * foreign files.
     */
    class NoVale(s: String) : Exception(s)
    
    /** Serializa los guardados y el progreso del perfil [perfil] como JSON en UTF-8. El progreso
     * va sin el campo `v`; `cuando` = `System.currentTimeMillis()/1000` al escribir. */
    fun exportar(perfil: String): ByteArray {
        val guardados = JSONObject()
        for (guardado in Biblioteca.guardados) {
            val clave = guardado.clave
            val entrada = JSONObject().put("tipo", guardado.tipo).put("tmdb", guardado.tmdb)
                .put("titulo", guardado.titulo)
            // A null poster is exported as an empty string, so every entry always carries a cartel
            // field.
            var cartel = guardado.cartel
            if (cartel == null) {
                cartel = ""
            }
            guardados.put(clave, entrada.put("cartel", cartel).put("cuando", guardado.cuando))
        }
        val progreso = JSONObject()
        for ((key, value) in Progreso.crudo()) {
            progreso.put(key, sinEnlace(value))
        }
        // toString(1) indents with one space per level; cuando is in seconds, like the entry
        // timestamps that valeCuando checks.
        val texto = JSONObject().put("playerstream", "biblioteca").put("version", VERSION).put("perfil", perfil)
            .put("cuando", System.currentTimeMillis() / 1000).put("guardados", guardados).put("progreso", progreso)
            .toString(1)
        return texto.toByteArray(Charsets.UTF_8)
    }
    
    /** Devuelve la ruta que se muestra; si no se puede guardar, lanza el fallo. Android 10 en
     * adelante: MediaStore en Descargas/PlayerStream, reemplazando la copia con el mismo
     * nombre. Antes: la carpeta de Descargas propia de la app. */
    fun guardar(
        context: Context,
        nombre: String,
        bytes: ByteArray,
        mime: String = "application/json",
    ): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentResolver = context.contentResolver
            // Only names returned by buscar can be matched, so only .json files under the folder
            // are deleted and replaced.
            val pair = buscar(context).firstOrNull { it.first == nombre }
            if (pair != null) {
                // Removing the old row first lets the new insert take the same display name.
                contentResolver.delete(pair.second, null, null)
            }
            val values = ContentValues()
            values.put("_display_name", nombre)
            values.put("mime_type", mime)
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/" + CARPETA)
            // The error calls below throw IllegalStateException rather than NoVale, so callers see
            // a different exception type here.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                val stream = contentResolver.openOutputStream(uri)
                if (stream != null) {
                    stream.use { it.write(bytes) }
                    return "Descargas/$CARPETA/$nombre"
                }
                error("no se puede escribir el archivo")
            }
            error("no se puede crear el archivo")
        }
        // Before Android 10 no storage permission is needed, because the file goes to the
        // app-specific external folder; mkdirs is harmless when the folder exists.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CARPETA)
        file.mkdirs()
        File(file, nombre).writeBytes(bytes)
        return File(file, nombre).path
    }
    
    /** Lee la copia con la hora actual (en segundos) y la junta con los datos del perfil. */
    fun importar(bytes: ByteArray): Pair<Int?, Int?> {
        return juntar(leerCopia(bytes, System.currentTimeMillis() / 1000))
    }
    
    /** Junta lo leído con la biblioteca y el progreso. Devuelve el par de resultados de
     * `Biblioteca.juntar` y `Progreso.juntar`. */
    fun juntar(leida: Leida): Pair<Int?, Int?> {
        return Pair(Biblioteca.juntar(leida.guardados), Progreso.juntar(leida.progreso))
    }
    
    /** Lee el archivo elegido, acotando el tamaño. El bucle mide los bytes que llegan
     * realmente. */
    fun leer(context: Context, uri: Uri): ByteArray {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw NoVale("No se puede leer ese archivo.")
        // The stream is closed by use even when NoVale is thrown mid-read.
        return stream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                // The check runs before writing, so a file of exactly TOPE bytes passes and one
                // byte more fails; this bounds memory even when the provider reports no size.
                if (out.size() + read > TOPE) {
                    throw NoVale("Ese archivo es demasiado grande para ser una copia.")
                }
                out.write(buf, 0, read)
            }
            out.toByteArray()
        }
    }
    
    /**
     * Result of leerCopia; both maps keep the order in which keys appeared in the file.
     */
    class Leida(
        val guardados: Map<String, JSONObject>,
        val progreso: Map<String, JSONObject>,
        /** Entradas descartadas. */
        val fuera: Int,
    )
    
    /**
     * nowSec is a parameter so the clock tolerance can be checked with a fixed time; bytes from
     * leer already respect TOPE, but direct callers are checked again here.
     */
    fun leerCopia(bytes: ByteArray, nowSec: Long): Leida {
        if (bytes.size > TOPE) {
            throw NoVale("Ese archivo es demasiado grande para ser una copia.")
        }
        val text: String
        val raiz: JSONObject
        try {
            text = String(bytes, Charsets.UTF_8)
            raiz = JSONObject(text)
        } catch (e: Exception) {
            throw NoVale("Ese archivo no es una copia de PlayerStream.")
        }
        /**
         * optString returns an empty string when the tag is missing, so any JSON object lacking it
         * is refused.
         */
        if (raiz.optString("playerstream") != "biblioteca") {
            throw NoVale("Ese archivo no es una copia de PlayerStream (de «Exportar»).")
        }
        // Se admite hasta un día de adelanto en el reloj.
        val max = nowSec + 86400
        val guardados = LinkedHashMap<String, JSONObject>()
        val enGuardados = raiz.optJSONObject("guardados")
        var fuera = 0
        if (enGuardados != null) {
            val iterator = enGuardados.keys()
            while (iterator.hasNext()) {
                val clave: String = iterator.next()
                val entrada = enGuardados.optJSONObject(clave)
                // An entry is kept only when it is an object, has a valid key and a valid
                // timestamp, and has non-empty tmdb and tipo; anything else, such as a string
                // value, increments fuera.
                if (entrada != null && CLAVE_BIBLIOTECA.matches(clave) && valeCuando(max, entrada)
                    && entrada.optString("tmdb").length != 0
                    && entrada.optString("tipo").length != 0) {
                    val cartel = entrada.optString("cartel")
                    // Solo se aceptan rutas relativas o enlaces http(s).
                    if (cartel.length > 0 && (!cartel.startsWith("/") || cartel.startsWith("//"))
                        && !cartel.startsWith("https://") && !cartel.startsWith("http://")
                    ) {
                        // The entry is still imported with an empty poster rather than being
                        // counted in fuera.
                        entrada.put("cartel", "")
                    }
                    guardados.put(clave, entrada)
                } else {
                    fuera++
                }
            }
        }
        val progreso = LinkedHashMap<String, JSONObject>()
        val enProgreso = raiz.optJSONObject("progreso")
        if (enProgreso != null) {
            val iterator = enProgreso.keys()
            while (iterator.hasNext()) {
                val clave: String = iterator.next()
                val entrada = enProgreso.optJSONObject(clave)
                // Progress entries need no further fields; stripping v here matches what exportar
                // writes.
                if (entrada != null && CLAVE_VISTO.matches(clave) && valeCuando(max, entrada)) {
                    progreso.put(clave, sinEnlace(entrada))
                } else {
                    fuera++
                }
            }
        }
        return Leida(guardados, progreso, fuera)
    }
    
    private fun valeCuando(max: Long, entrada: JSONObject): Boolean {
        // A missing or non-numeric cuando becomes -1 and is rejected. With nowSec = 1000, values 0
        // through 87400 pass.
        val cuando = entrada.optLong("cuando", -1L)
        return cuando in 0..max
    }
    
    internal fun sinEnlace(entrada: JSONObject): JSONObject {
        if (entrada.has("v")) {
            // The copy is made through a string round trip, so removing v never alters the
            // caller's object; without v the same instance is returned.
            val copia = JSONObject(entrada.toString())
            copia.remove("v")
            return copia
        }
        return entrada
    }
    
    /** Nombre de archivo desde el nombre del perfil: caracteres inválidos fuera, fecha al
     * final. */
    fun nombreDeArchivo(perfil: String): String {
        val builder = StringBuilder()
        for (c in perfil) {
            if (Character.isLetterOrDigit(c) || " -_".contains(c)) {
                builder.append(c)
            }
        }
        // Letters, digits, spaces, hyphens and underscores survive, then spaces become
        // underscores: Sala 2! becomes Sala_2.
        val limpio = builder.toString().trim().replace(' ', '_')
        // Locale.ROOT keeps the date digits ASCII whatever the device language; an all-symbol
        // profile name falls back to perfil.
        return "PlayerStream-" + (if (limpio.isEmpty()) "perfil" else limpio) + "-" + SimpleDateFormat(
            "yyyy-MM-dd", Locale.ROOT).format(Date()) + ".json"
    }
    
    /** Copias guardadas en Descargas/PlayerStream (más reciente primero). */
    fun buscar(context: Context): List<Pair<String, Uri>> {
        val list = ArrayList<Triple<String, Uri, Long>>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // date_modified is in seconds and serves as the sort key below.
            val columnas = arrayOf("_id", "_display_name", "date_modified")
            try {
                // The trailing % makes this a prefix match on relative_path.
                context.contentResolver
                    .query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columnas, "relative_path LIKE ?",
                        arrayOf(Environment.DIRECTORY_DOWNLOADS + "/" + CARPETA + "%"), null)
                    ?.use { cursor ->
                        while (cursor.moveToNext()) {
                            // Columns 0, 1 and 2 follow the order of columnas.
                            val nombre: String? = cursor.getString(1)
                            // Rows without a name, or not ending in .json, are skipped.
                            if (nombre == null || !nombre.endsWith(".json")) {
                                continue
                            } else list
                                .add(Triple(nombre, ContentUris.withAppendedId(
                                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                    cursor.getLong(0)), cursor.getLong(2)))
                        }
                    }
            } catch (e: Exception) {
                // Sin acceso a MediaStore: se devuelve lo que se haya leído.
            }
        } else {
            val files = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CARPETA)
                .listFiles()
            if (files != null) {
                val jsons = ArrayList<File>()
                for (file in files) {
                    val name = file.name
                    if (name.endsWith(".json")) {
                        jsons.add(file)
                    }
                }
                for (file in jsons) {
                    // lastModified is in milliseconds, divided so both branches sort on seconds.
                    list.add(Triple(file.name, Uri.fromFile(file), file.lastModified() / 1000))
                }
            }
        }
        // The timestamp is used only for sorting, newest first, and is dropped from the result.
        return list.sortedByDescending { it.third }.map { Pair(it.first, it.second) }
    }
}
