package com.zaldetec.nativa.pantallas

import android.content.Context
import android.os.SystemClock

import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Perfiles

/** El arranque de Inicio: datos, TMDB de Inicio, imágenes tvdb y la caché de
 * la primera pantalla. */
internal suspend fun arrancarInicio(ctx: Context) {
    // Each step waits for the previous one, so nothing below starts until the data is loaded.
    cargarDatos(ctx)

    // Lo de TMDB para Inicio, midiendo cuánto tarda.
    val t0 = SystemClock.uptimeMillis(); Tmdb.cargarInicio(ctx)
    // The time covers only Tmdb.cargarInicio, because t0 is taken just before it.
    Log.i("PlayerStream", "Arranque: lo de TMDB de Inicio ${SystemClock.uptimeMillis() - t0} ms")

    ImagenesTvdb.cargar(ctx)

    // La caché que restaura la primera pantalla.
    PintadoInicio.iniciar(ctx.cacheDir)

    // Lo último: carga lo del perfil de este aparato, si lo hay.
    Perfiles.elDeEsteAparato()?.let { PintadoInicio.cargar(it.id) }
}
