/*
 * Starts a continuous Retransmisor conversion for the TV, with audio handling chosen from the
 * wanted track and the ReglasDlna mode.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.reproductor.Pista

/**
 * posMs becomes microseconds, so 2500 gives 2,500,000. A null track sends an empty format and
 * language, and a negative audioQuerido becomes 0.
 */
internal suspend fun envioDlnaMandarContinuoU(en: EnvioDlna.Envio, posMs: Long,
                                             querido: Pista?, modo: ReglasDlna.Audio,
                                             recodificar: Boolean, aviso: (String) -> Unit) = Retransmisor.conConversor(
    ctx = en.ctx,
    audio = querido?.formato ?: "",
    idioma = querido?.idioma ?: "",
    audioIndex = EnvioDlna.l.audioQuerido.coerceAtLeast(0),
    posUs = posMs * 1000,
    codificarVideo = recodificar,
    talCual = modo == ReglasDlna.Audio.TAL_CUAL,
    estereo = modo == ReglasDlna.Audio.ESTEREO,
    rendido = if (recodificar) EnvioDlna.rendido(en) else null,
    paraTele = true,
    continuo = true,
    aviso = aviso)
