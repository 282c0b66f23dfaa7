package com.zaldetec.nativa.catalogo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lo de "Nuevos esta semana".
 *
 *  · PELÍCULAS → las que EMPEZARON a estar en digital esta semana
 *    (discover con `with_release_type = 4`), en el país del usuario y en
 *    cualquier país.
 *
 *  · SERIES → las que tienen un capítulo emitido esta semana, según el
 *    calendario de TMDB.
 *
 * Si las consultas vuelven vacías, el sello se queda como estaba.
 */
object Nuevos {

    /** Cómo decide un catálogo qué obras llevan el sello de nuevo. */
    sealed class Modo {
        /** Por lo que da TMDB (el modo por defecto). */
        object Tmdb : Modo()
        /** Por lo que un complemento concreto ha subido (el Mío). */
        class Subidas(val addon: String) : Modo()
        /** Por su propia fecha: solo si salió esta semana. */
        object SuFecha : Modo()
    }

    private const val DIAS = 7L
    /** Máximo de páginas que se piden por consulta. */
    private const val PAGINAS = 15

    /** El modo con el que se pinta el sello; por defecto, TMDB. */
    val LocalModo: ProvidableCompositionLocal<Modo> = compositionLocalOf { Modo.Tmdb }

    // Como estado observable: cambiarlos es lo que hace que se pinte el sello.
    private var series by mutableStateOf<Set<String>>(emptySet())
    private var pelis by mutableStateOf<Set<String>>(emptySet())
    private var mirado = ""

    /**
     * A missing array gives an empty set.
     */
    private fun lista(array: JSONArray?): Set<String> =
        if (array == null) emptySet() else (0 until array.length())
            .map { array.getString(it) }.toSet()

    /** El país de ESTRENOS si tiene dos letras, y "ES" si no. */
    private fun pais(): String =
        runCatching { Estrenos.filtros.paisEfectivo }.getOrNull()
            ?.takeIf { it.length == 2 } ?: "ES"

    /** Pide varias páginas de un discover y junta los ids. */
    private suspend fun traer(ruta: String, vararg criterios: Pair<String, Any>): Set<String> {
        val acc = mutableSetOf<String>()
        var pagina = 1
        var fin = 1
        // The first pass always asks for page 1 because fin starts at 1. After that, total_pages
        // sets the end, capped at PAGINAS: with 40 pages reported, only pages 1 to 15 are fetched.
        while (pagina <= fin.coerceAtMost(PAGINAS)) {
            // A failed request ends the loop, but the pages already gathered are kept.
            val json = Tmdb.pedir(
                ruta,
                "page" to pagina,
                "include_adult" to "false",
                "sort_by" to "popularity.desc",
                *criterios
            ) ?: break
            val res = json.optJSONArray("results")
            if (res == null || res.length() == 0) break
            for (i in 0 until res.length())
                // Entries with a missing or non-positive id are skipped, since optInt gives 0 when
                // there is no id.
                res.getJSONObject(i).optInt("id").takeIf { it > 0 }?.let { acc.add(it.toString()) }
            fin = json.optInt("total_pages", 1)
            pagina++
        }
        return acc
    }

    suspend fun alDia() {
        val hoy = LocalDate.now().toString()
        val paisActual = pais()
        // Work is redone only when the day or the country changes. Within the same day and
        // country, this returns at once.
        if (Tmdb.esLibre || mirado == "$hoy|$paisActual") return

        val guardado = Datos.leer("nuevos_semana_2")
        // The stored result is reused only if it was saved today for this same country. Otherwise
        // both queries run again.
        if (guardado.optString("dia") == hoy && guardado.optString("pais") == paisActual) {
            series = lista(guardado.optJSONArray("series"))
            pelis = lista(guardado.optJSONArray("pelis"))
            mirado = "$hoy|$paisActual"
            return
        }

        val desde = LocalDate.now().minusDays(DIAS).toString()

        // Series: las que emiten capítulo esta semana, sin los géneros de GENEROS_FUERA.
        val enEsta = traer(
            "discover/tv",
            "air_date.gte" to desde, "air_date.lte" to hoy,
            "without_genres" to Tmdb.GENEROS_FUERA.joinToString(",")
        )

        // Películas: estreno en digital esta semana, en el país del usuario y
        // en cualquier país.
        val propias = traer(
            "discover/movie",
            "region" to paisActual, "with_release_type" to "4",
            "release_date.gte" to desde, "release_date.lte" to hoy
        )
        // This query has no region filter, so it catches digital releases from any country. The
        // set union drops ids that appear in both queries.
        val deOtroLado = traer(
            "discover/movie",
            "with_release_type" to "4",
            "release_date.gte" to desde, "release_date.lte" to hoy
        )
        val enDigital = propias + deOtroLado

        // Si las dos tandas vuelven vacías no se toca lo que había.
        if (enEsta.isEmpty() && enDigital.isEmpty()) return

        series = enEsta
        pelis = enDigital
        mirado = "$hoy|$paisActual"
        Datos.guardar("nuevos_semana_2") {
            JSONObject().put("dia", hoy).put("pais", paisActual)
                .put("series", JSONArray(enEsta.toList()))
                .put("pelis", JSONArray(enDigital.toList()))
        }
        Log.i("PlayerStream", "NUEVOS ${enEsta.size} series con capítulo y ${enDigital.size} películas en digital ($paisActual), de la semana")
    }

    /** ¿Va este título con el sello de nuevo? */
    fun es(obra: Obra, modo: Modo = Modo.Tmdb): Boolean {
        if (Tmdb.esLibre) return false
        // Sin id de TMDB no hay con qué cruzar.
        if (obra.tmdb.isEmpty()) return false

        if (modo is Modo.SuFecha) return reciente(obra.fecha)
        // Mis listas: por las fechas de lo que ha subido su complemento; sin
        // ninguna fecha válida, se mira como en el modo TMDB.
        if (modo is Modo.Subidas) {
            val uno = Dedicados.de(obra.clave)
                .filter { Addons.mismo(it.addon, modo.addon) }
                .map { it.ultimo }
                .filter { esFecha(it) }
            // Any valid upload date decides the result here, even when that result is false. Only
            // an addon with no valid dates falls back to the TMDB sets.
            if (uno.isNotEmpty()) return uno.any { reciente(it) }
        }
        if (modo !is Modo.Tmdb && modo !is Modo.Subidas) return false

        if (obra.tipo == "pelicula") return obra.tmdb in pelis
        // Una serie cuenta si su fecha es reciente o tiene capítulo esta semana.
        return reciente(obra.fecha) || obra.tmdb in series
    }

    /** "yyyy-mm-dd": que otros textos no cuelen por el formato. */
    private fun esFecha(s: String?) =
        s != null && s.length >= 10 && s[4] == '-' && s[7] == '-'

    fun reciente(f: String?): Boolean {
        if (f == null || !esFecha(f)) return false
        // Only the first ten characters are parsed, so any trailing time is ignored. A date that
        // does not exist gives false instead of an error.
        val dia = runCatching { LocalDate.parse(f.take(10)) }.getOrNull() ?: return false
        // The window holds today and the six days before it. If today is day 10, days 4 to 10
        // count, while day 3 and any future date do not.
        if (dia.isAfter(LocalDate.now()) || !dia.isAfter(LocalDate.now().minusDays(DIAS))) return false
        return true
    }

    /**
     * El modo de un catálogo: los del Mío con complemento van por sus
     * subidas; el resto, por TMDB.
     */
    fun modoDe(catalogo: Catalogo): Modo =
        if (catalogo.fuente == "mio" && !catalogo.filtros.addon.isNullOrEmpty())
            Modo.Subidas(catalogo.filtros.addon!!)
        else Modo.Tmdb
}
