package com.zaldetec.nativa.datos

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object TeleCifrada {
    const val VERSION = 1
    const val VENTANA = 600L

    private fun sha256(vararg trozos: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (t in trozos) md.update(t)
        return md.digest()
    }

    /** la llave de envio de la tele: SHA-256(clave || "Fluxora|tele|enviar"). */
    fun llave(entrada: ByteArray): ByteArray = sha256(entrada, "Fluxora|tele|enviar".toByteArray())

    /** la marca PUBLICA de la tele (sin secreto). SHA-256("Fluxora|tele|marca|" || cuenta_minuscula || "|" || mote), sus 16 primeros bytes en hex. */
    fun marca(cuenta: String, mote: String): String {
        val m = sha256("Fluxora|tele|marca|${cuenta.lowercase()}|${mote}".toByteArray())
        // Keeps 16 of the 32 digest bytes, which gives 32 hex characters.
        return m.take(16).joinToString("") { "%02x".format(it) }
    }

    /** ¿`ms` esta dentro de la ventana de tolerancia de `ahora`? `false` si no es > 0. */
    fun aTiempo(ms: Long, ahora: Long): Boolean = ms > 0 && kotlin.math.abs(ahora - ms) <= VENTANA

    /**
     * La inversa de [cerrar]: verifica la etiqueta en tiempo CONSTANTE y SOLO entonces descifra con el IV del framing.
     * Espera: IV(16) || cifrado || etiqueta(32). `null` si es corto, la etiqueta no cuadra, o algo falla. No lanza.
     */
    fun abrir(llave: ByteArray, cifrado: ByteArray): ByteArray? {
        // 48 is IV(16) plus tag(32); an empty body is allowed, so exactly 48 bytes opens to an
        // empty array.
        if (cifrado.size < 48) return null
        return try {
            val iv = cifrado.copyOfRange(0, 16)
            val cuerpo = cifrado.copyOfRange(16, cifrado.size - 32)
            val etiqueta = cifrado.copyOfRange(cifrado.size - 32, cifrado.size)
            // These derivations must match cerrar byte for byte, or every tag check fails.
            val cif = sha256(llave, "cifrar".toByteArray())
            val fir = sha256(llave, "firmar".toByteArray())
            // verifica ANTES de descifrar, en tiempo CONSTANTE
            val com = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(fir, "HmacSHA256")) }.doFinal(iv + cuerpo)
            // A wrong tag returns before any decryption, so a tampered body is never deciphered.
            if (!MessageDigest.isEqual(com, etiqueta)) return null
            val c = Cipher.getInstance("AES/CTR/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(cif, "AES"), IvParameterSpec(iv))
            c.doFinal(cuerpo)
        } catch (e: Exception) { null }
    }

    /**
     * Cifra `claro` con la llave de enviar y le pone el marco. El IV va abierto al principio (no es secreto).
     * `iv` es por omision aleatorio; se puede fijar uno.
     */
    fun cerrar(llave: ByteArray, claro: ByteArray, iv: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): ByteArray {
        // Two different labels give separate cipher and MAC keys from one send key.
        val cif = sha256(llave, "cifrar".toByteArray())
        val fir = sha256(llave, "firmar".toByteArray())

        // AES-256-CTR con el IV del framing
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        // CTR with NoPadding keeps the ciphertext as long as claro; a fixed iv repeats the
        // keystream for the same llave.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cif, "AES"), IvParameterSpec(iv))
        val cifrado = c.doFinal(claro)

        // etiqueta HMAC sobre el IV || cifrado con la llave de FIRMAR distinta
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(fir, "HmacSHA256"))
        // The tag also covers the IV, so abrir rejects a message whose IV was changed.
        val etiqueta = mac.doFinal(iv + cifrado)

        // Output length is 16 + claro.size + 32; e.g. 10 bytes of claro give 58.
        return iv + cifrado + etiqueta
    }
}
