package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Volumen actual del TV (0..1). null si no se lee. */
suspend fun EnTeleDlna.TeleDlna.volumen(): Double? = withContext(Dispatchers.IO) {
    // Reads the Master channel; an unreadable reply gives null.
    EnTeleDlna.volumenDe(EnTeleDlna.aVolumen(this@volumen, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>"))
}
