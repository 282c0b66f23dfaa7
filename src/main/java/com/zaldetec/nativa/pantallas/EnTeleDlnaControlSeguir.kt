package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sigue el vídeo en el TV. */
suspend fun EnTeleDlna.TeleDlna.seguir() = withContext(Dispatchers.IO) {
    // Play at Speed 1 resumes normal-rate playback on instance 0.
    EnTeleDlna.soap(this@seguir, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
}
