package com.zaldetec.nativa.telegram

import android.util.Base64

import com.zaldetec.nativa.datos.Cuenta

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONObject

/** Bots: los flujos de conectar uno. Un bot puede tener su JSON especial
    guardado CIFRADO. */
object Bots {

    /** Descifra el JSON especial de un bot con su contraseña: apunta
    api_id/api_hash/marca al bot, lo guarda en la lista y lo conecta.
    La llave sale de PBKDF2 (HmacSHA256) sobre la contraseña y la sal. */
    suspend fun ponerClaveEspecial(u: String, clave: String): Boolean? {
        val sobre = especial(u) ?: error("Ese bot no tiene JSON especial.")
        val cifrado = sobre.optJSONObject("telegram_cifrado")
            ?: error("A ese JSON especial le falta algo: vuelve a copiarlo entero.")

        // The salt arrives as hex, two characters per byte; a non-hex pair throws before any key
        // is derived.
        val sal = cifrado.optString("sal").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val kit = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(clave.toCharArray(),
                "PlayerStream|especial|".toByteArray(Charsets.UTF_8) + sal, 300_000, 256))
        // descifrar takes the key as text, so the 32 bytes are passed as unwrapped Base64.
        val llave = Base64.encodeToString(kit.encoded, Base64.NO_WRAP)

        val dentro = Cuenta.descifrar(llave, cifrado.optString("datos")) as? JSONObject
            ?: error("Esa contraseña no vale.")
        // A wrong password and invalid credentials both give the same message.
        val credenciales = Telegram.apiValida(dentro.opt("api_id"), dentro.opt("api_hash"))
            ?: error("Esa contraseña no vale.")

        ponerEn("marcas_bot", u, dentro.optString("marca").ifEmpty { null })
        ponerEn("telegram_bots", u, mapOf(
            "api_id" to credenciales.first, "api_hash" to credenciales.second))
        ponerEn("codigos_bot", u, null)
        aLaLista(u)
        return conectarUno(u)
    }
}
