package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.FalloAddon
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.RecorteFichas
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Tmdb {

    private val fichas = Fichas()

    /** Un candado por clave "deaddon:", para no pedir dos veces lo mismo al addon. */
    private val deTvdb = ConcurrentHashMap<String, Mutex>()

    /** Cuantos de [ids] tienen ya alguna ficha guardada con la misma raiz. */
    fun cuantasHay(ids: Collection<String>): Int {
        val raices = fichas.keys.mapNotNullTo(HashSet()) { RecorteFichas.raiz(it) }
        return ids.count { id ->
            val raiz = RecorteFichas.raiz(id)
            // ids without a root never count.
            raiz != null && raiz in raices
        }
    }

    /** Las temporadas de "tv/[id]" segun el addon [fuente]; se guardan en "deaddon:[id]". */
    suspend fun deAddonAlDia(id: String, fuente: String): JSONObject? {
        val clave = "deaddon:$id"
        val prov = Proveedores.idCorto(fuente)
        // la ficha guardada, si es de este proveedor y con el mismo relleno
        fun vigente(): JSONObject? = fichas.get(clave)?.takeIf {
            it.optString("_prov") == prov && it.optBoolean("_rel") == Proveedores.relleno(tipoDatos("tv/$id"))
        }
        vigente()?.let { return it }
        // getOrPut gives every caller of the same key the same Mutex; entries are never removed.
        val candado = deTvdb.getOrPut(clave) { Mutex() }
        return candado.withLock {
            // another caller may have filled the entry while this one waited for the lock, so
            // check again before asking the addon.
            vigente()?.let { return it }
            fun cacheado() = fichas.get(clave)?.takeIf { it.optString("_prov") == prov }
            // with the addon marked as down, a cached entry from the same provider is returned
            // even if its padding flag no longer matches.
            if (caido(fuente)) return@withLock cacheado()
            val entradas: List<JSONObject>?
            val meta: JSONObject?
            try {
                entradas = if (deSoloAnime(fuente, "tv/$id")) entradasDeAnime(fuente, "tv/$id", fichas.get("tv/$id"))
                else null
                // for anime entries the first entry serves as the meta.
                meta = if (entradas != null) entradas.firstOrNull() else metaDeAddon(fuente, "tv/$id", fichas.get("tv/$id"))
            } catch (e: FalloAddon) {
                Log.w("PlayerStream", "Metadatos: tv/$id: el addon no contesta (${e.message}); otra vez en 30 s")
                apuntarCaido(fuente)
                return@withLock cacheado()
            }
            var temporadas = if (entradas != null) {
                DeAddon.juntarEntradas(entradas, SinopsisLimpia.titulos(fichas.get("tv/$id")))
            } else {
                meta?.let { DeAddon.temporadas(it, SinopsisLimpia.titulos(fichas.get("tv/$id"))) } ?: emptyMap()
            }
            val relleno = Proveedores.relleno(tipoDatos("tv/$id"))
            if (relleno && temporadas.isNotEmpty()) {
                temporadas = DeAddon.conLoNuestro(temporadas, nuestrasTemporadas(id), idiomaCorto)
            }
            // una ficha por temporada
            for ((num, lista) in temporadas) {
                poner("tv/$id/season/$num", JSONObject().put("season_number", num).put("episodes", lista)
                    .put("_cuando", System.currentTimeMillis() / 1000))
            }
            // season 0 is kept apart as specials, so it is neither listed nor counted. With
            // seasons {0: 3, 1: 10, 2: 8} episodes this gives [1, 2], especiales true and 18
            // capitulos.
            val numeros = temporadas.keys.filter { it > 0 }.sorted()
            // sin temporadas, el id queda en null
            val ficha = JSONObject()
                .put("id", if (numeros.isEmpty()) JSONObject.NULL else meta?.optString("id")?.takeIf { it.isNotEmpty() } ?: "si")
                .put("temporadas", JSONArray(numeros))
                .put("especiales", temporadas.containsKey(0))
                .put("capitulos", numeros.sumOf { temporadas[it]?.length() ?: 0 })
                .put("_prov", prov).put("_rel", relleno)
                .put("_cuando", System.currentTimeMillis() / 1000)
            poner(clave, ficha)
            // la cuenta de TMDB de los totales, ya con lo que trae el addon
            val arriba = fichas.get("tv/$id")?.takeIf { numeros.isNotEmpty() && it.optString("_prov") == prov }
            // the totals are changed on a parsed copy, not on the object held in fichas.
            if (arriba != null) poner("tv/$id", contarDelAddon(JSONObject(arriba.toString()), numeros, ficha.optInt("capitulos")))
            Log.i("PlayerStream", "Metadatos: tv/$id →" + if (numeros.isEmpty()) "sin capítulos en el addon (van los de siempre)"
                else "${numeros.size} temporadas, ${ficha.optInt("capitulos")} capítulos del addon")
            ficha
        }
    }

    suspend fun deImdb(imdbId: String, tipo: String): Pair<JSONObject, String>? {
        val clave = "find:$imdbId"
        val senal = fichas.get(clave)?.takeIf { it.has("pelicula") } ?: run {
            val direccion = pedir("find/$imdbId", arrayOf("external_source" to "imdb_id"))
                ?: return@run null
            JSONObject().also { guardado ->
                for ((campo, lista) in listOf("pelicula" to "movie_results", "serie" to "tv_results")) {
                    // a missing result is stored as an empty object, so a failed lookup stays
                    // cached; a null reply from pedir stores nothing.
                    guardado.put(campo, direccion.optJSONArray(lista)?.optJSONObject(0) ?: JSONObject())
                }
                poner(clave, guardado)
            }
        } ?: return null
        // any other tipo tries pelicula first, then serie.
        for (campo in if (tipo in setOf("pelicula", "serie")) listOf(tipo) else listOf("pelicula", "serie")) {
            val obj = senal.optJSONObject(campo)
            if (obj != null && obj.length() > 0) return obj to campo
        }
        // en cache: TMDB no contesta mas veces por el mismo imdb fallido
        return null
    }

}
