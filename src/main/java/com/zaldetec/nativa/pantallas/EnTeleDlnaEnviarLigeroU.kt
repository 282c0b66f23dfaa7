package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.reproductor.Pista

/** Arranca el conversor del [Retransmisor] para el modo ligero, desde [posMs] y con el audio elegido. */
private suspend fun enviarLigeroU(ctx: Context, L: LoElegido, posMs: Long, querido: Pista?,
    aviso: (String) -> Unit, rendido: () -> Unit, estereo: Boolean) =
    Retransmisor.conConversor(ctx, L.audioQuerido.coerceAtLeast(0), posMs * 1000,
        querido?.formato ?: "", querido?.idioma ?: "", ligero = true, aviso = aviso,
        rendido = rendido, conSubs = true, estereo = estereo)
