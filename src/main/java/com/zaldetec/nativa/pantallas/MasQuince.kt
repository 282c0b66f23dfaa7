package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Fuente

/**
 * Pide otras 15 tarjetas de la sección de una sola vez.
 */
suspend fun masQuince(fuente: Fuente): List<Obra> = fuente.mas(15)
