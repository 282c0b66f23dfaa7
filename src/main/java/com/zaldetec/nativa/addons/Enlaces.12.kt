package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.usenet.UsenetEnlaces
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object Enlaces {

    // Texto de bandera y el idioma que señala.
    private val BANDERAS: Map<String, String>

    // Palabras, ya sin tildes, que delatan cada idioma.
    private val PALABRAS_IDIOMA: Map<String, Set<String>>

    // Palabras que se buscan en el texto tal cual, sin pasarlo a minúsculas ni quitar tildes.
    private val PALABRAS_SIN_LATINAS: Map<String, List<String>>

    // Línea de audio; el grupo 1 lleva los idiomas.
    private val LINEA_AUDIO: Regex

    // Marca de audio latino.
    private val LATINO: Regex

    val IDIOMAS_ELEGIBLES: List<String>

    val CRITERIOS: List<String>

    /** Resultado de probar cada enlace y cuándo se probó, en epoch-ms. */
    internal val probadas = ConcurrentHashMap<String, Pair<Boolean, Long>>()

    internal val alcance: CoroutineScope

    /** Búsquedas en curso, por firma. */
    private val vivos = ConcurrentHashMap<String, EnVivo>()

    /** Última búsqueda de cada objetivo, sin importar los ajustes. */
    private val ultimoDe = ConcurrentHashMap<String, EnVivo>()

    /** Dice si el usuario está viendo ahora la lista de enlaces. */
    @Volatile
    var viendo: () -> Boolean

    /** Devuelve la búsqueda del objetivo, reutilizando la guardada mientras siga fresca
     *  o el usuario la esté viendo. */
    fun enVivo(tipo: String, id: String, temporada: Int?, episodio: Int?, sinPedir: Set<String>): EnVivo {
        val t = temporada ?: ""; val e = episodio ?: ""
        // Missing season or episode leave empty fields, e.g. "movie/tt1//|...". Any change in
        // languages, addons, filters or connections gives a new signature and so a fresh search.
        // With no Easynews account the null user hashes to 0.
        val firma = "$tipo/$id/$t/$e|${idiomasElegidos()}|${Addons.cambiados}|" +
            "${Debrid.hayAlguno()}|${viaTorrent()}|${Ajustes.si("torrents_sin_debrid", true)}" +
            "${firmaDeFiltros()}|local ${Local.version}|sin red ${Red.sinConexion}" +
            "|bots ${Bots.version}|ded ${Dedicados.version}|app ${AddonsApp.firmaDeEnlaces()}" +
            "|easynews ${ConexionUsenet.easynews()?.usuario.hashCode()}" +
            "|usenet ${UsenetEnlaces.firma()}"
        // A stored search is reused while it is under ten minutes old (600,000 ms), or for any age
        // while the user is viewing the list.
        vivos[firma]?.let { if (System.currentTimeMillis() - it.cuando < 10 * 60_000L || viendo()) return it }
        // Mientras el usuario mira, se reaprovecha la última búsqueda del mismo objetivo.
        val clave = "$tipo/$id/${temporada ?: ""}/${episodio ?: ""}"
        // While the user is viewing, the last search for the same target is returned even if a
        // setting changed and the signature no longer matches.
        if (viendo()) ultimoDe[clave]?.let { return it }
        // Only one target is kept per settings signature: the removal below drops entries for
        // other targets whose text after the first '|' equals this one. Entries with different
        // settings stay.
        return EnVivo(tipo, id, temporada, episodio).also { a ->
            a.sinPedir = sinPedir
            // Limpia entradas anteriores de la caché.
            vivos.keys.removeAll { k -> k != firma && k.substringAfter("|") == firma.substringAfter("|") && k.substringBefore("|") != clave }
            vivos[firma] = a
            // Past 300 entries the map is emptied whole rather than trimmed.
            if (ultimoDe.size > 300) ultimoDe.clear()
            ultimoDe[clave] = a
            a.trabajo = alcance.launch { a.arrancar() }
        }
    }

    /** Un enlace es malo si falló al probarlo en las últimas seis horas o, si no, según la cuenta. */
    fun esMalo(l: Enlace): Boolean =
        ((probadas[l.clave]?.takeIf { System.currentTimeMillis() - it.second < 6 * 3_600_000L }) ?: deLaCuenta(l))
            ?.first == false

    /** Fila de un extra de addon; null si no trae título, descripción, enlace ni vídeo. */
    fun extraDe(json: org.json.JSONObject, origen: String): ExtraDeAddon? {
        val titulo = json.optString("name").trim()
        val venta = json.optString("description").ifEmpty { json.optString("title") }.trim()
        val url = json.optString("externalUrl").trim().takeIf { it.isNotEmpty() && webQueSeAbre(it) }
        val yt = json.optString("ytId").takeIf { it.isNotEmpty() }
        if (titulo.isEmpty() && venta.isEmpty() && url == null && yt == null) return null
        return ExtraDeAddon(origen, titulo, venta, url, yt)
    }

    /** Firma de los ajustes de filtrado, para saber si una lista guardada sigue valiendo. */
    fun firmaDeFiltros(): String {
        val criterios = listOf(
            "calidad_min", "calidad_max", "peso_min", "peso_max",
        ).joinToString("") { "${Ajustes.get(it)}|" }

        // Los ajustes de ocultar también cambian qué entra en la lista.
        val extra = (if (Ajustes.si("ocultar_sin_resolucion")) "|con resolución" else "") +
            (if (Ajustes.si("ocultar_sin_peso")) "|con peso" else "")

        return "$criterios$extra"
    }

    /**
     * Idioma que el nombre menciona con palabras, si es uno solo. El español no cuenta.
     */
    fun idiomaDelNombre(nombre: String): String? {
        if (nombre.isBlank()) return null
        // Only words of four or more letters count, so short tokens never match.
        val palabras = Regex("[a-z]{4,}").findAll(
            sinAcentos(nombre.lowercase(java.util.Locale.ROOT))
        ).map { it.value }.toSet()
        val delida = PALABRAS_IDIOMA
            .filter { (iso, ps) -> iso != "spa" && iso != "lat" && palabras.any { it in ps } }.keys
        // This map is matched on the raw name, case and accents kept. Only "spa" is left out here.
        val delContains = PALABRAS_SIN_LATINAS
            .filter { (iso, ps) -> iso != "spa" && ps.any { nombre.contains(it) } }.keys
        val detectados = delida + delContains
        // Null when no language or more than one is detected.
        return detectados.singleOrNull()
    }

    /** Nombres de los idiomas de un enlace, sin repetir. */
    fun idiomasDe(l: Enlace): List<String> = l.idiomas.map { nombreIdioma(it) }.distinct()

    /** Idiomas que dicen las banderas del texto y sus líneas de audio. */
    fun idiomasDelTexto(texto: String): List<String> {
        val idiomas = BANDERAS.filter { texto.contains(it.key) }.values.toMutableList()
        for (linea in LINEA_AUDIO.findAll(texto)) {
            // Only the first line of the captured group is read.
            val cruda = linea.groupValues[1].substringBefore('\n')
            val limpia = sinAcentos(cruda.lowercase(Locale.ROOT))
            val palabras = Regex("[a-z]+").findAll(limpia).map { it.value }.toSet()
            val esLatino = LATINO.containsMatchIn(limpia)
            for ((iso, ps) in PALABRAS_IDIOMA) {
                if (palabras.any { it in ps }) {
                    // Un audio latino no cuenta como castellano salvo que lo diga.
                    if (iso == "spa" && esLatino && "castellano" !in palabras && "cast" !in palabras) continue
                    idiomas.add(iso)
                }
            }
            for ((iso, ps) in PALABRAS_SIN_LATINAS) {
                if (ps.any { cruda.contains(it) }) idiomas.add(iso)
            }
        }
        return idiomas.distinct()
    }

    /** Idiomas que el usuario eligió para las copias; si no eligió, el del aparato y "Sin idioma". */
    fun idiomasElegidos(): List<String> {
        val guardados = Ajustes.get("idiomas_copias") as? List<*>
        // A saved list is used even when empty.
        if (guardados != null) return guardados.map { it.toString() }
        return listOfNotNull(Idiomas.delAparatoParaEnlaces(), "Sin idioma")
    }

    /** Id de IMDb de una ficha de TMDB, guardándolo para no volver a pedirlo. */
    suspend fun imdbDe(id: String): String? {
        // An empty cached id also returns null, so a missing IMDb id is not requested again.
        Tmdb.guardado("imdb:$id")?.let { guardado ->
            return guardado.optString("id").ifEmpty { null }
        }
        val json = Tmdb.pedir("$id/external_ids") ?: return null
        val imdb = json.optString("imdb_id").takeIf { it.startsWith("tt") }
        // A missing id is stored as an empty string.
        Tmdb.apuntar("imdb:$id", JSONObject().put("id", imdb ?: ""))
        return imdb
    }

    /** Idiomas del enlace seguidos de su audio, sin repetir los que el audio ya nombra. */
    fun lineaAudio(enlace: Enlace): String {
        val idiomas = idiomasDe(enlace)
        if (enlace.audio.isEmpty()) return idiomas.joinToString(" · ")
        val sinRepetir = idiomas.filter { nombre ->
            nombre != "Sin idioma" &&
                !Pattern.compile("(^|[ ,·])" + Pattern.quote(nombre) + "($|[ ,·])").matcher(enlace.audio).find()
        }
        return (sinRepetir + enlace.audio).joinToString(" · ")
    }
}
