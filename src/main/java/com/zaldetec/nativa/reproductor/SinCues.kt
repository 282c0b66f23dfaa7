package com.zaldetec.nativa.reproductor

import androidx.media3.common.C
import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.Subtitle

/** Subtítulo sin nada que mostrar: lo que recibe media3 cuando los pinta libass. */
internal object SinCues : Subtitle {
    override fun getNextEventTimeIndex(timeUs: Long): Int = C.INDEX_UNSET
    override fun getEventTimeCount(): Int = 0
    override fun getEventTime(index: Int): Long = throw IndexOutOfBoundsException(index.toString())
    override fun getCues(timeUs: Long): List<Cue> = emptyList()
}
