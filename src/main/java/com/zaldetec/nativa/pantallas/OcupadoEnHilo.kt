package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Limpieza

/** Bytes ocupados según Limpieza. Devuelve -1 si falla. */
internal suspend fun ocupadoEnHilo(ctx: Context): Long = runCatching { Limpieza.ocupado(ctx) }.getOrDefault(-1)
