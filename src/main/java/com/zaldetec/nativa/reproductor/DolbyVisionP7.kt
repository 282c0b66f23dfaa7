package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.zaldetec.nativa.datos.Log
import java.nio.ByteBuffer

/**
 * Convierte el Dolby Vision de perfil 7 en perfil 8.1 con el puente nativo de
 * FFmpeg cuando se pide HDR10 o el dispositivo no sabe decodificar perfil 7.
 */
object DolbyVisionP7 {
    /** Con la propiedad debug.playerstream.dv_sin_convertir a "1" no se convierte nada. */
    private val sinConvertir: Boolean by lazy {
        try {
            // Any failure of this reflective lookup counts as "not set", so conversion proceeds.
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "debug.playerstream.dv_sin_convertir") == "1"
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Example: "dvhe.07.06" captures "dvhe" and "06", which become "dvhe.08.06".
     */
    private val P7 = Regex("^(dvhe|dvh1)\\.07\\.(\\d+)$")

    /** Si algún decodificador del dispositivo acepta cada perfil 7, por codecs. */
    private val sabeP7 = HashMap<String, Boolean>()

    /**
     * The answer is cached per codecs string, with null stored as "". The map is not thread-safe,
     * so access is synchronized.
     */
    private fun sabePerfil7(format: Format): Boolean = synchronized(sabeP7) {
        val codecs = format.codecs ?: ""
        sabeP7.getOrPut(codecs) {
            val sabe = try {
                MediaCodecUtil.getDecoderInfos(MimeTypes.VIDEO_DOLBY_VISION, false, false)
                    .any { it.isFormatSupported(format) }
            } catch (e: Throwable) {
                false
            }
            Log.i(
                "PlayerStream",
                "REP Dolby Vision ${format.codecs}: " +
                    (if (sabe) "el dispositivo sabe perfil 7 (se deja)" else "sin perfil 7 en el dispositivo"),
            )
            sabe
        }
    }

    fun comoP81(format: Format, renderizador: String): Format {
        if (format.sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION || sinConvertir) return format
        val coincide = format.codecs?.let { P7.find(it) } ?: return format
        // Without the native bridge the format keeps its profile-7 codecs, because nothing could
        // convert the samples.
        if (!FfmpegVideo.disponible) return format
        // Con HDR10 siempre se convierte; si no, solo cuando el dispositivo no sabe perfil 7.
        if (renderizador != "hdr10" && sabePerfil7(format)) return format
        return format.buildUpon()
            .setCodecs("${coincide.groupValues[1]}.08.${coincide.groupValues[2]}")
            .build()
    }

    /** Fallos de la conversión nativa; solo los primeros van al log. */
    private var fallos = 0

    /**
     * Convierte en el sitio un buffer directo; si la conversión falla, el
     * buffer se queda como está.
     */
    fun convertir(buffer: ByteBuffer) {
        if (!buffer.isDirect) return
        val inicio = buffer.position()
        val longitud = try {
            // Capacity is passed so the conversion can use room beyond the current limit.
            FfmpegVideo.nDvAP81(buffer, inicio, buffer.limit() - inicio, buffer.capacity())
        } catch (t: Throwable) {
            if (fallos++ < 3) Log.w("PlayerStream", "REP Dolby Vision perfil 7: $t")
            -1
        }
        // A negative result leaves position and limit untouched.
        if (longitud >= 0) buffer.limit(inicio + longitud)
    }
}
