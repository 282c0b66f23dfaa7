/*
 * Loads the saved TMDB data and logs how long it took, then calls Vigilante.pedir with "local" and
 * 20_000.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import android.os.SystemClock

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Vigilante

/** Lo guardado de TMDB, cargado por detrás. */
internal suspend fun cargarTmdbAtrasado(ctx: Context) {
    // uptimeMillis is monotonic, so changes to the clock don't skew the logged duration.
    val t0 = SystemClock.uptimeMillis(); Tmdb.cargar(ctx)
    Log.i("PlayerStream", "Arranque: lo guardado de TMDB (por detrás) ${SystemClock.uptimeMillis() - t0} ms")

    Vigilante.pedir("local", 20_000)
}
