package com.zaldetec.nativa.pantallas

/** Da la clave de TMDb por buena o no. */
private suspend fun suspendTmdbVale(tk: String): String? {
    // Only suspends around tmdbVale; the nullable result passes through unchanged.
    return tmdbVale(tk)
}
