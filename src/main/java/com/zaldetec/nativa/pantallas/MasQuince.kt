package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Fuente

/**
 * Pide otras 15 tarjetas de la sección de una sola vez.
 */
suspend fun masQuince(fuente: Fuente): List<Pelicula> = fuente.mas(15)
