package com.zaldetec.nativa.datos

import com.zaldetec.nativa.tv.LectorJson
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.util.encoders.Base64
import java.io.StringReader

/**
 * Verificación del plan firmado (Ed25519).
 *
 * Falla cerrado en todo: algo dudoso es como no traer plan.
 */
object FirmaPlan {
    /** Llave pública oficial de emisión (Ed25519, hex). */
    const val LLAVE_OFICIAL = "bb714bb3796a2e90f70eb7b7a231a996ac474244996830fda29aaf66e240d9b3"

    private fun hex(s: String): ByteArray? = try {
        // Empty or odd-length input gives null. Non-hex digits throw, which also gives null.
        if (s.length % 2 != 0 || s.isEmpty()) null
        else ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    } catch (e: Exception) { null }

    private fun numero(v: Any?): Long? = (v as? Number)?.toLong()

    /**
     * @param claves llaves públicas vigentes en hex; vale la firma de CUALQUIERA.
     * @return el PlanFirmado, o null si no vale / no es para esta cuenta / no es un plan v1.
     */
    fun leer(cuerpo: String, firma: String, claves: List<String>, mindCuenta: Long?): PlanFirmado? {
        // The body is parsed only after the signature holds, so unsigned content is never read.
        if (!vale(cuerpo, firma, claves)) return null
        val d = try {
            LectorJson(StringReader(cuerpo)).valor() as? Map<*, *>
        } catch (e: Exception) { null } ?: return null
        // Any JSON number is truncated to Long, so 1.0 also counts as version 1.
        if (numero(d["v"]) != 1L || d["tipo"] != "plan") return null // v desconocida o tipo ajeno: fin
        val cuenta = numero(d["cuenta"]) ?: return null
        // A null mindCuenta accepts a plan for any account.
        if (mindCuenta != null && cuenta != mindCuenta) return null
        val id = d["plan"] as? String ?: return null
        if (id.isEmpty()) return null
        // Without limites, the flags are false, perfiles is null and conLimites is false. A
        // ventana_flotante value that is not a boolean becomes null.
        val limites = d["limites"] as? Map<*, *>
        return PlanFirmado(
            cuenta = cuenta,
            plan = id,
            // null = sin fecha
            hasta = numero(d["hasta"]),
            pruebaHasta = numero(d["prueba_hasta"]),
            despues = (d["despues_de_la_prueba"] as? String)?.takeIf { it.isNotEmpty() },
            perfiles = limites?.let { numero(it["perfiles"])?.toInt() },
            creador = limites?.get("creador_avatares") == true,
            tvExtras = limites?.get("tv_extras") == true,
            // si el plan trae límites
            conLimites = limites != null,
            emitido = numero(d["emitido"]) ?: 0L,
            ventanaFlotante = limites?.get("ventana_flotante") as? Boolean,
        )
    }

    fun vale(cuerpo: String, firmaB64: String, claves: List<String>): Boolean {
        // 64 bytes es la longitud EXACTA de Ed25519; cualquier otra no vale.
        val firma = try { Base64.decode(firmaB64.trim()) } catch (e: Exception) { return false }
        if (firma.size != 64) return false
        val datos = cuerpo.toByteArray(Charsets.UTF_8) // la firma cubre los BYTES del cuerpo
        for (clave in claves) {
            val llave = hex(clave.trim())
            // A malformed key is skipped instead of rejecting the whole check. It must be exactly
            // 32 bytes.
            if (llave == null || llave.size != 32) continue
            val ok = try {
                Ed25519Signer().run {
                    init(false, Ed25519PublicKeyParameters(llave, 0))
                    update(datos, 0, datos.size)
                    verifySignature(firma)
                }
            } catch (e: Exception) { false } // formato que no cuadra: falla cerrado, siguiente
            if (ok) return true // válida contra CUALQUIERA de las autorizadas
        }
        // An empty key list, or no matching key, means the signature is rejected.
        return false
    }
}
