package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Obras de addons de tipo archivo: se guardan por clave para pedir
 * luego su ficha (meta) y sus enlaces al addon.
 */
object ArchivosDeAddon {

    const val TIPO = "archivo"

    /** true si el id no es de TMDB ni de IMDb. */
    fun sinObra(json: JSONObject): Boolean {
        val id = json.optString("id")
        // an id starting with "tt" counts as IMDb.
        return !id.startsWith("tmdb:") && !id.startsWith("tt") &&
            !json.optString("imdb_id").startsWith("tt")
    }

    /** datos de una obra de archivo, con su JSON crudo. */
    data class Entrada(
        val addon: String,
        val nombreAddon: String,
        val tipoStremio: String,
        val id: String,
        val nombre: String,
        val cartel: String?,
        val fondo: String?,
        val cruda: JSONObject,
    )

    private val entradas = ConcurrentHashMap<String, Entrada>()

    /** clave estable de una entrada: SHA-1 de la base del addon y el id,
     *  primeros 8 bytes en hex. */
    fun clave(addon: String, id: String): String {
        val hash = MessageDigest.getInstance("SHA-1")
            .digest("${Addons.base(addon)}|$id".toByteArray())
        /**
         * 20-byte SHA-1 cut to 8 bytes gives 16 hex chars; Byte formats unsigned, so -1 becomes
         * "ff".
         */
        return hash.take(8).joinToString("") { "%02x".format(it) }
    }

    fun de(clave: String): Entrada? = entradas[clave]

    /** guarda una obra del archivo en el mapa; conserva el JSON crudo
     *  para pedir su ficha (meta) después. */
    fun obra(addon: String, nombreAddon: String, json: JSONObject): Obra? {
        // without id or name nothing is stored and null is returned.
        val id = json.optString("id")
            .takeIf { it.isNotEmpty() } ?: return null
        val nombre = json.optString("name").trim()
            .takeIf { it.isNotEmpty() } ?: return null
        val cartel = json.optString("poster").takeIf { it.startsWith("http") }
        val fondo = json.optString("background").takeIf { it.startsWith("http") }

        // the same addon base and id give the same key, so saving again replaces the entry.
        val clave = clave(addon, id)
        entradas[clave] = Entrada(
            addon, nombreAddon,
            json.optString("type").ifEmpty { "other" },
            id, nombre, cartel, fondo, json,
        )
        return Obra(
            TIPO,
            clave,
            nombre,
            cartel,
            fondo,
            json.optString("releaseInfo"),
            json.optString("imdbRating").toDoubleOrNull() ?: 0.0,
            0,
            0.0,
            json.optString("description"),
            emptyList(),
            "",
        )
    }

    /** ficha + enlaces de una entrada guardada: meta del addon
     *  archivo (puede traer videos con streams por episodio),
     *  y si no hay, los streams por id. */
    suspend fun ficha(entrada: Entrada): Pair<JSONObject, List<Pair<String, Enlace>>> {
        // any exception, or no meta from the addon, falls back to the raw catalog JSON.
        val meta = try {
            Addons.meta(entrada.addon, entrada.tipoStremio, entrada.id)
        } catch (e: Exception) {
            null
        } ?: entrada.cruda

        val rotuladas = mutableListOf<Pair<String, Enlace>>()
        val videos = meta.optJSONArray("videos")
        if (videos != null) {
            for (i in 0 until videos.length()) {
                val v = videos.optJSONObject(i) ?: continue
                val etiqueta = v.optString("title").ifEmpty { v.optString("name") }
                    .ifEmpty { "Vídeo ${i + 1}" }
                val streams = (v.optJSONArray("streams")
                    ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                    ?: emptyList())
                    .ifEmpty {
                        v.optString("id").takeIf { it.isNotEmpty() }
                            ?.let { Addons.streamsDeId(entrada.addon, entrada.tipoStremio, it) }
                            ?: emptyList()
                    }
                // streams with neither url nor infoHash are dropped.
                streams.filter { (it.optString("url").isNotEmpty()) ||
                    (it.optString("infoHash").isNotEmpty()) }
                    .forEach { st ->
                        rotuladas.add(etiqueta to Enlaces.deStream(st, entrada.addon, entrada.nombreAddon))
                    }
            }
        }
        // runs only if no video yielded any link.
        if (rotuladas.isEmpty()) {
            // sin vídeos: infoHash del meta o de la entrada cruda
            val hash = meta.optString("infoHash").ifEmpty { entrada.cruda.optString("infoHash") }
            // a 40-char hex hash in either case is accepted, then lowercased.
            if (hash.matches(Regex("(?i)[0-9a-f]{40}"))) {
                rotuladas.add(entrada.nombre to Enlaces.deStream(JSONObject()
                    .put("infoHash", hash.lowercase())
                    .put("name", entrada.nombreAddon)
                    .put("title", entrada.nombre), entrada.addon, entrada.nombreAddon)
                    .copy(fichero = entrada.nombre))
            } else {
                // last resort is the streams by the work's own id, labelled by file name or else
                // the work's name.
                Addons.streamsDeId(entrada.addon, entrada.tipoStremio, entrada.id)
                    .map { Enlaces.deStream(it, entrada.addon, entrada.nombreAddon) }
                    .forEach { rotuladas.add(it.fichero.ifEmpty { entrada.nombre } to it) }
            }
        }
        return meta to rotuladas
    }
}
