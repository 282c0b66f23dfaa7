package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Cuenta
import org.json.JSONObject

const val CODIGO_MAL =
    "Ese código no está completo o no es válido: cópialo otra vez entero (hasta la última letra) y vuelve a pegarlo."

const val DIRECCION_DEL_SERVER =
    "Esa es la dirección de un acceso de Player Stream Server: se añade pegando su código (el que da su admin), " +
    "que lleva la comprobación de su certificado."

const val LINEA_MAL =
    "Esa línea no está completa o no es válida: cópiala otra vez entera (hasta la última letra) y vuelve a pegarla."

const val JSON_MAL =
    "Ese JSON no está completo o no es válido: cópialo otra vez entero (con sus llaves) y vuelve a pegarlo."

/** Prefijo de los códigos de acceso cifrados. */
const val CODIGO_OCULTO = "playerstream-addon:"

const val NO_SE_ENTIENDE =
    "Eso no se entiende: no es la dirección de un addon, ni un código, ni un JSON. " +
    "Cópialo otra vez entero y vuelve a pegarlo."

/** Descifra un código de acceso y devuelve su JSON si es de un addon «Dropbox»; null si no lo es
 *  o si no se puede descifrar. */
fun accesoDeCodigo(texto: String): String? {
    val t = texto.trim()
    // The prefix test ignores case, and a non-code line returns null before decrypting.
    if (!t.startsWith(CODIGO_OCULTO, ignoreCase = true)) return null
    return try {
        val blob = t.substring(CODIGO_OCULTO.length)
        // With no ':' after the prefix, the whole blob is taken as the code.
        val cod = blob.substringAfterLast(':', blob).trim()   // lo que va tras el último ':'
        val url = Cuenta.descifrar(cod)
        // Only a JSON object whose addon field is exactly Dropbox passes; unparsable JSON throws
        // and ends as null.
        url.takeIf { it.trimStart().startsWith("{") && JSONObject(it).optString("addon") == "Dropbox" }
    } catch (e: Exception) { null }
}

/** Descifra un código de acceso y devuelve la dirección que lleva si empieza por "http"; null si
 *  la línea no es un código. */
fun direccionDeCodigo(texto: String): String? {
    val t = texto.trim()
    if (t.startsWith(CODIGO_OCULTO, ignoreCase = true)) {
        val blob = t.substring(CODIGO_OCULTO.length)
        val cod = blob.substringAfterLast(':', blob).trim()   // lo que va tras el último ':'
        // There is no try here, so an exception from descifrar reaches the caller.
        val url = Cuenta.descifrar(cod)
        // Both http and https pass, and the match is case-sensitive.
        if (url.startsWith("http")) return url
    }
    return null
}

/** El «tipo» del objeto «playerstream» del manifiesto, o null si no lo hay o está vacío. */
fun tipoPlayerStream(mf: JSONObject?): String? =
    mf?.optJSONObject("playerstream")?.optString("tipo")?.takeIf { it.isNotEmpty() }
