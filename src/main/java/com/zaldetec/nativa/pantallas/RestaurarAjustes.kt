package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Mantenimiento

/** Restaura los ajustes. */
internal suspend fun restaurarAjustes(mantenimiento: Mantenimiento, ctx: Context) =
    mantenimiento.restaurar(ctx)
