package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.delay

/**
 * Pregunta al modelo elegido en Ajustes o, si no hay ninguno, al modelo
 * del proveedor y después a sus otros modelos. Cada modelo tiene dos
 * intentos: 401/403 cortan del todo, 400/404 pasan al siguiente modelo,
 * 429 y 5xx reintentan y -1 solo se reintenta una vez.
 */
internal suspend fun preguntarConReintentos(sistema: String, usuario: String): String {
    val proveedor = BuscarConIa.proveedor()
    val elegido = BuscarConIa.ajustes()["modelo"]?.trim()?.takeIf { it.isNotEmpty() }
    // A model set in Ajustes is the only one tried; the provider's models are not used as
    // fallback.
    val modelos = if (elegido != null) listOf(elegido)
                  else listOf(proveedor.modelo) + proveedor.otros
    var ultimoError: BuscarConIa.FalloDe? = null
    for (modelo in modelos) {
        // The first attempt runs at once and the second after 1.5 seconds. Ending both without a
        // return moves on to the next model.
        val esperas = longArrayOf(0, 1500)   // 2 intentos por modelo
        for (espera in esperas) {
            if (espera > 0) delay(espera)
            try {
                val texto = BuscarConIa.unaVez(proveedor, modelo, sistema, usuario)
                // This logs only when a fallback model answered, together with the error the first
                // model gave.
                if (modelo != modelos.first())
                    Log.i("PlayerStream", "Buscar con IA: contesta $modelo (${modelos.first()}: ${ultimoError?.message})")
                return texto
            } catch (e: BuscarConIa.FalloDe) {
                ultimoError = e
                when (e.codigo) {
                    401, 403 -> throw BuscarConIa.Fallo(e.message.orEmpty())
                    // break leaves only the attempts loop, not the model loop.
                    404, 400 -> break   // este modelo no vale, pasa al siguiente
                    -1       -> if (espera > 0) throw BuscarConIa.Fallo(e.message.orEmpty())
                    429      -> { /* saturado: reintento y, si no, otro modelo */ }
                    else     -> if (e.codigo < 500) throw BuscarConIa.Fallo(e.message.orEmpty())
                                // 5xx: caído, reintento y, si no, otro modelo
                }
            }
        }
    }
    throw BuscarConIa.Fallo(ultimoError?.message ?: "sin conexión con el proveedor")
}
