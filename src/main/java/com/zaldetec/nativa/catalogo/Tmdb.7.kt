package com.zaldetec.nativa.catalogo

import android.os.SystemClock
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Pieza
import com.zaldetec.nativa.datos.Recorte
import com.zaldetec.nativa.datos.RecorteFichas
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

object Tmdb {
    @Volatile
    private var cargado = false
    @Volatile
    private var tamanoArchivo = 0L
    @Volatile
    private var ultimoTotal = 0
    @Volatile
    private var sinRecortarHasta = 0L
    /** Caché de fichas: clave → JSONObject de TMDB. */
    internal val fichas: Fichas = Fichas()
    @Volatile
    private var sucio = false
    @Volatile
    private var deInicio: () -> Set<String> = { emptySet() }
    @Volatile
    private var protegidasDeOtros: () -> Set<String> = { emptySet() }

    suspend fun persona(id: String, conHuellas: Boolean): JSONObject? {
        val k = "person/$id"
        if (!conHuellas) fichas[k]?.let { cacheada ->
            if (valeGuardado(cacheada)) return cacheada
        }
        // On a failed request, the cached copy is returned only when esLibre holds, and its age is
        // not checked.
        val d = pedir(k, arrayOf("append_to_response" to "combined_credits")) ?: return if (esLibre) fichas[k] else null
        // Sin biografía en el idioma pedido: se toma la inglesa
        if (d.optString("biography").length == 0) pedir(k, arrayOf(), "en-US")?.optString("biography")?.let { d.put("biography", it) }
        // An empty response never overwrites the cached record.
        if (d.length() == 0) return fichas[k]
        poner(k, firmarLibre(d.put("_cuando", System.currentTimeMillis() / 1000)))
        return d
    }

    fun personaGuardada(id: String): JSONObject? {
        val g = fichas["person/$id"]
        return g?.takeIf { valeGuardado(it) }
    }

    /**
     * Recorta la caché de fichas por obra cuando pasa de 3000 obras o de 20 MB, quitando las menos usadas.
     * Devuelve cuántas obras se borraron.
     */
    @Synchronized
    fun recortar(forzar: Boolean): Int {
        if (!cargado) return 0
        val porObra = HashMap<String, MutableList<String>>()
        val cruft = ArrayList<String>()
        for (k in fichas.keys) {
            val r = RecorteFichas.raiz(k)
            // Keys without a work root are only counted as extra bytes. They are never deleted
            // here.
            if (r == null) {
                cruft += k
                continue
            }
            porObra.getOrPut(r) { ArrayList(2) } += k
        }
        // Forcing drops usage entries for works no longer cached. The changed flag is set only if
        // something was actually removed.
        if (forzar && fichas.usos.keys.retainAll(porObra.keys)) fichas.usosCambiados = true
        if (porObra.size <= 3000 && tamanoArchivo <= 20 * 1024 * 1024L) return 0
        if (System.currentTimeMillis() < sinRecortarHasta) return 0
        val t0 = SystemClock.uptimeMillis()
        val ahora = System.currentTimeMillis() / 1000
        // Usage falls back to the work's own time, then to the first of its keys that has one,
        // then to 0. The fallback is stored so later runs reuse it.
        val usoPorObra = porObra.mapValues { (r, ks) ->
            fichas.usos[r]
                    ?: (fichas.cuandoDe(r) ?: (ks.firstNotNullOfOrNull(fichas::cuandoDe) ?: 0L))
                        .also { n ->
                            fichas.usos.putIfAbsent(r, n)
                            fichas.usosCambiados = true
                        }
        }
        val bytesPorObra = porObra.mapValues { (_, ks) ->
            ks.sumOf {
                fichas.tamano(it).toLong()
            }
        }
        val extra = cruft.sumOf {
            fichas.tamano(it).toLong()
        }
        val brutoMedido = bytesPorObra.values.sum() + extra
        // Entry sizes can add up to less than the file on disk. When they do, each work's bytes
        // are scaled up to match. For example, a 30 MB file with 20 MB of measured entries gives a
        // factor of 1.5, so a 2 MB work counts as 3 MB. The factor is never below 1.
        val factorMedido = if (brutoMedido > 0 && tamanoArchivo > brutoMedido) tamanoArchivo.toDouble() / brutoMedido else 1.0
        val piezas = porObra.keys.map { id -> Pieza(id, usoPorObra[id] ?: 0L, ((bytesPorObra[id] ?: 0L) * factorMedido).toLong()) }
        val calientes = HashSet<String>()
        // If a provider throws, nothing is protected by it and trimming still goes ahead.
        val inicio = try {
            deInicio()
        } catch (e: Exception) {
            emptySet()
        }
        val otras = try {
            protegidasDeOtros()
        } catch (e: Exception) {
            emptySet()
        }
        for (k in inicio + otras) RecorteFichas.raiz(k)?.let(calientes::add)
        // The limits are 3000 works and 20 MB. The bytes of rootless keys go in as a fixed extra,
        // and the cutoff passed is one hour before now.
        val borradas = Recorte.elegir(piezas, calientes, 3000, 20 * 1024 * 1024L, (extra * factorMedido).toLong(), ahora - 3600L)
        if (borradas.isEmpty()) {
            // When nothing can be removed, trimming is skipped for the next 30 minutes so repeated
            // calls do not rescan the whole cache.
            sinRecortarHasta = System.currentTimeMillis() + 30 * 60_000L
            return 0
        }
        for (id in borradas) {
            porObra[id]?.forEach { k -> fichas.remove(k) }
            fichas.usos.remove(id)
        }
        fichas.usosCambiados = true
        sucio = true
        Log.i("PlayerStream", "Caché de fichas: ${porObra.size} obras (${maxOf(tamanoArchivo, brutoMedido) / 1048576} MB) → ${porObra.size - borradas.size}; fuera las ${borradas.size} menos usadas (${calientes.size} protegidas) en ${SystemClock.uptimeMillis() - t0} ms")
        return borradas.size
    }

    fun seriesDe(): String {
        val anime = Proveedores.elegido("anime")
        return "${seriesDe("serie")}${if (anime == "playerstream") "" else "|anime:${seriesDe("anime")}"}"
    }

    /** Si las series (o esta serie) salen de TheTVDB y TheTVDB está disponible. */
    fun seriesDeTvdb(id: String?): Boolean = (if (id == null) Proveedores.elegido("serie") else elegidoPara("tv/$id")) == "tvdb" && Tvdb.hay()

    fun setDeInicio(f: () -> Set<String>) {
        deInicio = f
    }

    fun setProtegidasDeOtros(f: () -> Set<String>) {
        protegidasDeOtros = f
    }

    fun setUltimoTotal(n: Int) {
        ultimoTotal = n
    }

    suspend fun temporada(id: String, season: Int): JSONObject? {
        alDiaDeSeries()
        val k = "tv/$id/season/$season"
        // Seasons 998 and above skip the addon and TheTVDB sources.
        if (season < 998) {
            val addonSerie = addonDe("tv/$id")
            if (addonSerie != null) {
                val abierta = deAddonAlDia(id, addonSerie)
                // While addon data is available, seasons come only from the cache, with an empty
                // episode list when missing and no request made.
                if (abierta != null && !abierta.isNull("id")) return fichas[k] ?: JSONObject().put("episodes", JSONArray())
            }
        }
        if (seriesDeTvdb(id) && season < 998 && !esDeTvdb(id)) {
            val abierta = deTvdbAlDia(id)
            if (abierta != null && !abierta.isNull("id")) return fichas[k] ?: JSONObject().put("episodes", JSONArray())
        }
        temporadaGuardada(id, season)?.let { return it }
        val d = pedir(k, arrayOf()) ?: return fichas[k]
        poner(k, firmarLibre(d.put("_cuando", System.currentTimeMillis() / 1000)))
        return d
    }

    fun temporadaGuardada(id: String, season: Int): JSONObject? {
        val k = "tv/$id/season/$season"
        return fichas[k]?.takeIf { valeGuardado(it, enEmision(id)) }
    }

    suspend fun temporadasDeTvdb(id: String): List<Int>? {
        val abierto = addonDe("tv/$id")
        if (abierto == null && !seriesDeTvdb(id)) return null
        alDiaDeSeries()
        val d = if (abierto != null) deAddonAlDia(id, abierto) else deTvdbAlDia(id)
        if (d == null || d.isNull("id")) return null
        val temps = d.optJSONArray("temporadas") ?: return null
        // Specials are listed first as season 0.
        val especiales = if (d.optBoolean("especiales")) listOf(0) else emptyList()
        return especiales + (0 until temps.length()).map { temps.getInt(it) }
    }

    /** Tipo de contenido de la ficha: "anime" si sus datos lo dicen (salvo con el proveedor propio de anime), si no, el de la clave. */
    fun tipoDatos(k: String, datos: JSONObject?): String {
        if (Proveedores.elegido("anime") != "playerstream" && datos != null && DeAddon.esAnime(datos)) return "anime"
        return tipoDeClave(k)
    }
}
