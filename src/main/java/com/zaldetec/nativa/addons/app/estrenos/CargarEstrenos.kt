/*
 * Runs one full premieres load: it clears shared state, fetches every source concurrently,
 * completes the entries, then caches a JSON snapshot under the given key, with the UI start and
 * end hooks run on the main thread.
 */
package com.zaldetec.nativa.addons.app.estrenos

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun cargarEstrenos(filtros: FiltrosEstrenos, clave: String, fuentes: List<FuenteEstrenos>,
	desde: LocalDate, hasta: LocalDate, cines: Boolean) {
	Estrenos.cerrojo.withLock { Estrenos.junto.clear() }
	Estrenos.intentados.clear()
	withContext(Dispatchers.Main) { reiniciarCarga() }
	val paisEfectivo = filtros.paisEfectivo
	try {
		// coroutineScope returns only after every child load finishes, so the completion step sees
		// all results.
		coroutineScope { cargarFuentes(fuentes, paisEfectivo, desde, hasta, cines) }
		Estrenos.completar()
		val (fuentesf, usadas, dichas) = withContext(Dispatchers.Main) { estadoEstrenos(fuentes) }
		val estrenos = Estrenos.cerrojo.withLock { Estrenos.junto.values.toList() }
		CacheEstrenos.put(
			clave, JSONObject()
				.put("fuentes", JSONArray(fuentesf)).put("usadas", JSONArray(usadas)).put("dichas", JSONObject(dichas))
				.put("estrenos", JSONArray(estrenos.map { it.aJson() })).toString())
	} finally {
		CacheEstrenos.guardar()
		// NonCancellable lets the end hook run even when the load was cancelled.
		withContext(Dispatchers.Main + NonCancellable) { terminarCarga() }
	}
}
