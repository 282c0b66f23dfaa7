/*
 * Same call as envioDlnaCambiar2: Retransmisor.volverAServir on en.ctx.
 */
package com.zaldetec.nativa.pantallas

internal fun envioDlnaCambiar5(en: EnvioDlna.Envio) = Retransmisor.volverAServir(en.ctx)
