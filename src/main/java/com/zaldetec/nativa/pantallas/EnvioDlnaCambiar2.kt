/*
 * Returns whatever Retransmisor.volverAServir gives for the envio's ctx.
 */
package com.zaldetec.nativa.pantallas

internal fun envioDlnaCambiar2(en: EnvioDlna.Envio) = Retransmisor.volverAServir(en.ctx)
