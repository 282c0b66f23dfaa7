package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Rellenar

/**
 * Toma la fuente del catálogo [cat], con relleno si hay filtro de ahora, y guarda
 * en [e] si quedó rellenada.
 */
suspend fun conRellenoSeccion(cat: Catalogo, e: EstadoSeccion): Fuente {
    // The filter is read only once, so conRelleno always matches what Rellenar.si receives.
    val filtro = Rellenar.filtroDeAhora()
    e.conRelleno = filtro != null
    return Rellenar.si(Catalogos.fuente(cat), filtro)
}
