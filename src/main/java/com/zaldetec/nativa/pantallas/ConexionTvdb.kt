package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tvdb

/** Igual con la clave de TVDB. */
private suspend fun suspendTvdbVale(tk: String): String? {
    // Only suspends around Tvdb.claveVale; the nullable result passes through unchanged.
    return Tvdb.claveVale(tk)
}
