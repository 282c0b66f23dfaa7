package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Da la clave de TMDb por buena o no. */
internal suspend fun suspendTmdbVale(tk: String): Boolean? {
    // Only suspends around tmdbVale; the nullable result passes through unchanged.
    return tmdbVale(tk)
}

/** ¿TMDB acepta esta clave? null si no se pudo preguntar (fallo de red). */
internal suspend fun tmdbVale(tk: String): Boolean? = withContext(Dispatchers.IO) {
    try {
        Tmdb.red.newCall(Request.Builder().url("${Tmdb.API}configuration?api_key=$tk").build()).execute()
            .use { it.code == 200 }
    } catch (e: Exception) { null }
}
