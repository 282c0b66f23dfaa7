/*
 * Polls the Cast client once a second and passes its media status to EnTeleBasica.vigilarMirar.
 * The loop ends when a newer load replaces miCarga, when acabado is set, or when five minutes have
 * passed since t0. acabado and reproduciendoDesde are shared by reference with vigilarMirar and
 * the matching EnTeleBasicaVigilarCb1, so a change made through them ends this loop.
 */
package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.zaldetec.nativa.pantallas.ReglasEnvio.Forma
import com.zaldetec.nativa.ui.App

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal class EnTeleBasicaVigilar1(
    private val miCarga: Int,
    private val acabado: Ref.BooleanRef,
    private val t0: Long,
    private val cliente: RemoteMediaClient,
    private val directo: Boolean,
    private val cb: EnTeleBasicaVigilarCb1,
    private val forma: Forma,
    private val app: App,
    private val reproduciendoDesde: Ref.LongRef,
    private val session: CastSession,
    private val titulo: String,
    private val fichero: String,
    private val posMs: Long,
    private val nombre: String
) {
    internal suspend fun run() {
    // 5 * 60_000 ms is five minutes, measured with wall-clock time from t0.
    while (miCarga == EnTeleBasica.carga && !acabado.element &&
        System.currentTimeMillis() - t0 < 5 * 60_000L
    ) {
        delay(1000L)
        EnTeleBasica.vigilarMirar(
            acabado, miCarga, forma, app, t0, reproduciendoDesde,
            session, directo, titulo, fichero, posMs, nombre,
            try { cliente.mediaStatus } catch (e: Exception) { null }
        )
        // En directo, si ya empezó y han pasado más de 61 s, se deja de vigilar.
        if (directo && EnTeleBasica.intentos?.empezado == true &&
            System.currentTimeMillis() - t0 > 61_000L
        ) break
    }
    // Cleanup runs only on timeout or after the 61 s break, not when the load was superseded or
    // finished. quitarVigia is called only if vigia is still this cb, so a newer watcher is left
    // in place.
    if (miCarga == EnTeleBasica.carga && !acabado.element) {
        if (EnTeleBasica.vigia === cb) EnTeleBasica.quitarVigia()
        if (ReglasEnvio.soltarParaDirecto(forma, EnTeleBasica.intentos)
        ) Retransmisor.soltarParaDirecto()
    }
    }
}
