package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Salta a una posición (ms) en el TV. */
suspend fun EnTeleDlna.TeleDlna.ir(ms: Long) = withContext(Dispatchers.IO) {
    // REL_TIME seeks within the current track; the ms target is formatted by hms.
    EnTeleDlna.soap(
        this@ir, "Seek",
        "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${EnTeleDlna.hms(ms)}</Target>")
}
