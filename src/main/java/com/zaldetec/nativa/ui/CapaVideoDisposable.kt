package com.zaldetec.nativa.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.pantallas.pantallaEncendidaDePrueba

/** Al salir del reproductor: apagamos el modo cine y soltamos lo de verse. */
class CapaVideoDisposable(
    private val v: VideoAbierto,
    private val app: App,
    private val ventana: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Cinema mode is only switched off for videos not played externally.
        if (!v.externo) modoCine(app, false)
        // These flags are reset on every exit, external video or not.
        app.viendo = false
        app.nav.libre = false
        Seguimiento.reproduciendo = false
        Vigilante.alCerrarVideo(v)     // parar la vigilancia de este vídeo
        // La pantalla se mantenía encendida mientras se veía; al salir se suelta.
        if (!app.tv && !pantallaEncendidaDePrueba) ventana?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
