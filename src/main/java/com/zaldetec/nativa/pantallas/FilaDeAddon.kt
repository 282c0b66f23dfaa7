package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra

/** Una fila de resultados de un add-on: sus [obras] y su [estado] de carga. */
class FilaDeAddon(
    val n: Int,
    val clave: String,
    val nombre: String,
    val tipo: String?,
    val obras: List<Obra>,
    val estado: String = "hecho",
)
