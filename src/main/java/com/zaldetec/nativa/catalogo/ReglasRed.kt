package com.zaldetec.nativa.catalogo

/**
 * Reglas de espera y limpieza para las llamadas de red. Sin Android de por medio.
 */
object ReglasRed {

    /**
     * Cuánto esperar antes de reintentar, en milisegundos, según el Retry-After.
     * Si no llega un número válido se usan 2 segundos; el resultado se limita a
     * entre 0,5 y 60 segundos.
     */
    fun esperaRetryMs(retryAfter: String?): Long {
        // A non-numeric value, such as a date, falls back to 2 seconds. "0.1" gives 500 ms, "-3"
        // gives 500 ms and "120" gives 60000 ms.
        val segundos = retryAfter?.trim()?.toDoubleOrNull()
        val puestos = if (segundos != null && !segundos.isNaN()) segundos else 2.0
        return (puestos.coerceIn(0.5, 60.0) * 1000).toLong()
    }

    /**
     * Cuánto frenar las llamadas a MDBList según el código HTTP recibido:
     * 401/403 (llave mal), 429 (límite) y errores del servidor.
     */
    fun frenoMdblistMs(codigo: Int): Long = when (codigo) {
        // Codes below 500 other than these give 0, so there is no pause.
        401, 403 -> 600_000
        429 -> 120_000
        in 500..Int.MAX_VALUE -> 30_000
        else -> 0
    }

    /** Ristras largas que pueden ser claves. */
    private val RISTRA = Regex("[A-Za-z0-9_\\-]{20,}")

    /** Claves tapadas: al menos tres asteriscos o puntos seguidos de un trozo visible. */
    private val TAPADA = Regex("[*•]{3,}[A-Za-z0-9_\\-]{1,12}")

    /**
     * Quita las claves de un mensaje: la clave dada (si tiene al menos 6 caracteres),
     * las claves tapadas y las ristras largas.
     */
    fun sinClaves(mensaje: String, presentes: String?): String {
        // A key shorter than 6 characters is not replaced here. Only the two patterns below can
        // catch it.
        var limpio = if (presentes != null && presentes.length >= 6)
            mensaje.replace(presentes, "…") else mensaje
        limpio = TAPADA.replace(limpio, "…")
        return RISTRA.replace(limpio, "…")
    }
}
