package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra

/** Pide mas a la fuente, tantos como filaPrimeros() (suspendible). */
suspend fun buscarNuevas(fuente: Fuente): List<Obra> =
    fuente.mas(filaPrimeros())
