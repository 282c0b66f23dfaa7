package com.zaldetec.nativa.addons

/**
 * Sube en uno el `probando` del [vivo] y el contador de pruebas en
 * curso del host [nombre].
 */
class ContarPrueba(
    private val vivo: Enlaces.EnVivo,
    private val nombre: String,
) {
    suspend operator fun invoke() {
        vivo.probando += 1
        // A host with no entry starts from zero, so its first test stores 1.
        vivo.enPrueba[nombre] = (vivo.enPrueba[nombre] ?: 0) + 1
    }
}
