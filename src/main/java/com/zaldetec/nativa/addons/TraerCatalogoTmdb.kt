package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.Tmdb

/** Trae de Tmdb los datos de una clave al rehacer el catálogo. */
suspend fun traerCatalogoTmdb(clave: String) = Tmdb.traer(clave)
