/*
 * Builds an Obra from one meta JSON object through the Stremio catalogue; any thrown exception
 * yields null.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import org.json.JSONObject

internal suspend fun buscarObra(m: JSONObject, fijo: String): Obra? = try {
    Catalogos.DeStremio.obraDeMeta(m, fijo)
} catch (e: Exception) {
    null
}
