/*
 * Delegates a link request to AddonTuTelegram.delBuscador, passing a null result through.
 */
package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.PedidoDeEnlaces

internal suspend fun enlacesPidiendo(p: PedidoDeEnlaces): List<Enlace>? = AddonTuTelegram.delBuscador(p)
