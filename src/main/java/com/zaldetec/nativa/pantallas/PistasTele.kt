/*
 * Builds the audio and subtitle pick lists for the TV and applies a pick back onto the shared
 * LoElegido state. audios and subs tag each entry with a key such as "a:2", "s:0", "f:1" or "no".
 * elegir parses that key and rewrites LoElegido.ahora, plus audioQuerido for audio or
 * subParaLaTele for subtitles. The current track is always listed, even when a filter or flag
 * would hide it.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.reproductor.Pista

// Listas de pistas (audio y subtitulos) para la TV, sacadas del estado de LoElegido.
internal object PistasTele {
    private val loElegido get() = LoElegido

    /**
     * The track at audioQuerido is kept even when filtro rejects it, and the key holds the index
     * into LoElegido.audios, not the track's grupo.
     */
    fun audios(filtro: (Pista) -> Boolean = { true }): List<PistaTele> {
        val out = mutableListOf<PistaTele>()
        loElegido.audios.forEachIndexed { i, p ->
            val actual = i == loElegido.audioQuerido
            if (actual || filtro(p)) out += PistaTele(p.rotulo, actual, "a:$i")
        }
        return out
    }

    fun subs(mostrarTodos: Boolean, mostrarTodosOnline: Boolean): List<PistaTele> {
        val ad = loElegido.ahora
        // A null ahora counts as no subtitles, so "Sin subtítulos" is then marked current.
        val tipoAct = ad?.subTipo ?: "ninguno"
        val out = mutableListOf<PistaTele>()
        out += PistaTele("Sin subtítulos", tipoAct == "ninguno", "no")
        loElegido.subs.forEachIndexed { i, p ->
            val actual = tipoAct == "archivo" && ad != null &&
                ad.subGrupo == p.grupo && ad.subIndice == p.indice
            // An embedded track is current only for type "archivo" with matching grupo and indice;
            // image formats in DE_IMAGEN never show unless current.
            if (actual || (mostrarTodos && p.formato !in DE_IMAGEN)) out += PistaTele(p.rotulo, actual, "s:$i")
        }
        loElegido.subsFuera.forEachIndexed { i, s ->
            val actual = tipoAct == "addon" && ad?.subUrl == s.url
            if (actual || mostrarTodosOnline) out += PistaTele(s.texto, actual, "f:$i")
        }
        return out
    }

    private val DE_IMAGEN = setOf("application/pgs", "application/vobsub", "application/dvbsubs")

    /**
     * For text tracks (1,0),(1,2) in that idioma, grupo 1 indice 2 gives 1; an unmatched track
     * gives 0.
     */
    fun rangoEntreTextos(idioma: String, grupo: Int, indice: Int): Int {
        val mismo = loElegido.subs.filter { it.idioma == idioma && it.formato !in DE_IMAGEN }
        val o = mismo.indexOfFirst { it.grupo == grupo && it.indice == indice }
        return if (o < 0) 0 else o
    }

    // Aplica la pista elegida ("a:N", "s:N", "f:N" o "no") a la eleccion actual.
    fun elegir(pick: String): Boolean {
        val ant = loElegido.ahora
        val idx = pick.substringAfter(':', "").toIntOrNull()
        val au = if (pick.startsWith("a:") && idx != null) loElegido.audios.getOrNull(idx) else null
        if (pick.startsWith("a:") && au == null) return false
        // Audio falls back from the picked track to the previous choice, then the audioQuerido
        // track, then -1 or empty, so a subtitle pick keeps the audio.
        val aG = au?.grupo ?: ant?.audioGrupo ?: loElegido.audios.getOrNull(loElegido.audioQuerido)?.grupo ?: -1
        val aI = au?.indice ?: ant?.audioIndice ?: loElegido.audios.getOrNull(loElegido.audioQuerido)?.indice ?: -1
        val aId = au?.idioma ?: ant?.audioIdioma ?: loElegido.audios.getOrNull(loElegido.audioQuerido)?.idioma ?: ""
        val aN = au?.nombre ?: ant?.audioNombre ?: loElegido.audios.getOrNull(loElegido.audioQuerido)?.nombre ?: ""
        when {
            au != null -> {
                loElegido.audioQuerido = idx!!
                // Every previous subtitle field is copied so changing audio keeps the subtitle.
                loElegido.ahora = if (ant == null) {
                    Eleccion(aG, aI, aId, aN, "ninguno")
                } else {
                    Eleccion(aG, aI, aId, aN, ant.subTipo, ant.subGrupo, ant.subIndice, ant.subIdioma,
                        ant.subNombreIdioma, ant.subUrl, ant.subCodigo, ant.subTexto)
                }
            }
            pick == "no" -> {
                loElegido.ahora = Eleccion(aG, aI, aId, aN, "ninguno")
                loElegido.subParaLaTele = null
            }
            pick.startsWith("s:") -> {
                val s = loElegido.subs.getOrNull(idx ?: return false) ?: return false
                loElegido.ahora = Eleccion(aG, aI, aId, aN, "archivo", subGrupo = s.grupo, subIndice = s.indice, subIdioma = s.idioma, subNombreIdioma = s.nombreIdioma)
                // Pairs an addon subtitle whose idioma equals the track's nombreIdioma, or null.
                loElegido.subParaLaTele = loElegido.subsFuera.firstOrNull { it.idioma == s.nombreIdioma }
            }
            pick.startsWith("f:") -> {
                val s = loElegido.subsFuera.getOrNull(idx ?: return false) ?: return false
                loElegido.ahora = Eleccion(aG, aI, aId, aN, "addon", subNombreIdioma = s.idioma, subUrl = s.url, subCodigo = s.codigo, subTexto = s.texto)
                loElegido.subParaLaTele = s
            }
            else -> return false
        }
        return true
    }
}
