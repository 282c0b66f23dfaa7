/*
 * Fetches the episodes of season t.value from TMDB into caps, and clears caps before the request.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONObject

/** TMDB: los capítulos de la temporada. */
suspend fun cargarCapitulos(q: QueVer, caps: MutableState<List<JSONObject>?>, t: MutableState<Int>) {
    caps.value = null
    val tmp = Tmdb.temporada(q.tmdb, t.value)
    // If the season or its episodes array is missing, caps gets an empty list, so caps is never
    // null after loading.
    caps.value = tmp?.optJSONArray("episodes")?.let { arr -> List(arr.length()) { arr.getJSONObject(it) } } ?: emptyList()
}
