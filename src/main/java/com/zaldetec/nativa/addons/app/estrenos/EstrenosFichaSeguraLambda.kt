package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Busqueda
import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * Resuelve el TMDb de UNA ficha, a demanda.
 *
 * Prueba, por orden, el identificador IMDb, los enlaces de PlayMax y la
 * búsqueda por título. Cada ficha se prueba una sola vez.
 */
internal class EstrenosFichaSeguraLambda(private val estreno: Estreno) : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? {
    // An estreno that already has a TMDb id returns it without being marked as probado.
    estreno.tmdb?.let { return@invoke it }

    // Con un TMDb libre, o si la ficha ya se probó, no se busca.
    if (Tmdb.esLibre || !Estrenos.probados.add(estreno.clave)) return@invoke null
    // Se limita cuántas búsquedas sueltas corren a la vez.
    Estrenos.buscandoSolos.withPermit {
      val tipo = if (estreno.tipo == "pelicula") "movie" else "tv"

      // Primero, por el identificador IMDb.
      estreno.imdb?.let { imdb ->
        val encontrado = Tmdb.deImdb(imdb, estreno.tipo)
        // A match of the other type, such as a series for a film, is ignored.
        if (encontrado != null && encontrado.second == estreno.tipo) {
          encontrado.first?.optLong("id")?.let { id -> if (id > 0) return@invoke id.toString() }
        }
      }

      // Después, el enlace a TMDb entre los enlaces de PlayMax.
      estreno.playmax?.let { id ->
        FuentePlayMax.enlaces(id.toInt()).firstNotNullOfOrNull { (origen, url) ->
          if (origen == "tmdb" && url.startsWith("$tipo/")) url.substringAfter('/') else null
        }?.let { return@invoke it }
      }

      // Por último, por el título.
      val aguja = Busqueda.plano(estreno.titulo)
      // Titles that normalise to under two characters are not searched.
      if (aguja.length < 2) return@invoke null
      val encontrados = try {
        Tmdb.buscar(estreno.titulo)
      } catch (e: Exception) {
        // A failed search counts as no results, and the ficha stays marked as probado.
        emptyList()
      }
      val delTipo = encontrados.filter { it.optString("media_type") == tipo }
      val nombre = delTipo.filter { f ->
        listOf("title", "name", "original_title", "original_name")
            .map { Busqueda.plano(f.optString(it)) }
            .any { it == aguja }
      }
      val año = estreno.anio
      // The year is the first four characters of the date, e.g. "2023-05-01" gives "2023".
      fun anioDe(f: JSONObject) = f.optString("release_date").ifEmpty { f.optString("first_air_date") }.take(4)
      // Prefer a name match with the same or an unknown year, then a single name match, then any
      // result of the type from that year.
      val elegido = nombre.firstOrNull { v -> año.isEmpty() || anioDe(v).isEmpty() || anioDe(v) == año }
          ?: nombre.singleOrNull()
          ?: delTipo.firstOrNull { v -> año.isNotEmpty() && anioDe(v) == año }
      return@invoke elegido?.optLong("id")?.let { id -> if (id > 0) id.toString() else null }
    }
  }
}
