package com.zaldetec.nativa.datos

import org.json.JSONObject
import java.security.MessageDigest

/**
 * SinCambios: guarda lo necesario para repetir un "GET .../datos?desde=R" con el etag de una respuesta previa.
 *
 * Solo se usa si no se pide todo ([entera] falso) y si [Planes.sabidoDe] lo permite. La entrada guardada vale
 * solo si su marca (revision, token de la peticion y epoca) coincide con la de la peticion.
 */
object SinCambios {

    /** La marca (revision, token de la peticion y epoca) de una respuesta previa. */
    data class Marca(val rev: Int, val token: String, val epoca: String)

    /**
     * A full request, or a session that Planes.sabidoDe rejects, gets null here, so the request
     * goes out without an etag.
     */
    fun etag(cuenta: String, token: String, sesion: JSONObject, marca: JSONObject): String? =
        etagDe(
            cuenta,
            sesion.optString("usuario"),
            token,
            marca.optInt("rev"),
            marca.optString("epoca"),
            marca.optBoolean("entera"),
            Planes.sabidoDe(sesion),
        )

    fun guardar(cuenta: String, token: String, sesion: JSONObject, marca: JSONObject, sufijo: String, cuerpo: String?) {
        guardarDe(cuenta, sesion.optString("usuario"), token, marca.optInt("rev"), marca.optString("epoca"), sufijo, cuerpo)
    }

    fun guardarDe(cuenta: String, usuario: String, token: String, rev: Int, epoca: String, sufijo: String, cuerpo: String?) {
        // Olvida lo guardado bajo la clave con sufijo vacio y guarda la respuesta nueva con su marca.
        NoHaCambiado.olvidar(clave(cuenta, usuario, token, ""))
        // The Marca keeps the token as is so etagDe can compare it; only the key holds its digest.
        NoHaCambiado.guardar(clave(cuenta, usuario, token, sufijo), cuerpo, Marca(rev, token, epoca))
    }

    /** Clave: cuenta + usuario en minusculas + digesto de la sesion + sufijo. El token nunca va en claro: lo que va a la clave es un digesto. */
    fun clave(cuenta: String, usuario: String, token: String, sufijo: String): String =
        "cuenta|$cuenta|${usuario.lowercase()}|${sesion(token)}|$sufijo"

    /**
     * Digesto de la sesion: los 16 primeros caracteres hex del SHA-256 del token, NUNCA el token.
     */
    fun sesion(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)

    fun etagDe(
        cuenta: String,
        usuario: String,
        token: String,
        rev: Int,
        epoca: String,
        entera: Boolean,
        sabido: Boolean,
    ): String? {
        if (entera || !sabido) return null
        // The suffix carries the request rev, so a response stored for another rev is never found
        // under this key.
        val clavePeticion = clave(cuenta, usuario, token, "/datos?desde=$rev")
        // Only a stored Marca equal in rev, token and epoca yields the etag; no entry, or a value
        // of another type, gives null.
        return when (val dato = NoHaCambiado.dato(clavePeticion)) {
            is Marca -> if (dato.rev == rev && dato.token == token && dato.epoca == epoca) NoHaCambiado.etag(clavePeticion) else null
            else -> null
        }
    }
}
