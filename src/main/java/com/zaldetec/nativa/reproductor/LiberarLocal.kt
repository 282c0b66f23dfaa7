/*
 * When its effect leaves composition, sets Local.saludDelVideo to null and
 * Anuncios.viendoDelServer to false.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.DisposableEffectResult
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.datos.Anuncios

internal class LiberarLocal : DisposableEffectResult {

        override fun dispose() { Local.saludDelVideo = null; Anuncios.viendoDelServer = false; }
    }
