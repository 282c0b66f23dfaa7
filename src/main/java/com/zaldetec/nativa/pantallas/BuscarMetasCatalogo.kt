package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Proveedores
import org.json.JSONObject

/** Busca el término en el catálogo de addon indicado. */
suspend fun buscarMetasCatalogo(c: Proveedores.CatBusqueda, t: String): List<JSONObject>? {
    val url = c.url; val tipo = c.tipoStremio; val id = c.id; val s = t
    // The term is passed on as given; empty or blank text is not filtered here.
    return Addons.buscarEnCatalogo(url, tipo, id, s)
}
