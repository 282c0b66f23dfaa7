package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Rellenar

/**
 * Junta lo que falta para llegar a [n] tarjetas en la sección [e] (descontando las
 * que ya quedaron por detrás), con relleno si la sección lo tiene.
 */
suspend fun juntarSeccion(fuente: Fuente, n: Int, e: EstadoSeccion): List<Obra> =
    Rellenar.juntar(fuente, n - e.porDetras.size, e.conRelleno)
