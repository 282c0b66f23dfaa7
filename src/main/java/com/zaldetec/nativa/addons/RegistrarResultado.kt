package com.zaldetec.nativa.addons

/**
 * Registra el final de una prueba: sube el contador de probados,
 * resta uno a las pruebas en curso del host y, si `bueno` es `false`,
 * guarda el enlace en los apartados; si no, lo pone en el [vivo].
 */
class RegistrarResultado(
    private val vivo: Enlaces.EnVivo,
    private val nombre: String,
    private val bueno: Boolean?,
    private val enlace: Enlace,
) {
    suspend operator fun invoke() {
        vivo.probados += 1
        // A missing entry counts as 1, so the counter ends at 0, not -1.
        val enCurso = vivo.enPrueba[nombre] ?: 1
        vivo.enPrueba[nombre] = enCurso - 1

        // Only an explicit false sets the link aside; true and null both put it.
        if (bueno == false) vivo.apartados[enlace.clave] = enlace
        else vivo.poner(enlace)
    }
}
