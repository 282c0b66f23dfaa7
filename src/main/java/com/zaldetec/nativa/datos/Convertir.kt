@file:JvmName("Convertir")
package com.zaldetec.nativa.datos

import com.zaldetec.nativa.catalogo.Compartir
import org.json.JSONObject

/** De JSON a listas y mapas de Kotlin (lo hace [Compartir.deJson]). */
fun aKotlin(v: Any?): Any? = Compartir.deJson(v)

@JvmName("aKotlinDe")
fun Any?.aKotlin(): Any? = Compartir.deJson(this)

/** De listas y mapas de Kotlin a JSON (lo hace [Compartir.aJson]). */
fun aJson(v: Any?): Any? = Compartir.aJson(v)

@JvmName("aJsonDe")
fun Any?.aJson(): Any? = Compartir.aJson(this)

/** El texto de la clave, o null si falta, es null o está vacío. */
fun textoONulo(o: JSONObject, clave: String): String? =
    if (o.isNull(clave)) null else o.optString(clave).takeIf { it.isNotEmpty() }

@JvmName("textoONuloDe")
fun JSONObject.textoONulo(clave: String): String? = textoONulo(this, clave)
