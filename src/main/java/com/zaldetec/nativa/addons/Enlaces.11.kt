package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.usenet.UsenetEnlaces
import org.json.JSONObject

/** Convierte las entradas de los addons en [Enlace], los ordena y resuelve su dirección. */
object Enlaces {
    /**
     * Ordena los enlaces. Los addons sin orden que encabezan la lista entera van delante,
     * los demás sin orden van detrás, y el resto se ordena por criterios.
     */
    fun colocar(list: List<Enlace>): List<Enlace> {
        val instalados = Addons.lista.map { it.url }.toSet()
        // Deduplicates while keeping the order in which each addon first appears, so the later
        // filters see each key only once.
        val presentes = list.map { it.addon }.toMutableSet().toList()
        val claves = ListaEntera.claves().filter { it in instalados || it in presentes }
        // Only the unbroken run of unordered addons at the start goes first; an unordered addon
        // after an ordered one goes to the end block instead.
        val alPrincipio = claves.takeWhile { Addons.sinOrden(it) }
        val alFinal = claves.drop(alPrincipio.size).filter { Addons.sinOrden(it) } +
            presentes.filter { it !in claves && (it.startsWith("bot:@") || it.startsWith("app:")) && Addons.sinOrden(it) }
        // With no unordered addons, the whole list is ranked by criteria.
        if (alPrincipio.isEmpty() && alFinal.isEmpty()) return ordenar(list)
        return colocarBloque(list, alPrincipio) +
            ordenar(list.filter { it.addon !in alPrincipio && it.addon !in alFinal }) +
            colocarBloque(list, alFinal)
    }

    suspend fun direccion(enlace: Enlace, observar: Boolean): Pair<String, String> =
        if (enlace.torrent) {
            // The file name is passed only when the link carried a real name.
            val desbloqueado = Debrid.desbloquearTorrent(enlace.magnet!!, enlace.indice, enlace.fichero.takeUnless { enlace.sinNombre }, observar)
            Pair(desbloqueado.url, desbloqueado.nombre)
        } else if (enlace.hoster) {
            val desbloqueado = Debrid.desbloquear(enlace.url!!)
            Pair(desbloqueado.url, desbloqueado.nombre)
        } else {
            Pair(enlace.url!!, "")
        }

    fun deStream(obj: JSONObject, addon: String, origen: String): Enlace {
        val dedicada = obj.optJSONObject("dedicada") ?: JSONObject()
        val comportamiento = obj.optJSONObject("behaviorHints") ?: JSONObject()
        val nombre = obj.optString("name")
        val titulo = obj.optString("title").ifEmpty { obj.optString("description") }
        val texto = "$nombre\n$titulo"

        val idiomas = dedicada.optJSONArray("idiomas")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: idiomasDelTexto(texto)
        val res = dedicada.optString("resolucion").uppercase().ifEmpty { deStreamResDe(nombre) ?: deStreamResDe(titulo) ?: "" }
        // Zero or negative sizes count as unknown and fall through to the next source.
        val tamano = dedicada.optLong("tamano").takeIf { it > 0 } ?: comportamiento.optLong("videoSize").takeIf { it > 0 } ?: 0L
        // Size text falls back from the dedicated value, to the byte size, to the text; "1,5 GiB"
        // becomes "1.5GB".
        val peso = dedicada.optString("peso").ifEmpty { if (tamano > 0) pesoDeBytes(tamano) else Regex("""(\d+(?:[.,]\d+)?)\s*([GM])i?B\b""", RegexOption.IGNORE_CASE).find(texto)?.let { "${it.groupValues[1].replace(',', '.')}${it.groupValues[2].uppercase()}B" } ?: "" }
        val fichero = dedicada.optString("nombre").ifEmpty { comportamiento.optString("filename").ifEmpty { listOf(dedicada.optString("calidad"), dedicada.optString("audio")).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { titulo.lineSequence().firstOrNull()?.ifEmpty { null } ?: origen } } }

        val url = obj.optString("url").ifEmpty { null }
        val infoHash = obj.optString("infoHash").ifEmpty { null }
        // A magnet is built only when there is no url; a url always wins over infoHash.
        val magnet = if (url == null && infoHash != null) {
            val trackers = obj.optJSONArray("sources")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("tracker:") }.take(10) } ?: emptyList()
            "magnet:?xt=urn:btih:$infoHash" + trackers.joinToString("") { "&tr=${it.substring(8)}" }
        } else null
        val cabeceras = comportamiento.optJSONObject("proxyHeaders")?.optJSONObject("request")
            ?.let { request -> request.keys().asSequence().associateWith { request.optString(it) } } ?: emptyMap()
        // The NZB link counts only when neither url nor infoHash is present.
        val nzbUrl = if (url == null && infoHash == null) {
            obj.optString("nzbUrl").ifEmpty { null }
        } else null
        // The last key falls back from url to nzbUrl to "infoHash:fileIdx".
        return Enlace(
            addon, origen, url, magnet, url != null && (dedicada.has("hoster") || Addons.esHoster(url)),
            if (obj.has("fileIdx")) obj.optInt("fileIdx") else null, cabeceras,
            idiomas, res, peso, fichero, dedicada.optString("nombre").isEmpty() && comportamiento.optString("filename").isEmpty(),
            dedicada.optString("rango"), dedicada.optString("audio").split(',').filter { it.isNotBlank() }.joinToString(", "),
            NO_LA_TIENE.containsMatchIn(nombre), EN_EL_DEBRID.containsMatchIn(nombre),
            url ?: nzbUrl ?: "$infoHash:${obj.optInt("fileIdx")}", tamano, bingeGroup = comportamiento.optString("bingeGroup"),
            debrid = ReglasMalo.debridDelEnlace(url, nombre),
            origenStream = origenDe(obj.opt("streamData"), origen),
            addonNombre = if (Addons.conTexto(addon)) textoDelAddon(obj.opt("name"), obj.opt("description")?.takeUnless { it == JSONObject.NULL } ?: obj.opt("title")) else nombreDelEnlace(obj.opt("name"), origen),
            addonTexto = Addons.conTexto(addon),
            caido = dedicada.optBoolean("caido"),
            semillas = magnet?.let { ReglasSemillas.de(nombre, obj.optString("title"), obj.optString("description")) },
            nzbUrl = nzbUrl,
            usenetServidores = if (nzbUrl != null) UsenetEnlaces.servidoresDe(obj.optJSONArray("servers")) else emptyList(),
            subtitulos = obj.optJSONArray("subtitles")?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    val subtitulo = array.optJSONObject(i) ?: return@mapNotNull null
                    val url = subtitulo.optString("url").ifEmpty { null } ?: return@mapNotNull null
                    url to subtitulo.optString("lang")
                }
            } ?: emptyList()
        )
    }

    fun compartible(addon: String, otro: String?, strict: Boolean): Boolean {
        if (strict) return false
        val clave = otro ?: return true
        // Checks the raw and the normalized addon key, so either one matching makes it not
        // shareable.
        return addon != clave && Addons.normalizar(addon) != clave
    }

    private val NO_LA_TIENE: Regex
    private val EN_EL_DEBRID: Regex

    // Criterios del ranking de enlaces, en su orden por defecto; [criterios]
    // los devuelve en el orden guardado en los ajustes.
    private val CRITERIOS: List<String>

    /** Criterios de ranking en el orden fijado en los ajustes. */
    fun criterios(): List<String> = Proveedores.enOrden(CRITERIOS, Ajustes.lista("orden_enlaces", emptyList<String>())) { it }

    /** Ordena las claves de addon según la posición de sus enlaces; las que no tienen enlace van al final. */
    fun enOrdenDeAjustes(list: List<String>, list1: List<Enlace>): List<String> {
        val sinPosicion = ListaEntera.claves().size + 3
        // sortedBy is stable, so keys with equal positions keep their input order.
        return list.sortedBy { clave -> list1.indexOfFirst { it.addon == clave }.takeIf { it >= 0 } ?: sinPosicion }
    }
}
