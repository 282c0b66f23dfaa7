package com.zaldetec.nativa.pantallas

// Referencia a Conversor.norma usada por srtDelArchivo.
internal class EnTeleBasicaSrtNormaRef(
    private val receiver: Conversor.Companion
) : (String) -> String {
    /**
     * Each call hands the text straight to Conversor.norma.
     */
    override fun invoke(texto: String): String = receiver.norma(texto)
}
