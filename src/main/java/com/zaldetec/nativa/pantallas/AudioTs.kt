package com.zaldetec.nativa.pantallas

/**
 * Audio en Transport Stream: el tipo de stream ([tipo]), el id PES ([sid]) y, para PES privado en
 * AC-3/E-AC3, el descriptor DVB que indica el codec.
 */
class AudioTs(val tipo: Int, val sid: Int, val descriptor: ByteArray = ByteArray(0)) {
    companion object {
        /** AudioTs a partir del tipo MIME; null si el MIME no se admite. */
        fun de(s: String?): AudioTs? {
            val t = s ?: return null
            return when (t) {
                "audio/mpeg", "audio/mpeg-L2", "audio/mpeg-L1" -> AudioTs(3, 0xC0)
                "audio/mp4a-latm" -> AudioTs(15, 0xC0)
                "audio/ac3" -> AudioTs(6, 0xBD, byteArrayOf(0x6A, 0x01, 0x00))
                "audio/eac3", "audio/eac3-joc" -> AudioTs(6, 0xBD, byteArrayOf(0x7A, 0x01, 0x00))
                else -> null
            }
        }

        /**
         * Cabecera ADTS de 7 bytes para una trama AAC de [longitud] bytes, según el AudioSpecificConfig
         * [config]. Devuelve null con una configuración inválida.
         */
        fun adts(config: ByteArray?, longitud: Int): ByteArray? {
            if (config != null && config.size >= 2) {
                val b0 = config[0].toInt() and 0xFF
                val b1 = config[1].toInt() and 0xFF
                val obj = b0 shr 3                        // Tipo de objeto AAC (5 bits)
                val sr = ((b0 and 0x07) shl 1) or (b1 shr 7) // Índice de frecuencia de muestreo (4 bits)
                val ch = (b1 shr 3) and 0x0F             // Configuración de canal (4 bits)
                if (obj in 1..4 && sr <= 12 && ch != 0) {
                    val total = longitud + 7
                    return byteArrayOf(
                        0xFF.toByte(),
                        0xF1.toByte(),                    // sin CRC, capa 0
                        (((obj - 1) shl 6) or (sr shl 2) or (ch shr 2)).toByte(),
                        (((ch and 0x03) shl 6) or (total shr 11)).toByte(),
                        ((total shr 3) and 0xFF).toByte(),
                        (((total and 0x07) shl 5) or 0x1F).toByte(),
                        0xFC.toByte()
                    )
                }
            }
            return null
        }
    }
}
