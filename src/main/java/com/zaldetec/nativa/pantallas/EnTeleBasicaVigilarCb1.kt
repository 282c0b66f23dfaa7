/*
 * Listens for media status changes on a Cast client. Each update is handed to
 * EnTeleBasica.vigilarMirar with the same load data that the polling loop in EnTeleBasicaVigilar1
 * uses, so both paths share acabado and reproduciendoDesde.
 */
package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.zaldetec.nativa.pantallas.ReglasEnvio.Forma
import com.zaldetec.nativa.ui.App

import kotlin.jvm.internal.Ref

// Callback del vigilante: a cada cambio de estado, lo revisa con vigilarMirar.
class EnTeleBasicaVigilarCb1(
    private val cliente: RemoteMediaClient,
    private val acabado: Ref.BooleanRef,
    private val miCarga: Int,
    private val forma: Forma,
    private val app: App,
    private val t0: Long,
    private val reproduciendoDesde: Ref.LongRef,
    private val session: CastSession,
    private val directo: Boolean,
    private val titulo: String,
    private val fichero: String,
    private val posMs: Long,
    private val nombre: String
) : RemoteMediaClient.Callback() {
    /**
     * Reading mediaStatus may throw, and then null is passed, so vigilarMirar gets null instead of
     * the exception. The call happens on every update, even after acabado is set, and vigilarMirar
     * is left to check it.
     */
    override fun onStatusUpdated() {
        EnTeleBasica.vigilarMirar(
            acabado, miCarga, forma, app, t0,
            reproduciendoDesde, session, directo, titulo, fichero,
            posMs, nombre,
            try { cliente.mediaStatus } catch (e: Exception) { null }
        )
    }
}
