package com.zaldetec.nativa.addons

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Proveedores Usenet de servicio. Cada clave de Premiumize apunta a su cliente, guardado por el
 * hash de la clave.
 */
object UsenetDeServicio {

    const val PM_CONEXIONES = 25
    const val PM_SERVIDOR = "usenet.premiumize.me"
    const val TB_CONEXIONES = 10
    const val TB_SERVIDOR = "nntp.torbox.app"

    /**
     * Keyed by the hash of the id as given, while lookups hash the trimmed key, so id must arrive
     * trimmed to be found.
     */
    private val clientes = ConcurrentHashMap<Int, String>()

    fun apuntarCliente(id: String, apiKey: String) {
        // A blank apiKey is ignored and leaves any earlier entry in place.
        if (apiKey.isNotBlank()) clientes[id.hashCode()] = apiKey.trim()
    }

    /** Proveedor Usenet de Premiumize si hay clave y su cliente ya está apuntado. */
    fun premiumize(
        claves: Map<String, String> = runCatching { Debrid.claves() }.getOrDefault(emptyMap()),
    ): ConexionUsenet.Proveedor? {
        val rd = claves["premiumize"]?.trim()?.takeIf { it.isNotEmpty() }?: return null
        val apiKey = clientes[rd.hashCode()] ?: return null
        val srv = NubeNzb.basePrueba["premiumize_nntp"] as String? ?: PM_SERVIDOR
        // A missing or non-numeric port override falls back to 563.
        val port = (NubeNzb.basePrueba["premiumize_puerto"] as String?)?.toIntOrNull() ?: 563
        return ConexionUsenet.Proveedor(
            srv, port, true, apiKey, rd,
            PM_CONEXIONES,
        )
    }

    /**
     * Si hay clave de Premiumize y su cliente aún no está apuntado, consulta la cuenta de
     * Premiumize. Los fallos se ignoran salvo la cancelación.
     */
    suspend fun preparar() {
        val rd = runCatching { Debrid.claves()["premiumize"]?.trim()?.takeIf { it.isNotEmpty() } }
            .getOrNull() ?: return
        if (clientes[rd.hashCode()] == null) {
            try {
                Debrid.cuenta("premiumize")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // si falla, el proveedor sigue sin cliente
            }
        }
    }
}
