package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Idiomas
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Tmdb {
    internal val fichas = Fichas()

    // Clave del vídeo de YouTube -> (idioma del tráiler, idioma original de la ficha)
    private val idiomasDeTrailer = ConcurrentHashMap<String, Pair<String, String>>()

    suspend fun traer(ruta: String, forzar: Boolean): JSONObject? {
        if (ruta.startsWith("archivo/")) return null
        if (!esLibre) {
            val de = coroutineContext[DePlayerStream.Key]
            if (de != null && de.si) {
                // Se rehace la petición fuera del marcador para no volver a entrar aquí
                return withContext(DePlayerStream(false)) { traer(ruta, forzar) }
            }
        }
        val idiomaFirma = firma()
        val sinTvdb = esLibre && coroutineContext[SinTvdb.Key] != null
        val prov = provDe(ruta)
        // A stored record is reused only if it was built in the same mode, provider, language and
        // _rel state; in non-free mode a series not yet "Ended" must also be recent.
        if (!forzar) {
            val guardada = fichas.get(ruta)
            if (guardada != null && guardada.has("genres")) {
                if (guardada.has("_libre") == esLibre && guardada.optString("_prov") == prov &&
                    (esLibre || guardada.optString("_idioma", idiomaFirma) == idiomaFirma) &&
                    guardada.optBoolean("_rel", true) == relDe(ruta, guardada) &&
                    (!esLibre || (valeGuardado(
                        guardada,
                        ruta.startsWith("tv/") && guardada.optString("status") != "Ended"
                    ) && (sinTvdb || !guardada.optBoolean("_sin_tvdb")))) &&
                    (esLibre || !ruta.startsWith("tv/") || guardada.optString("status") == "Ended" ||
                        reciente(guardada))
                ) {
                    return guardada
                }
            }
        }
        val esPeli = ruta.startsWith("movie/")
        var idiomaCarteles = Idiomas.carteles()
        val anexos = (if (esPeli) "release_dates" else "content_ratings") +
            (if (idiomaCarteles.isNotEmpty()) ",images" else "")
        val datos: JSONObject? = if (idiomaCarteles.isNotEmpty()) {
            // Image-less-language posters are always requested too ("null"), so a language with no
            // posters of its own still yields candidates.
            val idiomasImagen = if (idiomaCarteles != "null") "$idiomaCarteles,null" else "null"
            pedir(ruta, "append_to_response" to anexos, "include_image_language" to idiomasImagen)
        } else {
            pedir(ruta, "append_to_response" to anexos)
        }
        // A failed or empty response falls back to the stored record, however stale; this can
        // still be null.
        if (datos == null) return fichas.get(ruta)
        if (datos.length() == 0) return fichas.get(ruta)
        if (idiomaCarteles.isNotEmpty()) {
            // Posters with a null iso_639_1 are compared as "", so the "null" choice must become
            // "" to match them.
            if (idiomaCarteles == "null") idiomaCarteles = ""
            val imagenes = datos.optJSONObject("images")
            if (imagenes != null) {
                val posters = imagenes.optJSONArray("posters")
                if (posters != null) {
                    // Picks the highest vote_average and breaks ties by vote_count; poster_path is
                    // kept if no poster is in that language.
                    val mejor = (0 until posters.length())
                        .map { posters.getJSONObject(it) }
                        .filter {
                            (if (it.isNull("iso_639_1")) "" else it.optString("iso_639_1")) == idiomaCarteles
                        }
                        .maxWithOrNull(
                            compareBy<JSONObject>(
                                { it.optDouble("vote_average") },
                                { it.optInt("vote_count") }
                            )
                        )
                    if (mejor != null) datos.put("poster_path", mejor.optString("file_path"))
                }
            }
            // The image list is only used to choose the poster and is not stored in the record.
            datos.remove("images")
        }
        // Compared against firma() on later reads in non-free mode, so a language change forces a
        // new fetch.
        datos.put("_idioma", idiomaFirma)
        val tipo = tipoDatos(ruta, datos)
        val usaTmdb = elegidoPara(ruta, datos) == "tmdb" && !Proveedores.relleno(tipo)
        // Sin sinopsis en el idioma de la app: se toma la inglesa
        if (datos.optString("overview").isEmpty() && idiomaCorto != "en" && !esLibre && !usaTmdb) {
            val enIngles = pedir(ruta, idioma = "en-US")
            if (enIngles != null) {
                enIngles.optString("overview")?.takeIf { it.isNotEmpty() }?.let { datos.put("overview", it) }
            }
        }
        datos.put("_cuando", System.currentTimeMillis() / 1000)
        firmarLibre(datos)
        var ficha: JSONObject = datos
        if (provDe(ruta, datos).isNotEmpty()) {
            deSuAddon(ruta, datos)?.let { ficha = it }
        }
        // Recomputed here because the addon may have replaced the record; reads compare it against
        // relDe.
        ficha.put("_rel", relDe(ruta, ficha))
        poner(ruta, ficha)
        return ficha
    }

    suspend fun trailer(ruta: String, idiomaOriginal: String): String? {
        val claveGuardada = "$ruta/trailer"
        val guardado = fichas.get(claveGuardada)?.takeIf { valeGuardado(it) }
        if (guardado != null) {
            if (guardado.optString("key").isNotEmpty()) {
                val clave = guardado.getString("key")
                val idioma = guardado.optString("idioma")
                val original = guardado.optString("original", idiomaOriginal.lowercase(Locale.ROOT))
                // Filled on cache hits too, so the map covers trailers served from storage.
                idiomasDeTrailer[clave] = Pair(idioma, original)
                return guardado.getString("key")
            }
            // Sin tráiler conocido: no se vuelve a buscar hasta pasada una semana
            if (System.currentTimeMillis() / 1000 - guardado.optLong("_cuando") < 604800L) return null
        }
        val corto = idiomaCorto
        val original = idiomaOriginal.lowercase(Locale.ROOT)
        // "null" also brings videos with no language; if the original is unknown, "en" takes its
        // place.
        val idiomasVideo = "$corto,en,${original.ifEmpty { "en" }},null"
        val respuesta = pedir("$ruta/videos", "include_video_language" to idiomasVideo) ?: return null
        val videos = ArrayList<JSONObject>()
        val resultados = respuesta.optJSONArray("results")
        if (resultados != null) {
            for (i in 0 until resultados.length()) {
                val video = resultados.getJSONObject(i)
                if (video.optString("site") == "YouTube" && video.optString("key").isNotEmpty()) {
                    videos.add(video)
                }
            }
        }
        // Ninguno en un idioma útil: se piden todos los vídeos sin filtro de idioma
        if (videos.none { listOf(corto, "en", original).contains(it.optString("iso_639_1")) }) {
            val todos = pedir("$ruta/videos", idioma = "")
            val todosResultados = todos?.optJSONArray("results")
            if (todosResultados != null) {
                for (i in 0 until todosResultados.length()) {
                    val video = todosResultados.getJSONObject(i)
                    if (video.optString("site") == "YouTube" && video.optString("key").isNotEmpty()) {
                        videos.add(video)
                    }
                }
            }
        }
        // Order: trailers first, then app language, English, original, other; then official,
        // larger size, and earlier published_at.
        videos.sortWith(
            compareBy<JSONObject>(
                { if (it.optString("type") == "Trailer") 0 else 1 },
                {
                    when (it.optString("iso_639_1")) {
                        corto -> 0
                        "en" -> 1
                        original -> 2
                        else -> 3
                    }
                },
                { if (it.optBoolean("official")) 0 else 1 },
                { -it.optInt("size") },
                { it.optString("published_at") }
            )
        )
        val elegido = videos.firstOrNull()
        // An empty key is stored when nothing is found, so the miss is remembered for a week.
        val nuevo = JSONObject()
            .put("key", elegido?.optString("key") ?: "")
            .put("idioma", elegido?.optString("iso_639_1") ?: "")
            .put("original", original)
            .put("_cuando", System.currentTimeMillis() / 1000)
        val firmado = firmarLibre(nuevo)
        if (respuesta.optBoolean("_incompleta")) firmado.put("_incompleta", true)
        poner(claveGuardada, firmado)
        if (elegido != null) {
            val clave = elegido.optString("key")
            val idioma = elegido.optString("iso_639_1")
            idiomasDeTrailer[clave] = Pair(idioma, original)
        }
        return elegido?.optString("key")
    }

    /** Marcador de contexto de corrutina; con [si] activo, [traer] se rehace fuera de él. */
    class DePlayerStream(val si: Boolean = true) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<DePlayerStream>
    }
}
