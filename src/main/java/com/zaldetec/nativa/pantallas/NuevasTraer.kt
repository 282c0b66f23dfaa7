package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Fuente

/** Pide `n` carteles más a la fuente. */
suspend fun nuevasTraer(fuente: Fuente, n: Int) = fuente.mas(n)
