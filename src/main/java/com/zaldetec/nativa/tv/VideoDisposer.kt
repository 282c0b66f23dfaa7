package com.zaldetec.nativa.tv

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.reproductor.TeclasDelVideo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.modoCine

/** Al salir del vídeo: suelta las teclas propias, el reproductor y la sesión de
 *  AceStream, quita el modo cine y, fuera de la TV, deja de mantener la pantalla encendida. */
class VideoDisposer(private val propia: Function1<*, *>, private val rep: com.zaldetec.nativa.reproductor.Reproductor, private val aceAhora: Array<AceStream.Sesion?>, private val app: App, private val ventana: Window?) : DisposableEffectResult {
    override fun dispose() { // Solo quita el manejador de teclas si sigue siendo el propio.
                    if (TeclasDelVideo.tecla === propia) TeclasDelVideo.tecla = null
                    rep.soltar()
                    // AceStream.parar gets slot 0 as it is, possibly null; clearing the slot
                    // afterwards leaves the shared array holding no stopped session.
                    AceStream.parar(aceAhora[0])
                    aceAhora[0] = null
                    modoCine(app, false)
                    app.viendo = false
                    app.nav.libre = false
                    Tv.viendo = false
                    // The watcher is notified last, after the player is released and the viewing
                    // flags in App and Tv are reset.
                    Vigilante.alCerrarVideo(rep)
                    // Fuera de la TV se deja de mantener la pantalla encendida.
                    if (!app.tv) ventana?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
     }
}
