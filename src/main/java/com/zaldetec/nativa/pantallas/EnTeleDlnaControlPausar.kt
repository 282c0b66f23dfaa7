/*
 * Pauses the TV by sending a SOAP Pause action on the IO dispatcher.
 */
package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pausa el TV. */
suspend fun EnTeleDlna.TeleDlna.pausar() = withContext(Dispatchers.IO) {
    EnTeleDlna.soap(this@pausar, "Pause", "<InstanceID>0</InstanceID>")
}
