package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.catalogo.Libre
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import java.time.LocalDate

/** Listado que expande los filtros en consultas a /discover (películas y/o series, según el tipo), o que, si
 *  hay personas elegidas, sale del cruce de sus filmografías. */
class Descubridor(private val f: FiltrosExplorar) : Fuente {

    private val tipos = if (f.tipo == "ambas") listOf("pelicula", "serie") else listOf(f.tipo)
    private val paginas = HashMap<String, Int>()      // por tipo: última página pedida
    private val totales = HashMap<String, Int>()      // por tipo: páginas totales
    private val colas = HashMap<String, ArrayDeque<Obra>>()  // por tipo: resultados pendientes de servir
    private val resultados = HashMap<String, Int>()   // por tipo: total_results (informativo)
    /** Listado de un cruce por personas: se materializa entero la primera vez y se sirve por trozos.
     *  Null = aún no se ha materializado. */
    private var deLaPersona: ArrayDeque<Obra>? = null
    private var totalDeLaPersona = 0  // tamaño del cruce al materializarlo

    /** Materializa todo el listado de un cruce por personas: pide los combined_credits de cada persona y se
     *  queda con las obras comunes. Si la petición de una persona falla, esa persona se omite del cruce. */
    private suspend fun dePersonas(): ArrayDeque<Obra> {
        var en: Map<String, Obra>? = null
        for ((id, _) in f.personas) {
            val json = Tmdb.pedir("person/$id/combined_credits") ?: continue  // fallo puntual: la excluyo
            val actual = HashMap<String, Obra>()
            for (campo in listOf("cast", "crew")) {
                val arr = json.optJSONArray(campo) ?: continue
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    val tipo = when (it.optString("media_type")) { "movie" -> "pelicula"; "tv" -> "serie"; else -> continue }
                    val obra = Obra.de(it, tipo)
                    // Keyed by clave, so a work in both cast and crew counts once.
                    actual[obra.clave] = obra
                }
            }
            // Cruce AND: solo sobreviven las obras que también estaban en las personas anteriores.
            en = en?.filterKeys { it in actual } ?: actual
        }
        // A work with no readable year counts as year 0 for desde and 9999 for hasta. With either
        // bound set, it is therefore excluded.
        return ArrayDeque((en?.values ?: emptyList<Obra>())
            .filter { o ->
                (f.tipo == "ambas" || o.tipo == f.tipo) &&
                // Los filtros de fecha también se aplican al listado por personas.
                (f.desde == null || (o.anio.toIntOrNull() ?: 0) >= f.desde) &&
                (f.hasta == null || (o.anio.toIntOrNull() ?: 9999) <= f.hasta) &&
                (Tmdb.esLibre || o.nota >= f.nota) &&
                o.votos >= (if (Tmdb.esLibre) Libre.wikisParaVotos(f.votos) else f.votos) &&
                (f.idioma.isEmpty() || o.idioma == f.idioma) &&
                (f.generos.isEmpty() || Generos.deIds(o.tipo, o.generoIds).let { g ->
                    if (f.todos) g.containsAll(f.generos) else g.any { it in f.generos }
                })
            }
            .sortedWith { a, b -> compareValues(valor(a), valor(b)) }
            .let { if (f.asc) it else it.reversed() })
    }

    /** Parámetros de /discover para un tipo dado, o null si un género elegido no existe en ese tipo. */
    private fun parametros(tipo: String): Map<String, Any>? {
        val pelicula = tipo == "pelicula"
        val campo = when (f.orden) {
            "fecha" -> if (pelicula) "primary_release_date" else "first_air_date"
            "nota" -> "vote_average"
            "votos" -> "vote_count"
            "titulo" -> if (pelicula) "title" else "name"
            "recaudacion" -> if (pelicula) "revenue" else "popularity"
            else -> "popularity"
        }
        val p = HashMap<String, Any>()
        // For example, orden "fecha" ascending for a series gives "first_air_date.asc".
        p["sort_by"] = "$campo." + (if (f.asc) "asc" else "desc")
        if (f.generos.isNotEmpty()) {
            val ids = Generos.idsDe(tipo, f.generos)
            // Se aplican solo los géneros que existen en este tipo; en modo "todos" (y) una lista que no
            // caza del todo no puede dar resultados, y "alguno" (o) pasa a ser ninguno si ninguno existe.
            val validos = ids.filterNotNull().toSet().toList()
            if (validos.isEmpty() || (f.todos && null in ids)) return null
            p["with_genres"] = validos.joinToString(if (f.todos) "," else "|")
        }
        val campoFecha = if (pelicula) "primary_release_date" else "first_air_date"
        // Years widen to whole years, for example desde 1990 gives "1990-01-01".
        if (f.desde != null) p["$campoFecha.gte"] = "${f.desde}-01-01"
        if (f.hasta != null) p["$campoFecha.lte"] = "${f.hasta}-12-31"
        else if (f.orden == "fecha" && !f.asc) p["$campoFecha.lte"] = LocalDate.now().toString() // sin estrenos futuros por la cola
        if (f.nota > 0.0) p["vote_average.gte"] = f.nota
        // Umbral de votos: explícito si el usuario lo puso; en "mejor nota" se exige además uno por defecto.
        if (f.votos > 0) p["vote_count.gte"] = f.votos
        else if (f.orden == "nota") p["vote_count.gte"] = 200
        if (f.idioma.isNotEmpty()) p["with_original_language"] = f.idioma
        if (pelicula && f.duracion > 0) {
            val (mn, mx) = DURACIONES[f.duracion]
            // A 0 in a DURACIONES pair leaves that end of the runtime range open.
            if (mn > 0) p["with_runtime.gte"] = mn
            if (mx > 0) p["with_runtime.lte"] = mx
        }
        return p
    }

    private fun valor(o: Obra): Comparable<*> = when (f.orden) {
        "fecha" -> o.fecha
        "nota" -> o.nota
        "votos" -> o.votos
        "titulo" -> o.titulo.lowercase()
        else -> o.popularidad
    }

    override val hayMas: Boolean
        get() = deLaPersona?.isNotEmpty() ?: tipos.any { (colas[it]?.isNotEmpty() == true) || (paginas[it] ?: 0) < (totales[it] ?: 1) }

    override val total: Int
        get() = if (deLaPersona != null) totalDeLaPersona else resultados.values.sum()

    @Suppress("UNCHECKED_CAST")
    override suspend fun mas(cantidad: Int): List<Obra> {
        if (f.personas.isNotEmpty()) {
            val pool = deLaPersona ?: dePersonas().also { deLaPersona = it; totalDeLaPersona = it.size }
            // This removes from the pool, so each work is served once; an exhausted pool returns
            // an empty list.
            return List(minOf(cantidad, pool.size)) { pool.removeFirst() }
        }
        val salida = ArrayList<Obra>()
        var intentos = 0
        // The outer rounds are capped at 20, so a call can return fewer than cantidad even while
        // hayMas is still true.
        while (salida.size < cantidad && hayMas && intentos++ < 20) {
            for (t in tipos) {
                val cola = colas.getOrPut(t) { ArrayDeque() }
                if (cola.isEmpty() && (paginas[t] ?: 0) < (totales[t] ?: 1)) {
                    // A genre that doesn't exist for this type marks it exhausted (total 0)
                    // without making any request.
                    val p = parametros(t) ?: run { totales[t] = 0; continue }
                    val (lista, paginasTotales) = Tmdb.descubrir(t, p, (paginas[t] ?: 0) + 1)
                    paginas[t] = (paginas[t] ?: 0) + 1
                    // An empty page ends the type even if the reported page count says more
                    // remain.
                    totales[t] = if (lista.isEmpty()) 0 else paginasTotales
                    resultados[t] = Tmdb.ultimoTotal
                    cola.addAll(lista)
                }
            }
            // Mezcla por el criterio elegido entre los tipos que traen resultados.
            while (salida.size < cantidad) {
                val cabezas = tipos.mapNotNull { t -> colas[t]?.firstOrNull()?.let { t to it } }
                // The unchecked cast relies on valor returning the same type for both heads under
                // one orden. Ascending takes the smallest head, descending the largest.
                val elegido = cabezas.let { cs ->
                    if (f.asc) cs.minByOrNull { (_, o) -> valor(o) as Comparable<Any> }
                    else cs.maxByOrNull { (_, o) -> valor(o) as Comparable<Any> }
                } ?: break
                salida.add(colas[elegido.first]!!.removeFirst())
                // Si se vacía la cola de un tipo y le quedan páginas, hay que refetch (bucle externo).
                if (tipos.size > 1 && tipos.any { (colas[it]?.isEmpty() == true) && (paginas[it] ?: 0) < (totales[it] ?: 1) }) break
            }
        }
        return salida
    }
}
