/*
 * Runs openings as coroutines in the navigation scope, keeping the last key, start time and job so
 * ReglasApertura can decide whether a new call warns, cancels the previous job or just launches.
 */
package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches an opening and guards against opening the same thing twice.
 *  [de] identifies the opening; the part before '|' is what gets logged. */
internal object Apertura {
    private var de = ""
    /**
     * Start time comes from elapsedRealtime, so wall-clock changes do not affect it.
     */
    private var desde = 0L
    private var trabajo: Job? = null

    fun lanzar(app: App, de: String, hacer: suspend () -> Unit) {
        val ahora = SystemClock.elapsedRealtime()
        val mismaClave = de == Apertura.de
        val abriendo = trabajo?.isActive == true
        when (ReglasApertura.que(abriendo, mismaClave, ahora - desde)) {
            ReglasApertura.Que.AVISAR -> {
                app.avisar("Ya se está abriendo…"); return
            }
            ReglasApertura.Que.CORTAR_Y_LANZAR -> {
                apuntar("Ver ${de.substringBefore('|')}: se corta la apertura de antes " +
                    "(${Apertura.de.substringBefore('|')}, ${(ahora - desde) / 1000} s)")
                trabajo?.cancel()
            }
            ReglasApertura.Que.LANZAR -> {}
        }
        // Recorded before launching so the next call is compared against this opening.
        Apertura.de = de; desde = ahora; ocupadoDicho = null; dejado = null
        trabajo = app.nav.alcance.launch { hacer() }
    }
}
