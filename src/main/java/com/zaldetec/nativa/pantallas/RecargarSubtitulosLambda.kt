package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.reproductor.SubFuera

/** Baja los subtítulos y los pasa a VTT. */
internal suspend fun recargarSubtitulosLambda(sub: SubFuera): ByteArray {
    // The whole download is read into memory before the VTT conversion.
    val bytes = sub.bajar().readBytes()
    return EnTeleBasica.aVtt(bytes)
}
