/*
 * Turns raw Usenet server replies, connection exceptions and indexer HTTP responses into short
 * Spanish messages for the user, returning null when nothing failed. It also converts saved
 * provider and indexer settings between loosely typed maps and ConexionUsenet values. Reply lines
 * are classified by their first three characters, and the rest of the line, cut to 60 characters,
 * is appended in parentheses by motivo. Settings are read through texto, entero and si, which
 * accept strings, numbers or booleans and fall back to defaults, so partly filled maps still load.
 * The aMapa functions write the same keys that proveedorDe and indexadoresDe read back.
 */
package com.zaldetec.nativa.addons

import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object ReglasUsenet {
    /**
     * Used when the stored port is missing, unparsable or outside 1..65535; 563 is the usual port
     * for NNTP over TLS, which matches tls defaulting to true.
     */
    const val PUERTO = 563
    /**
     * Used only when no count can be read; readable counts are clamped to 1..100 instead of
     * falling back here.
     */
    const val CONEXIONES = 8

    /**
     * Returns null only for 281. For 481/482 and 502 the text decides: '481 Too many connections'
     * becomes the connection-limit message with ' (Too many connections)' appended, while '481 Bad
     * password' reads as wrong credentials with no detail.
     */
    fun falloDeAutenticacion(linea: String): String? {
        val motivo = motivo(linea)
        return when (linea.take(3)) {
            "281" -> null
            "481", "482" -> {
                // The test ignores case and also accepts the unaccented Spanish word.
                if (
                    linea.contains("connection", ignoreCase = true) ||
                    linea.contains("conexion", ignoreCase = true)
                ) {
                    "Demasiadas conexiones abiertas$motivo"
                } else {
                    "Usuario o contraseña incorrectos"
                }
            }
            "480" -> "El servidor pide usuario y contraseña"
            "502" -> {
                // Unlike 481/482, only the English word is checked here.
                if (linea.contains("connection", ignoreCase = true)) {
                    "Demasiadas conexiones abiertas$motivo"
                } else {
                    "Usuario o contraseña incorrectos"
                }
            }
            else -> "Respuesta rara del servidor$motivo"
        }
    }

    /**
     * Checks the greeting sent right after connecting: 200 and 201 both mean the session can go
     * on. Anything unlisted, including an empty line, gets the generic message.
     */
    fun falloDeSaludo(linea: String): String? {
        return when (linea.take(3)) {
            "200" -> null
            "201" -> null
            "400" -> "El servidor no acepta más conexiones ahora${motivo(linea)}"
            "502" -> "El servidor no acepta más conexiones ahora${motivo(linea)}"
            else -> "Respuesta rara del servidor${motivo(linea)}"
        }
    }

    fun falloDeConexion(error: Exception): String {
        return when (error) {
            is UnknownHostException -> "No se encuentra el servidor"
            is ConnectException -> "No responde en ese puerto"
            is SocketTimeoutException -> "No contesta a tiempo"
            is SSLException -> "Falla la conexión segura (TLS): ¿es el puerto con TLS?"
            is EOFException -> "El servidor ha cortado la conexión"
            else -> {
                // Unknown errors show at most 60 characters of their message, and nothing extra
                // when the message is null.
                val detalle = error.message?.take(60)
                "No se puede conectar" +
                    (detalle?.let { " ($it)" } ?: "")
            }
        }
    }

    fun apiDe(url: String): String {
        val limpia = url
            .trim()
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
        val conProtocolo = if ("://" in limpia) {
            limpia
        } else {
            "https://$limpia"
        }
        // solo se respeta un /api final si va detrás de una ruta, no pegado al host
        val hayRuta = conProtocolo.substringAfter("://").contains('/')

        return if (hayRuta && conProtocolo.endsWith("/api", ignoreCase = true)) {
            conProtocolo
        } else {
            "$conProtocolo/api"
        }
    }

    /**
     * An error element in the body wins over the HTTP status. Otherwise a 2xx body must look like
     * the document expected for the action, and non-2xx codes get status-specific texts.
     */
    fun falloDeIndexador(codigo: Int, cuerpo: String, accion: String): String? {
        // dos formas: XML "<error code=.../>" y el JSON tipo
        // "error":{"code":...}
        val encontrado = "<error[^>]*code\\s*=\\s*\"(\\d+)\"(?:[^>]*description\\s*=\\s*\"([^\"]*)\")?"
            .toRegex(RegexOption.IGNORE_CASE)
            .find(cuerpo)
            ?: "\"error\"\\s*:\\s*\\{[^}]*\"code\"\\s*:\\s*\"?(\\d+)"
                .toRegex()
                .find(cuerpo)

        encontrado?.let {
            // The capture is all digits, so toIntOrNull fails only when the number is too long for
            // Int; 900 then leads to the generic message.
            val codigoError = it.groupValues[1].toIntOrNull() ?: 900
            return when (codigoError) {
                100, 101, 102 -> "Clave API incorrecta o cuenta sin permiso"
                500, 501 -> "Has llegado al tope de peticiones de hoy"
                else -> {
                    // Only the XML pattern has a group 2; for JSON, getOrNull gives null. A blank
                    // description also falls back to the code, e.g. ' (203)'.
                    val detalle = it.groupValues.getOrNull(2)?.takeIf(String::isNotBlank)
                    "El indexador da un error" + (detalle?.let { texto -> " ($texto)" } ?: " ($codigoError)")
                }
            }
        }

        when (codigo) {
            // Codes outside 200..299 skip this block and reach the status table below.
            !in 200..299 -> {}
            else -> {
                // 'caps' expects a capabilities document; every other action expects an RSS or
                // JSON channel listing.
                val esperado = when (accion) {
                    "caps" -> cuerpo.contains("<caps", ignoreCase = true) ||
                        cuerpo.contains("\"caps\"", ignoreCase = true) ||
                        cuerpo.contains("<searching", ignoreCase = true)
                    else -> cuerpo.contains("<rss", ignoreCase = true) ||
                        cuerpo.contains("<channel", ignoreCase = true) ||
                        cuerpo.contains("\"channel\"", ignoreCase = true)
                }
                return if (esperado) null else "No parece un indexador newznab"
            }
        }

        return when (codigo) {
            401, 403 -> "Clave API incorrecta o cuenta sin permiso"
            429 -> "Has llegado al tope de peticiones de hoy"
            404 -> "No hay una API newznab en esa dirección"
            // Other non-2xx codes show the raw status, e.g. 'HTTP 500'.
            !in 200..299 -> "El indexador contesta HTTP $codigo"
            else -> null
        }
    }

    /**
     * A non-list input gives an empty list; non-map entries and entries whose url is blank after
     * trimming are skipped.
     */
    fun indexadoresDe(datos: Any?): List<ConexionUsenet.Indexador> {
        return (datos as? List<*> ?: emptyList<Any?>())
            .mapNotNull { elemento ->
                val mapa = elemento as? Map<String, Any?> ?: return@mapNotNull null
                val url = texto(mapa["url"])
                if (url.isEmpty()) {
                    null
                } else {
                    ConexionUsenet.Indexador(
                        nombre = texto(mapa["nombre"]),
                        url = url,
                        clave = texto(mapa["clave"]),
                    )
                }
            }
    }

    /**
     * Writes the keys indexadoresDe reads, trimmed, in insertion order via linkedMapOf.
     */
    fun aMapa(indexador: ConexionUsenet.Indexador): Map<String, Any?> {
        return linkedMapOf(
            "nombre" to indexador.nombre.trim(),
            "url" to indexador.url.trim(),
            "clave" to indexador.clave.trim(),
        )
    }

    /**
     * The password is the one text stored untrimmed, and proveedorDe reads it back untrimmed too.
     */
    fun aMapa(proveedor: ConexionUsenet.Proveedor): Map<String, Any?> {
        return linkedMapOf(
            "servidor" to proveedor.servidor.trim(),
            "puerto" to proveedor.puerto,
            "tls" to proveedor.tls,
            "usuario" to proveedor.usuario.trim(),
            "contrasena" to proveedor.contrasena,
            "conexiones" to proveedor.conexiones,
        )
    }

    /**
     * Port 70000 or 'x' becomes 563, conexiones 0 becomes 1 and 500 becomes 100, and a missing tls
     * means true.
     */
    fun proveedorDe(datos: Any?): ConexionUsenet.Proveedor? {
        val mapa = datos as? Map<String, Any?> ?: return null
        // The return inside ifEmpty leaves proveedorDe itself, so a blank server yields null.
        val servidor = texto(mapa["servidor"]).ifEmpty { return null }
        return ConexionUsenet.Proveedor(
            servidor = servidor,
            puerto = entero(mapa["puerto"], PUERTO).takeIf { it in 1..65535 } ?: PUERTO,
            tls = si(mapa["tls"], valorPorDefecto = true),
            usuario = texto(mapa["usuario"]),
            contrasena = mapa["contrasena"] as? String ?: "",
            conexiones = entero(mapa["conexiones"], CONEXIONES).coerceIn(1, 100),
        )
    }

    fun easynewsDe(datos: Any?): ConexionUsenet.CuentaEasynews? {
        val mapa = datos as? Map<String, Any?> ?: return null
        val usuario = texto(mapa["usuario"])
        val contrasena = mapa["contrasena"] as? String ?: ""

        // A password of spaces counts as present, while a non-string password counts as missing.
        return if (usuario.isEmpty() || contrasena.isEmpty()) {
            null
        } else {
            ConexionUsenet.CuentaEasynews(usuario, contrasena)
        }
    }

    private fun motivo(linea: String): String {
        // A bare '481' gives an empty detail, so callers can append the result unconditionally.
        val detalle = linea.drop(3).trim().take(60)
        return if (detalle.isEmpty()) "" else " ($detalle)"
    }

    /**
     * Non-string values such as numbers are turned into text, so a url stored as a number is still
     * read.
     */
    private fun texto(valor: Any?): String {
        return when (valor) {
            is String -> valor.trim()
            null -> ""
            else -> valor.toString().trim()
        }
    }

    private fun entero(valor: Any?, porDefecto: Int): Int {
        // Doubles are truncated, e.g. 8.9 becomes 8; strings must be whole integers, so '8.5'
        // gives the default.
        return when (valor) {
            is Number -> valor.toInt()
            is String -> valor.trim().toIntOrNull() ?: porDefecto
            else -> porDefecto
        }
    }

    /**
     * Any non-zero number counts as true; unrecognised strings and other types give the default.
     */
    private fun si(valor: Any?, valorPorDefecto: Boolean): Boolean {
        return when (valor) {
            is Boolean -> valor
            is String -> when (valor.trim().lowercase()) {
                "true", "1", "si", "sí" -> true
                "false", "0", "no" -> false
                else -> valorPorDefecto
            }
            is Number -> valor.toInt() != 0
            else -> valorPorDefecto
        }
    }
}
