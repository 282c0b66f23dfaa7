package com.zaldetec.nativa.addons

import com.zaldetec.nativa.pruebasPermitidas
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.motor.ViaTorrent
import com.zaldetec.nativa.usenet.UsenetEnlaces
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Enlaces {

    class PocosMb(mensaje: String) : IllegalStateException(mensaje)

    val probadas = ConcurrentHashMap<String, Pair<Boolean, Long>>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val alcance = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Torrent: lo que diga el debrid; nzb: si el nzb está sano; el resto se prueba en el hilo de E/S.
    private suspend fun probar(enlace: Enlace, forzada: Boolean = false): Boolean? = when {
        /**
         * Only a definite false rules the torrent out. An unknown answer (null) counts as
         * available.
         */
        enlace.torrent -> Debrid.loTiene(enlace.magnet!!) != false
        enlace.nzb != null -> UsenetEnlaces.sano(enlace.nzb, enlace.servidores, alcance)
        else -> withContext(Dispatchers.IO) { probarEnHilo(enlace, forzada) }
    }

    /** Tamaño legible a partir de bytes: GB desde 1 GiB, si no MB. */
    private fun pesoDeBytes(bytes: Long): String = if (bytes >= 1_073_741_824L) {
        "%.1fGB".format(Locale.ROOT, bytes / 1_073_741_824.0)
    } else {
        "%.0fMB".format(Locale.ROOT, bytes / 1_048_576.0)
    }

    /** Parte el texto en líneas, junta los espacios seguidos y quita las líneas vacías. */
    private fun textoDelAddonLineas(texto: Any?): List<String> {
        val entera = (texto as? String).orEmpty().split(Regex("\\r?\\n"))
        return entera.map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }
    }

    /** Títulos en inglés ya pedidos; vacío si TMDb no dio ninguno. */
    private val titulosEnIngles = ConcurrentHashMap<String, String>()

    /** Quita las marcas diacríticas. */
    private fun sinAcentos(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFKD).replace("\\p{Mn}+".toRegex(), "")

    fun sinSemillas(enlace: Enlace): Boolean =
        ReglasSemillas.fuera(enlace.semillas, enlace.torrent, enlace.enElDebrid)

    /** Título en inglés según TMDb, salvo que el idioma corto o el original ya sean inglés. */
    private suspend fun tituloEnIngles(mediaId: String, meta: JSONObject?): String? {
        if (meta == null || Tmdb.idiomaCorto == "en" || meta.optString("original_language") == "en") {
            return null
        }
        titulosEnIngles[mediaId]?.let { return it.ifEmpty { null } }
        // Cancellation is rethrown so the coroutine still stops. Other errors return null without
        // caching, so the next call asks TMDb again.
        val en = try { Tmdb.pedir(mediaId, idioma = "en-US") } catch (c: CancellationException) { throw c } catch (e: Exception) { return null } ?: return null
        val titulo = en.optString("title").ifEmpty { en.optString("name") }.trim()
        titulosEnIngles[mediaId] = titulo
        return titulo.ifEmpty { null }
    }

    /** Id de TVDB a partir de los ids externos de TMDb; se guarda también cuando no hay. */
    private suspend fun tvdbDe(mediaId: String): String? {
        Tmdb.guardado("tvdb:$mediaId")?.let { return it.optString("id").ifEmpty { null } }
        val ids = Tmdb.pedir("$mediaId/external_ids") ?: return null
        val tvdb = ids.optString("tvdb_id")
        // The id may arrive as the text "null" or as "0". Both count as missing.
        val id = tvdb.takeIf { it.isNotEmpty() && it != "null" && it != "0" }
        Tmdb.apuntar("tvdb:$mediaId", JSONObject().put("id", id.orEmpty()))
        return id
    }

    fun valeMontado(enlace: Enlace): Boolean {
        if (Addons.sinFiltros(enlace.addon)) return true
        val elegidos = idiomasElegidos()
        // Rejects only when languages are chosen, the link lists some, and none of the chosen ones
        // match.
        if (elegidos.isNotEmpty() && enlace.idiomas.isNotEmpty() && elegidos.none { it in idiomasDe(enlace) }) return false
        val calidad = calidad(enlace)
        val calidadMin = Ajustes.numero("calidad_min", 0.0).toInt()
        val calidadMax = Ajustes.numero("calidad_max", 0.0).toInt()
        // Unknown resolution (0) is never filtered, and a limit of 0 disables that bound.
        if (calidad > 0 && ((calidadMin > 0 && calidad < calidadMin) || (calidadMax > 0 && calidad > calidadMax))) return false
        val de = pesoEnGb(enlace.peso)
        val pesoMin = Ajustes.numero("peso_min", 0.0)
        val pesoMax = Ajustes.numero("peso_max", 0.0)
        // Unknown size passes. A limit of 0 or less disables that bound.
        return de == null || ((pesoMin <= 0 || de >= pesoMin) && (pesoMax <= 0 || de <= pesoMax))
    }

    fun calidad(enlace: Enlace): Int = when (enlace.resolucion.uppercase(Locale.ROOT)) {
        "240P" -> 240; "360P" -> 360; "480P" -> 480; "576P" -> 576
        "720P" -> 720; "1080P" -> 1080; "1440P" -> 1440; "2K" -> 1440
        "2160P", "4K" -> 2160
        else -> 0
    }

    fun addonAPintar(enlace: Enlace): String =
        if (enlace.origen.isEmpty()) enlace.nombreAddon else "${enlace.nombreAddon} · ${enlace.origen}"

    fun sePuedeAbrir(enlace: Enlace, viendo: Boolean, via: ViaTorrent): Boolean =
        (!enlace.hoster || viendo) &&
            (!enlace.torrent || via != ViaTorrent.NINGUNA) &&
            (enlace.nzb == null || UsenetEnlaces.proveedoresDe(enlace.servidores).isNotEmpty() || NubeNzb.hay())

    fun apuntarFallo(enlace: Enlace, error: Throwable, viendo: Boolean) {
        val bot = enlace.url?.startsWith("tgbot:") == true
        val debrid = debridDe(enlace)
        // TimeoutCancellationException is a subclass of CancellationException, so it is excluded
        // here and a timeout still counts as a real failure, not an interruption.
        val interrupcion = viendo || (error is CancellationException && error !is TimeoutCancellationException)
        val hacerPruebas = pruebasPermitidas()
        val server = enlace.url?.let { Servidor.es(it) } == true
        val red = ReglasMalo.esDeRed(error)
        val marca = ReglasMalo.marca(bot, error.message, interrupcion, hacerPruebas, server, red)
        val poco = error is PocosMb
        // Sin marca, o sin debrid y sin falta de MB, se apunta al momento.
        if (marca == ReglasMalo.Marca.NADA || (debrid == null && !poco)) return apuntarSegun(enlace, marca, error.message)
        // A PocosMb failure is recorded as probed and bad right away, before the asynchronous
        // debrid check.
        if (poco) probadas[enlace.clave] = false to System.currentTimeMillis()
        // Con debrid la marca se decide aparte, tras consultarlo.
        alcance.launch {
            // Any error from the query counts as not cached.
            val sigue = debrid != null && enlace.torrent &&
                runCatching { Debrid.loTiene(enlace.magnet!!) }.getOrNull() == true
            val nueva = ReglasMalo.marca(bot, error.message, interrupcion, hacerPruebas, server, red, poco, sigue)
            apuntarSegun(enlace, nueva, error.message, debrid)
        }
    }

    fun apuntarMalo(enlace: Enlace) = apuntar(enlace, false)
}
