package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.obrasDelBuscador

/**
 * Pide al buscador las obras para [alias].
 */
internal suspend fun pedidoPara(alias: String) = obrasDelBuscador(alias)
