package com.zaldetec.nativa.tv

import java.util.Base64

// Datos DRM de un canal: tipo, petición de licencia o claves ClearKey.
class Drm(
    val tipo: String,
    val licencia: String = "",
    val cabeceras: Map<String, String> = emptyMap(),
    val cuerpo: String = "",
    val respuesta: String = "",
    val claves: Map<String, String> = emptyMap()       // kid -> key, en hex
) {
    val widevine get() = tipo == "widevine"

    // formato JWK "keys" de ClearKey: kid y key en base64url sin relleno
    fun jsonClaves(): String {
        val sb = StringBuilder("{\"keys\":[")
        for ((i, e) in claves.entries.withIndex()) {
            if (i > 0) sb.append(',')
            // The map value becomes "k" and the map key becomes "kid".
            sb.append("{\"kty\":\"oct\",\"k\":\"").append(b64url(hex(e.value)))
              .append("\",\"kid\":\"").append(b64url(hex(e.key))).append("\"}")
        }
        // With no claves this still yields {"keys":[],"type":"temporary"}.
        return sb.append("],\"type\":\"temporary\"}").toString()
    }

    companion object {
        /**
         * Two hex digits per byte, e.g. "0aff" gives 0x0A, 0xFF (stored as -1); a non-hex pair
         * throws NumberFormatException.
         */
        fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        fun b64url(bs: ByteArray) = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(bs)
    }
}
