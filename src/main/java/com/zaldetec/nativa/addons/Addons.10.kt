package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Lee addons y mantiene su estado al día.
 * Estados en memoria.
 *
 * Función principal: [streams]. Cachea streams 10 minutos en RAM.
 */
object Addons {

    /* ===================== ESTADO ===================== */

    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    // Cliente para las peticiones de subtítulos.
    private val redEnlaces: OkHttpClient = OkHttpClient()

    // Streams jugables por clave, con el momento en que se guardaron.
    private val vivas = ConcurrentHashMap<String, Pair<Long, List<JSONObject>>>()

    // Streams no jugables por clave.
    private val extrasDe = ConcurrentHashMap<String, List<JSONObject>>()

    /* ===================== STREAMS ===================== */

    /**
     * Streams jugables para un título, en el orden del addon.
     *
     * Caché en RAM de 10 minutos por clave. Se purga cuando supera 400 entradas.
     */
    suspend fun streams(
        addonUrl: String,
        tipo: String,
        id: String,
        tituloPlano: String?,
        temporada: Int?,
        capitulo: Int?,
        forzar: Boolean,
        refrescoAgresivo: Boolean
    ): List<JSONObject> {
        if (desactivado(addonUrl)) return emptyList()
        val key = rutaStreams(addonUrl, tipo, id, tituloPlano, temporada, capitulo)

        // Servidor propio: se le piden los streams directamente.
        if (Servidor.es(addonUrl)) {
            // This branch returns before the cache, so these streams are neither cached nor split
            // into extras.
            return Servidor.streams(addonUrl, tipo, id, temporada, capitulo)
        }
        // Un id local (empieza por "-") sin id "tt" no lo resuelve el addon.
        if (tituloPlano?.startsWith("tt") != true && id.startsWith("-")) return emptyList()

        // Caché de 10 minutos por clave.
        val enCache = vivas[key]
        // An entry younger than 600000 ms (10 minutes) is returned without any network call.
        // forzar does not bypass it.
        if (enCache != null && System.currentTimeMillis() - enCache.first < 600000L) {
            return enCache.second
        }

        // En este modo, sin caché no se pide nada a la red.
        if (refrescoAgresivo) return emptyList()

        val crudos = pedirStreams(addonUrl, key, forzar)
        revisarGestorPorEnlaces(addonUrl, crudos)
        val jugables = crudos.filter { jugable(it) }

        // Lo que no es jugable se guarda aparte como extras.
        extrasDe[key] = crudos.filter { !jugable(it) }

        vivas[key] = Pair(System.currentTimeMillis(), jugables)

        // The size check runs after the insert, so 401 entries drop to 301 by oldest timestamp.
        // The extras under the same keys go too, keeping both maps in step.
        if (vivas.size > 400) {
            // Poda: pasadas las 400 entradas se quitan las 100 más antiguas.
            val porAntiguedad = vivas.entries.sortedBy { it.value.first }.take(100)
            porAntiguedad.forEach {
                vivas.remove(it.key)
                extrasDe.remove(it.key)
            }
        }
        return jugables
    }

    /**
     * Streams jugables de un addon para un tipo e id, si su manifiesto
     * declara el recurso "stream" para ese tipo. Ante cualquier fallo, vacío.
     */
    suspend fun streamsDeId(addonHost: String, tipo: String, idExterno: String): List<JSONObject> {
        if (desactivado(addonHost)) return emptyList()

        val manifiesto = estados[addonHost]?.manifiesto
        val recursos = manifiesto?.optJSONArray("resources")
        // Sin lista de recursos se da por soportado; si no, un recurso "stream"
        // sin tipos o con el tipo pedido.
        val soportado = recursos == null || (0 until recursos.length()).any {
            val rr = recursos.opt(it)
            val tipos = when {
                rr is String && rr == "stream" -> manifiesto?.optJSONArray("types")
                rr is JSONObject && rr.optString("name") == "stream" -> rr.optJSONArray("types")
                else -> return@any false
            }
            tipos == null || (0 until tipos.length()).any { t -> tipos.optString(t) == tipo }
        }
        if (!soportado) return emptyList()

        val idEnc = cod(idExterno)
        val url = base(addonHost) + "/stream/" + cod(tipo) + "/" + idEnc + ".json"
        return try {
            // Results here are not cached or stored as extras. Any exception gives an empty list.
            pedirStreams(addonHost, url, true).filter { jugable(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /* ===================== SUBTÍTULOS ===================== */

    /**
     * Subtítulos vía el addon.
     * Devuelve (url, idioma) o vacío si no hay.
     */
    suspend fun subtitulos(addonUrl: String, tipo: String, idExterno: String,
                           temporada: Int?, capitulo: Int?,
                           tituloPlano: String?, tamanoBytes: Long?): List<Pair<String, String>> {
        if (desactivado(addonUrl)) return emptyList()
        // For a series with temporada 2 and capitulo 5, id "x" becomes "x:2:5". Otherwise the id
        // is used unchanged.
        val baseId = idExterno + if (tipo == "serie" && temporada != null && capitulo != null) ":${temporada}:${capitulo}" else ""
        val partes = buildList {
            tituloPlano?.takeIf { it.isNotEmpty() }?.let { add("filename=${URLEncoder.encode(it, "UTF-8")}") }
            tamanoBytes?.takeIf { it > 0 }?.let { add("videoSize=${it}") }
        }
        // Every tipo other than "pelicula" is sent as "series".
        val tipoUrl = if (tipo == "pelicula") "movie" else "series"
        // With both parts the path ends ".../x/filename=a.mkv&videoSize=1024.json".
        val q = if (partes.isNotEmpty()) "/" + partes.joinToString("&") else ""
        val url = "${base(addonUrl)}/subtitles/${tipoUrl}/${baseId}${q}.json"
        val res = try { pedirJson(redEnlaces, url) }
        catch (e: IOException) { throw FalloAddon("El addon no contesta (${e.javaClass.simpleName}).") }
        val sube = res.first
        // A missing body fails before the status check and reports the same HTTP code.
        val body = res.second ?: throw FalloAddon("El addon no contesta (HTTP $sube).")
        if (sube !in 200..299) throw FalloAddon("El addon no contesta (HTTP $sube).")
        val arr = body.optJSONArray("subtitles") ?: return emptyList()
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Entries without a url are dropped. lang may be an empty string.
        return list.mapNotNull { o ->
            val u = o.optString("url"); if (u.isNotEmpty()) u to o.optString("lang") else null
        }
    }

    /** Lee el cuerpo como texto, o falla si pasa de [tope] bytes.
     *
     *  `request(n)` intenta tener n bytes en el buffer: si lo consigue con
     *  [tope] + 1, la respuesta es demasiado grande. */
    internal fun textoConTope(cuerpo: okhttp3.ResponseBody?, tope: Long): String {
        if (cuerpo == null) return ""
        // request(tope + 1) returns true only when at least tope + 1 bytes could be buffered, so
        // the body is over the limit. With tope = 5 MB (5 shl 20) the message says "5 MB". Lower
        // limits that are not whole megabytes round down, possibly to "0 MB".
        return if (cuerpo.source().request(tope + 1L)) {
            throw IllegalStateException("la respuesta pasa de ${tope shr 20} MB")
        } else {
            cuerpo.string()
        }
    }

    /** Mantiene todos los addons activos al día.
     *  Un fallo se anota en el log y se sigue con el siguiente. */
    suspend fun todosAlDia() {
        activos().forEach {
            try { alDia(it.url) }
            catch (e: Exception) { Log.w("PlayerStream", "Addon ${sitio(it.url)}: ${e.message}") }
        }
    }

}
