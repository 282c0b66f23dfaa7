/*
 * Listens to the trailer page's console, where the page reports status as messages prefixed with
 * "TRAILER ". Each such message loses the prefix, is logged and, depending on its text and on
 * fondo, is posted to alAviso on the view's thread. Other console output is logged only when
 * TrailerRed.registrar is set.
 */
package com.zaldetec.nativa.ui

import android.graphics.Bitmap
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zaldetec.nativa.datos.Log

public class TrailerVista22 : WebChromeClient {
    private val alAviso: Function1<String, Unit>

    private val visor: WebView

    private val fondo: Boolean

    public constructor( fondo: Boolean,
                        visor: WebView, alAviso: Function1<String, Unit>) {
        this.fondo = fondo;
        this.visor = visor;
        this.alAviso = alAviso;
    }

    /**
     * A 1x1 ARGB_8888 bitmap starts fully transparent, so no poster image is drawn.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        if (TrailerRed.registrar && (message.message() == null
                || !message.message()!!.startsWith(prefix="TRAILER ")))
                    { Log.i("PlayerStream", "Tráiler consola: ${message.message()?.take(200)} " +
                            "(${message.sourceId()?.take(60)})") }

        if (message.message() != null && message.message()!!.startsWith(prefix="TRAILER ")) {
            val texto = message.message()!!.removePrefix("TRAILER ")
            // Routine "estado…" and "carga" messages are logged only when network logging is on;
            // all other texts are always logged.
            if ((texto.startsWith("estado") || texto == "carga") && !TrailerRed.registrar) { }
                    else { Log.i("PlayerStream", "Tráiler${ if (fondo) " (fondo)" else "" }: $texto") }
            // A text such as "imagen no…" goes to alAviso only in the foreground. Other "imagen"
            // and all "formato" texts are never forwarded, and a text such as "listo" is forwarded
            // even from the background.
            if (texto.startsWith("imagen no") && !fondo) { visor.post { alAviso(texto) }
            }

            else if (!texto.startsWith("formato")
                    && !texto.startsWith("imagen")) {
                    visor.post { alAviso(texto) }
                }
        }

        // Returning true marks every message as handled.
        return true
    }
}
