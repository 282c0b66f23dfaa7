package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posición, duración y "¿va de verdad?" del TV (el motor real, no la cuenta). */
suspend fun EnTeleDlna.TeleDlna.estado(): EnTeleDlna.EstadoDlna? = withContext(Dispatchers.IO) {
    val s = EnTeleDlna.respuesta(this@estado, "GetPositionInfo") ?: return@withContext null
    // An unreadable RelTime gives no state at all. An unreadable TrackDuration only falls back to
    // 0 and still yields a state.
    val rel = EnTeleDlna.msDe(EnTeleDlna.etiqueta(s, "RelTime")) ?: return@withContext null
    val dur = EnTeleDlna.msDe(EnTeleDlna.etiqueta(s, "TrackDuration")) ?: 0L
    EnTeleDlna.deVerdad(rel, dur, EnTeleDlna.continuoDesdeMs, EnTeleDlna.continuoDurMs)
}
