package com.zaldetec.nativa.pantallas

import android.content.Context

/** Vuelve a servir desde el retransmisor y devuelve su resultado. */
private suspend fun recargarVolverLambda(ctx: Context) =
    Retransmisor.volverAServir(ctx)
