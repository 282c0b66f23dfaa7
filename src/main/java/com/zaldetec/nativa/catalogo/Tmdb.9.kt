package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Parental
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object Tmdb {

    // Fuente de destacadas: rota entre varias listas (estrenos recientes, mejor valoradas, la petición base y, si
    // procede, la lista familiar). En cada turno baja la siguiente página de una de ellas y desduplica.
    class Destacadas(
        private val tipo: String,
        basePeticion: Map<String, Any>,
        reglas: Parental.Reglas,
        private val descubrirPagina: suspend (String, Map<String, Any>, Int) -> Pair<List<Obra>, Int>,
        private val vale: (Obra) -> Boolean,
    ) : Fuente {
        constructor(
            tipo: String,
            basePeticion: Map<String, Any> = emptyMap(),
            libre: Boolean = esLibre,
        ) : this(
            tipo,
            basePeticion,
            Parental.reglas(),
            { t, q, p -> descubrir(t, q, p) },
            { obra -> destacable(obra, 20, libre) },
        )

        private var turno = 0
        private val peli = tipo == "pelicula"
        private val fecha = if (peli) "primary_release_date" else "first_air_date"
        private val hoy = LocalDate.now()
        private val base = basePeticion.toMutableMap().also { q ->
            q["sort_by"] = "popularity.desc"
            q.putIfAbsent("vote_count.gte", 20)
        }
        private val listas: List<Map<String, Any>> = buildList {
            // Recent and top-rated lists are added only when the caller set no date bounds.
            if (!base.containsKey("$fecha.gte") && !base.containsKey("$fecha.lte")) {
                add(base + mapOf(
                    "$fecha.gte" to hoy.minusDays(730).toString(),
                    "$fecha.lte" to hoy.toString(),
                ))
                add(base + mapOf(
                    "sort_by" to "vote_count.desc",
                    "vote_average.gte" to maxOf(7.0, (base["vote_average.gte"] as? Number)?.toDouble() ?: 0.0),
                    "$fecha.gte" to hoy.minusDays(1460).toString(),
                    "$fecha.lte" to hoy.toString(),
                ))
            }
            add(base)
            val conGenero = base["with_genres"]?.toString()?.isNotBlank() == true
            Parental.listaFamiliar(tipo, reglas, conGenero)?.let { add(base + it) }
        }
        private val paginas = IntArray(listas.size)
        private val fin = BooleanArray(listas.size)
        private val colas = List(listas.size) { ArrayDeque<Obra>() }
        private val dadas = HashSet<String>()

        override val hayMas: Boolean
            get() = colas.any { it.isNotEmpty() } || fin.any { !it }

        private suspend fun llenar(i: Int) {
            if (fin[i] || colas[i].isNotEmpty()) return
            // The destructured paginas is the total page count from the response, while
            // this.paginas[i] counts pages already fetched, so the request asks for the next one.
            val (lote, paginas) = descubrirPagina(tipo, listas[i], this.paginas[i] + 1)
            this.paginas[i]++
            if (lote.isEmpty() || this.paginas[i] >= paginas) fin[i] = true
            colas[i].addAll(lote.filter(vale))
        }

        override suspend fun mas(n: Int): List<Obra> {
            val out = ArrayList<Obra>()
            // Pre-calienta todas las listas en paralelo, para que drenar una página sea casi instantáneo aunque haya
            // que recorrer varias.
            coroutineScope { listas.indices.forEach { i -> launch { llenar(i) } } }
            var g = 0
            // g caps turns at 60 per list, so runs of filtered or duplicate results cannot loop
            // indefinitely.
            while (out.size < n && hayMas && g < listas.size * 60) {
                g++
                val i = turno.also { turno = (turno + 1) % listas.size }
                llenar(i)
                while (colas[i].isNotEmpty()) {
                    val obra = colas[i].removeFirst()
                    // dadas persists across calls and spans every list, so an obra shared by
                    // several lists is returned once; break takes one per turn to interleave
                    // lists.
                    if (dadas.add(obra.clave)) {
                        out.add(obra)
                        break
                    }
                }
            }
            return out
        }
    }

    data class EntradaAnime(val id: String, val tipo: String, val desde: String)

}
