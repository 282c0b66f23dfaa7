/*
 * Sets the TV's exact volume from a 0..1 value, sending a SetVolume request on the IO dispatcher.
 */
package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pone el volumen exacto (0..1). */
suspend fun EnTeleDlna.TeleDlna.ponerVolumen(v: Double) = withContext(Dispatchers.IO) {
    EnTeleDlna.aVolumen(this@ponerVolumen, "SetVolume", EnTeleDlna.cuerpoVolumen(v))
}
