/*
 * Attaches TMDB data to one premiere, limited by the completando semaphore, and returns its key
 * with the conTmdb result, or null on any failure.
 */
package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withPermit

internal suspend fun completarEstreno(estreno: Estreno): Pair<String, Estreno>? = Estrenos.completando.withPermit {
	try {
		if (estreno.tmdb == null) {
			val (id, tipoReal) = Tmdb.deImdb(estreno.imdb!!, estreno.tipo) ?: return@withPermit null
			// An IMDb match of another media type is discarded.
			if (tipoReal != estreno.tipo) return@withPermit null
			estreno.clave to Estrenos.conTmdb(estreno, id)
		} else {
			Tmdb.traer("${if (estreno.tipo == "pelicula") "movie" else "tv"}/${estreno.tmdb}")
				?.let { estreno.clave to Estrenos.conTmdb(estreno, it) }
		}
	} catch (e: CancellationException) { throw e } catch (e: Exception) { null }
}
