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
    const val VERSION = 1
    
    /** Tamaño máximo de una copia, en bytes. */
    const val TOPE = 20 * 1024 * 1024L
    
    private const val CARPETA = "PlayerStream"
    
    private val CLAVE_BIBLIOTECA = Regex("""^(movie|tv)/[^/\s]{1,100}$""")
    
    private val CLAVE_VISTO = Regex("""^(movie/[^/\s]{1,100}|tv/[^/\s]{1,100}:\d{1,4}x\d{1,5})$""")
    
    class NoVale(s: String) : Exception(s)
    
    /** Serializa los guardados y el progreso del perfil [s] como JSON en UTF-8. El progreso
     * va sin el campo `v`; `cuando` = `System.currentTimeMillis()/1000` al escribir. */
    fun exportar(s: String): ByteArray {
        val object_ = JSONObject()
        for (guardado in Biblioteca.guardados) {
            val clave = guardado.clave
            val object1 = JSONObject().put("tipo", guardado.tipo).put("tmdb", guardado.tmdb)
                .put("titulo", guardado.titulo)
            var cartel = guardado.cartel
            // A null cartel is written as "", so the field is always present.
            if (cartel == null) {
                cartel = ""
            }
            object_.put(clave, object1.put("cartel", cartel).put("cuando", guardado.cuando))
        }
        val object1 = JSONObject()
        for ((key, value) in Progreso.crudo()) {
            object1.put(key, sinEnlace(value))
        }
        val s1 = JSONObject().put("playerstream", "biblioteca").put("version", 1).put("perfil", s)
            .put("cuando", System.currentTimeMillis() / 1000).put("guardados", object_).put("progreso", object1)
            .toString(1)
        return s1.toByteArray(Charsets.UTF_8)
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
            // buscar lists the newest first, so only the most recent copy with this name is
            // deleted before the new one is inserted.
            val pair = buscar(context).firstOrNull { it.first == nombre }
            if (pair != null) {
                contentResolver.delete(pair.second, null, null)
            }
            val values = ContentValues()
            values.put("_display_name", nombre)
            values.put("mime_type", mime)
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/" + CARPETA)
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
        // Before Android 10, writeBytes overwrites any file with the same name.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CARPETA)
        file.mkdirs()
        File(file, nombre).writeBytes(bytes)
        return File(file, nombre).path
    }
    
    /** Lee la copia con la hora actual (en segundos) y la junta con los datos del perfil. */
    fun importar(bytes: ByteArray): Pair<Int?, Int?> {
        // leerCopia throws NoVale before anything is merged, so a rejected file changes nothing.
        return juntar(leerCopia(bytes, System.currentTimeMillis() / 1000))
    }
    
    /** Junta lo leído con la biblioteca y el progreso. Devuelve el par de resultados de
     * `Biblioteca.juntar` y `Progreso.juntar`. */
    fun juntar(leida: Leida): Pair<Int?, Int?> {
        val integer = Biblioteca.juntar(leida.guardados)
        val integer1 = Progreso.juntar(leida.progreso)
        return Pair(integer, integer1)
    }
    
    /** Lee el archivo elegido, acotando el tamaño. El bucle mide los bytes que llegan
     * realmente. */
    fun leer(context: Context, uri: Uri): ByteArray {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw NoVale("No se puede leer ese archivo.")
        return stream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                // The check runs before writing, so the buffer never passes TOPE (20 × 1024 × 1024
                // = 20,971,520 bytes). A file of exactly that size is accepted.
                if (out.size() + read > TOPE) {
                    throw NoVale("Ese archivo es demasiado grande para ser una copia.")
                }
                out.write(buf, 0, read)
            }
            out.toByteArray()
        }
    }
    
    class Leida(
        val guardados: Map<String, JSONObject>,
        val progreso: Map<String, JSONObject>,
        /** Entradas descartadas. */
        val fuera: Int,
    )
    
    fun leerCopia(bytes: ByteArray, nowSec: Long): Leida {
        /**
         * The same bound as in leer applies to bytes that arrive by another path.
         */
        if (bytes.size > TOPE) {
            throw NoVale("Ese archivo es demasiado grande para ser una copia.")
        }
        val text: String
        val object_: JSONObject
        try {
            // Decoding does not fail on bad UTF-8, because invalid bytes are replaced. Only the
            // JSON parse can land in the catch.
            text = String(bytes, Charsets.UTF_8)
            object_ = JSONObject(text)
        } catch (e: Exception) {
            throw NoVale("Ese archivo no es una copia de PlayerStream.")
        }
        if (object_.optString("playerstream") != "biblioteca") {
            throw NoVale("Ese archivo no es una copia de PlayerStream (de «Exportar»).")
        }
        // Se admite hasta un día de adelanto en el reloj.
        val max = nowSec + 86400
        val map = LinkedHashMap<String, JSONObject>()
        val object1 = object_.optJSONObject("guardados")
        /**
         * This counts discarded entries from both guardados and progreso.
         */
        var i = 0
        if (object1 != null) {
            val iterator = object1.keys()
            while (iterator.hasNext()) {
                val s: String = iterator.next()
                val object2 = object1.optJSONObject(s)
                // An entry is discarded if it is not an object, has a key other than "movie/<id>"
                // or "tv/<id>", has an out-of-range cuando, or has an empty tmdb or tipo.
                if (object2 != null && CLAVE_BIBLIOTECA.matches(s) && valeCuando(max, object2)
                    && object2.optString("tmdb").length != 0
                    && object2.optString("tipo").length != 0) {
                    val s1 = object2.optString("cartel")
                    // Solo se aceptan rutas relativas o enlaces http(s).
                    if (s1.length > 0 && (!s1.startsWith("/") || s1.startsWith("//"))
                        && !s1.startsWith("https://") && !s1.startsWith("http://")
                    ) {
                        object2.put("cartel", "")
                    }
                    map.put(s, object2)
                } else {
                    i++
                }
            }
        }
        val map1 = LinkedHashMap<String, JSONObject>()
        val object2 = object_.optJSONObject("progreso")
        if (object2 != null) {
            val iterator = object2.keys()
            while (iterator.hasNext()) {
                val s: String = iterator.next()
                val object3 = object2.optJSONObject(s)
                // Keys must be "movie/<id>" or "tv/<id>:<n>x<m>", with 1–4 and 1–5 digits.
                if (object3 != null && CLAVE_VISTO.matches(s) && valeCuando(max, object3)) {
                    map1.put(s, sinEnlace(object3))
                } else {
                    i++
                }
            }
        }
        return Leida(map, map1, i)
    }
    
    private fun valeCuando(max: Long, object_: JSONObject): Boolean {
        val optLong = object_.optLong("cuando", -1L)
        // The default of -1 means a missing or non-numeric cuando always fails.
        return optLong in 0..max
    }
    
    internal fun sinEnlace(object_: JSONObject): JSONObject {
        if (object_.has("v")) {
            // The object is copied before "v" is removed, so the caller's object is left
            // unchanged. Without "v", the same instance is returned.
            val object1 = JSONObject(object_.toString())
            object1.remove("v")
            return object1
        }
        return object_
    }
    
    /** Nombre de archivo desde el nombre del perfil: caracteres inválidos fuera, fecha al
     * final. */
    fun nombreDeArchivo(s: String): String {
        val builder = StringBuilder()
        for (charAt in s) {
            if (Character.isLetterOrDigit(charAt) || " -_".contains(charAt)) {
                builder.append(charAt)
            }
        }
        // Inner spaces each become "_". For example, "Ana & Luis" becomes "Ana__Luis".
        val s1 = builder.toString().trim().replace(' ', '_')
        // Locale.ROOT keeps the date digits ASCII whatever the device locale.
        return "PlayerStream-" + (if (s1.isEmpty()) "perfil" else s1) + "-" + SimpleDateFormat(
            "yyyy-MM-dd", Locale.ROOT).format(Date()) + ".json"
    }
    
    /** Copias guardadas en Descargas/PlayerStream (más reciente primero). */
    fun buscar(context: Context): List<Pair<String, Uri>> {
        val list = ArrayList<Triple<String, Uri, Long>>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val ss = arrayOf("_id", "_display_name", "date_modified")
            try {
                context.contentResolver
                    .query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ss, "relative_path LIKE ?",
                        arrayOf(Environment.DIRECTORY_DOWNLOADS + "/" + CARPETA + "%"), null)
                    ?.use { cursor ->
                        while (cursor.moveToNext()) {
                            // Columns 0, 1 and 2 follow the order of ss.
                            val string: String? = cursor.getString(1)
                            if (string == null || !string.endsWith(".json")) {
                                continue
                            } else list
                                .add(Triple(string, ContentUris.withAppendedId(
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
                val list1 = ArrayList<File>()
                for (file in files) {
                    val name = file.name
                    if (name.endsWith(".json")) {
                        list1.add(file)
                    }
                }
                for (file in list1) {
                    // lastModified is in milliseconds. Dividing by 1000 matches date_modified,
                    // which is in seconds, so both branches sort by the same unit.
                    list.add(Triple(file.name, Uri.fromFile(file), file.lastModified() / 1000))
                }
            }
        }
        return list.sortedByDescending { it.third }.map { Pair(it.first, it.second) }
    }
}
