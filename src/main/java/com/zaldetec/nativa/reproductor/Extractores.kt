/*
 * Builds extractor lists for media3, with an ExtractorFfmpeg first, then the
 * DefaultExtractorsFactory list in which each plain MatroskaExtractor becomes an AdjuntosMkv.
 * Every AdjuntosMkv shares the Ass instance and gets the current subtitle parser factory and a
 * mode taken from the transcoding flag. When a uri is known, it also gets a callback that reads
 * byte ranges of the same file through a new DataSource. The subtitle and transcoding setters
 * store their value here and forward it to the base factory under a lock, so they only reach
 * extractors created after the call.
 */
package com.zaldetec.nativa.reproductor

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor

/** Pone ExtractorFfmpeg primero y cambia los Matroska de siempre por AdjuntosMkv. */
@androidx.media3.common.util.UnstableApi
internal class Extractores(
    private val ass: Ass,
    private val fuentes: androidx.media3.datasource.DataSource.Factory,
    private val posicionUs: () -> Long = { -1L },
) : ExtractorsFactory {

    // Source of the standard extractors; every forwarded setter locks on this object.
    private val base = DefaultExtractorsFactory()
    private var subtitulos: androidx.media3.extractor.text.SubtitleParser.Factory =
        androidx.media3.extractor.text.SubtitleParser.Factory.UNSUPPORTED
    // Starts true, so extractors built before any setter call get mode 0.
    private var transcodificar = true

    @androidx.media3.common.util.UnstableApi
    private fun cambiar(extractors: Array<Extractor>, uri: Uri?): Array<Extractor> {
        // Keeps size and order and swaps only at the same index, e.g. [Matroska, Mp4] becomes
        // [AdjuntosMkv, Mp4]; existing AdjuntosMkv are left as they are so they are not wrapped
        // twice.
        return Array(extractors.size) { i ->
            val e = extractors[i]
            if (e is MatroskaExtractor && e !is AdjuntosMkv) {
                // 0 si se transcodifica el texto, si no 2.
                val modo = if (transcodificar) 0 else 2
                // With a null uri, from the no-argument createExtractors, no range reader is
                // passed.
                AdjuntosMkv(ass, subtitulos, modo,
                    if (uri != null) { off: Long, n: Int -> trozo(uri, off, n) } else null)
            } else e
        }
    }

    // Lee los bytes de un rango del mismo archivo.
    @androidx.media3.common.util.UnstableApi
    private fun trozo(uri: Uri, off: Long, n: Int): ByteArray {
        // Each call opens its own source and closes it in finally; errors from close are dropped.
        val src = fuentes.createDataSource()
        return try {
            src.open(DataSpec.Builder().setUri(uri).setPosition(off).setLength(n.toLong()).build())
            val b = ByteArray(n)
            var r = 0
            // read may return fewer bytes than asked, so it loops until n bytes or end of input
            // (-1).
            while (r < n) {
                val l = src.read(b, r, n - r)
                if (l == -1) break
                r += l
            }
            // Trims to what was read, e.g. n = 4096 with 1000 bytes left returns 1000 bytes.
            b.copyOf(r)
        } finally {
            try { src.close() } catch (e: Throwable) {}
        }
    }

    @androidx.media3.common.util.UnstableApi
    override fun createExtractors(uri: Uri, headers: Map<String, List<String>>): Array<Extractor> {
        // El nuestro primero; después los de siempre.
        val alFrente = arrayOf<Extractor>(ExtractorFfmpeg(uri, fuentes, posicionUs))
        // ExtractorFfmpeg sits at index 0, ahead of the standard ones.
        return alFrente + cambiar(base.createExtractors(uri, headers), uri)
    }

    @androidx.media3.common.util.UnstableApi
    override fun setSubtitleParserFactory(factory: androidx.media3.extractor.text.SubtitleParser.Factory): ExtractorsFactory {
        subtitulos = factory
        // Stored before forwarding so later cambiar calls hand this factory to AdjuntosMkv.
        synchronized(base) { base.setSubtitleParserFactory(factory) }
        return this
    }

    @androidx.media3.common.util.UnstableApi
    override fun experimentalSetTextTrackTranscodingEnabled(enabled: Boolean): ExtractorsFactory {
        transcodificar = enabled
        synchronized(base) { base.experimentalSetTextTrackTranscodingEnabled(enabled) }
        return this
    }

    @androidx.media3.common.util.UnstableApi
    override fun createExtractors(): Array<Extractor> = cambiar(base.createExtractors(), null)

    // The flags are neither stored nor passed to base.
    @androidx.media3.common.util.UnstableApi
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(flags: Int): ExtractorsFactory {
        // Se ignora.
        return this
    }
}
