package com.zaldetec.nativa.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * El tráiler no ha cargado. Decide si se prueba otra vez con el salto del bloqueo de la red o si se
 * abre fuera.
 */
internal suspend fun armazonNoCarga(
    vivo: AtomicBoolean,
    paso: MutableIntState,
    bloqueo: MutableState<String?>,
    pasando: MutableState<Boolean>,
    listo: MutableState<Boolean>,
    vista: MutableState<WebView?>,
    url: String,
    romper: String,
    app: App,
    clave: String?,
) {
    // Ya en el segundo paso se reutiliza el bloqueo leído; si no, se mira fuera del hilo de la pantalla.
    val vet = if (paso.intValue >= 2) bloqueo.value else withContext(Dispatchers.IO) { mirarTrailer() }
    // Cleared before the early return, so the in-progress flag drops even when the result is
    // thrown away.
    pasando.value = false
    // ¿Se aclaró el vídeo mientras mirábamos?
    if (listo.value || !vivo.get()) return

    // Stored so that a later pass at step 2 reuses it instead of reading again.
    bloqueo.value = vet
    if (vet != null) Log.w("PlayerStream", "Tráiler: la red bloquea $vet")

    // Si la red bloquea y aún no se ha probado, se activa el salto del bloqueo y se recarga.
    if (paso.intValue < 2 && vet != null) {
        val red = TrailerRed
        if (!red.activada() && red.sePuedeSaltar() && vista.value != null) {
            // Step 2 is set before reloading, so a second failure skips the bypass and opens
            // outside.
            paso.intValue = 2
            Log.i("PlayerStream", "Tráiler: con el salto del bloqueo, solo este")
            red.soloEste = true                              // que este salto solo lo use éste
            red.aplicar { if (!listo.value && vivo.get()) vista.value?.loadUrl(urlDe(url, romper, 2)) }
            return
        }
    }

    // Reached when nothing blocks, the bypass was already tried or can't be used, or there is no
    // WebView.
    abrirFuera(app, listo, bloqueo, clave)
}
