package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Mantenimiento

/** Borra la caché. */
internal suspend fun borrarCache(mantenimiento: Mantenimiento, ctx: Context) = mantenimiento.borrar(ctx)
