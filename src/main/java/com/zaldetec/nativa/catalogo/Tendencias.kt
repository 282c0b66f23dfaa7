package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Parental
import kotlin.math.max
import kotlin.math.min

/**
 * Fuente de lo que está en tendencia en la semana (trending/all/week),
 * completada con las colecciones familiares por tipo. */
class Tendencias(private val libre: Boolean = Tmdb.esLibre) : Fuente {

    override var total = 0; private set

    private var pagina = 0
    private var fin = false
    private val dadas = HashSet<String>()
    /** Bolsa de excedentes: lo que sobra de un lote no se tira, espera acá
     * hasta la siguiente tanda. */
    private val cola = ArrayDeque<Obra>()

    // Colecciones familiares por tipo según las reglas parentales; los
    // tipos sin colección quedan fuera. Se descubren página a página junto
    // con cada lote de trending.
    private val familiares: List<Pair<String, Map<String, Any>>> = buildList {
        for (tipo in listOf("pelicula", "serie")) {
            Parental.listaFamiliar(tipo, Parental.reglas())?.let { add(tipo to it) }
        }
    }
    private var pagFamiliar = 0
    private var finFamiliar = false

    override val hayMas get() = cola.isNotEmpty() || !fin

    override suspend fun mas(cantidad: Int): List<Obra> {
        // Como mucho 20 lotes por tanda, aunque no se reúna la cantidad.
        var vueltas = 0
        // The cap lets mas return fewer than cantidad while hayMas is still true.
        while (cola.size < cantidad && !fin && vueltas < 20) {
            vueltas++
            otra()      // trae más a la bolsa; el while sigue hasta reunir cantidad
        }
        val n = min(cantidad, cola.size)
        return List(n) { cola.removeFirst() }
    }

    /** Trae UN lote nuevo de trending al final de la bolsa y marca fin si
     * se acabó. */
    private suspend fun otra() {
        // Cada lote trae antes una página de la familiar.
        otraFamiliar()
        // pagina only advances on a response, so a failed page is never skipped.
        val json = Tmdb.pedir("trending/all/week", "page" to pagina + 1) ?: run {
            fin = true; return  // sin respuesta: no insistir
        }
        pagina++
        // Con tope duro de 50 páginas.
        val tope = min(json.optInt("total_pages"), 50)
        // Only trending sets fin. Family pages are fetched only from otra, so they stop once
        // trending ends.
        fin = pagina >= tope
        // max keeps total from shrinking if a later page reports fewer results.
        total = max(total, json.optInt("total_results"))

        val res = json.optJSONArray("results") ?: return
        for (i in 0 until res.length()) {
            val o = res.getJSONObject(i)
            val tipo = when (o.optString("media_type")) {
                "movie" -> "pelicula"
                "tv"    -> "serie"
                else    -> continue   // persona, etc.
            }
            val obra = Obra.de(o, tipo)
            // Las series con algún género de GENEROS_FUERA quedan afuera.
            if (tipo == "serie" && obra.generoIds.any { it in Tmdb.GENEROS_FUERA }) continue
            // dadas.add runs only after destacable passes, so a rejected work is not marked as
            // given and can still enter later from the other source. The same set dedupes trending
            // against the family collections.
            if (Tmdb.destacable(obra, 20, libre) && dadas.add(obra.clave)) {
                cola.addLast(obra)
            }
        }
    }

    /** Una vuelta de la familiar por tipo (una página por partición),
     * con el MISMO umbral de votos que el resto de la fuente. */
    private suspend fun otraFamiliar() {
        if (familiares.isEmpty() || finFamiliar) return
        pagFamiliar++
        var traj = false
        for ((tipo, familiar) in familiares) {
            val (lista, totalPag) = Tmdb.descubrir(
                tipo,
                familiar + ("vote_count.gte" to 20),
                pagFamiliar,
            )
            // A collection counts as having more only if this page had items and is not its last.
            // For example, pagFamiliar 3 with totalPag 3 stops it.
            if (lista.isNotEmpty() && pagFamiliar < totalPag) traj = true
            for (o in lista) {
                if (Tmdb.destacable(o, 20, libre) && dadas.add(o.clave)) {
                    cola.addLast(o)
                }
            }
        }
        // Si ninguna colección tiene más páginas, la familiar deja de consultarse.
        if (!traj) finFamiliar = true
    }
}
