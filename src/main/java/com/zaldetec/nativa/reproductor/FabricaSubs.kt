package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.extractor.text.SubtitleDecoder

// Engancha nuestro decodificador solo a SSA/ASS con estilo; el resto va al de siempre.
@androidx.media3.common.util.UnstableApi
internal class FabricaSubs(private val ass: Ass, private val conEstilo: Boolean) : SubtitleDecoderFactory {
    // Solo si se pide estilo y libass está disponible.
    private fun nuestro(formato: Format) = conEstilo && ass.disponible && formato.sampleMimeType == MimeTypes.TEXT_SSA
    /**
     * Styled SSA without libass, or with conEstilo off, still falls through to the default
     * factory.
     */
    override fun supportsFormat(formato: Format) =
        nuestro(formato) || SubtitleDecoderFactory.DEFAULT.supportsFormat(formato)
    /**
     * Uses the same test as supportsFormat, so any accepted format gets a matching decoder.
     */
    override fun createDecoder(formato: Format): SubtitleDecoder =
        if (nuestro(formato)) DecodificadorAss(ass, formato) else SubtitleDecoderFactory.DEFAULT.createDecoder(formato)
}
