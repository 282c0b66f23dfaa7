package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Libre
import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withLock

/**
 * Completa los estrenos que aún no se intentaron.
 *
 * Con un TMDb libre, géneros y votos salen del índice de [Libre]. Si no, se
 * completan a la vez los que no tienen cartel pero sí TMDb o IMDb.
 */
internal class EstrenosCompletarLambda() : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Only estrenos whose clave intentados.add accepts pass, so each is tried once, even if
    // completing it later fails.
    val candidatos =
        Estrenos.cerrojo.withLock { Estrenos.junto.values.filter { Estrenos.intentados.add(it.clave) } }

    if (Tmdb.esLibre) {
      // La cartelera entera contra el índice, en una descarga; sin índice no se completa nada.
      val índice = try {
        Libre.indice()
      } catch (e: Exception) {
        // The candidates are already marked as tried, so a failed index download means they are
        // not tried again.
        return
      }
      val parcelas = candidatos.mapNotNull { estreno ->
        val tmdb = estreno.tmdb
        if (tmdb == null || estreno.generos.isNotEmpty()) return@mapNotNull null
        val delTipo = índice[estreno.tipo] ?: return@mapNotNull null
        // A TMDb id that is not numeric, or is not in the index, leaves the estreno out.
        val fila = delTipo.porTmdb.get(tmdb.toIntOrNull() ?: return@mapNotNull null) ?: return@mapNotNull null
        estreno.clave to estreno.copy(
          generos = delTipo.generos[fila]?.toList() ?: emptyList(),
          votos = maxOf(estreno.votos, delTipo.rel[fila]),
        )
      }
      if (parcelas.isNotEmpty()) Estrenos.reponer(parcelas)
      return
    }

    val colgantes = candidatos.filter { it.cartel == null && (it.tmdb != null || it.imdb != null) }
    // Every completion starts at once with no limit, and failed ones come back as null.
    val ola = colgantes.map { scope.async { completarHecha(it) } }.awaitAll()
    val resueltas = ola.filterNotNull()
    if (resueltas.isEmpty()) return
    Estrenos.reponer(resueltas)
  }

  private suspend fun completarHecha(estreno: Estreno): Pair<String, Estreno>? {
    val tmdb = estreno.tmdb
    val hecho = if (tmdb != null) {
      val peli = estreno.tipo == "pelicula"
      Peli(
          tmdb.toIntOrNull() ?: 0,
          tmdb, estreno.imdb,
          if (peli) estreno.titulo else "", if (peli) "" else estreno.titulo,
          estreno.anio, "",
          "", estreno.ranking.toInt(), estreno.nota, estreno.votos, estreno.generos, !peli,
      )
    } else {
      // Without IMDb, or with no TMDb match or unusable JSON, the estreno is not completed.
      Tmdb.deImdb(estreno.imdb ?: return null, estreno.tipo)?.let { (f, tipo) ->
        Estrenos.hechoDeJson(f, tipo, "", estreno.ranking.toInt()) ?: return null
      } ?: return null
    }
    // Pósters y géneros en memoria, sin caché en disco.
    Poster.adelantar(hecho, enDisco = false)
    Poster.generos(hecho)
    return estreno.clave to estreno.copy(
        tmdb = hecho.tmdb,
        cartel = Poster.card(hecho)?.second,
        generos = hecho.generos.toList(),
    )
  }
}
