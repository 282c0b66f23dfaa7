package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Rellenar

/** Aplica a la fuente nueva el filtro de ahora, sin nada excluido. */
internal fun rellenarFila(nueva: () -> Fuente): Fuente =
    Rellenar.si(nueva(), Rellenar.filtroDeAhora(emptySet()))
