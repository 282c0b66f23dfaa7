package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tvdb

/** Igual con la clave de TVDB. */
internal suspend fun suspendTvdbVale(tk: String): Boolean? {
    // Only suspends around Tvdb.claveVale; the nullable result passes through unchanged.
    return Tvdb.claveVale(tk)
}
