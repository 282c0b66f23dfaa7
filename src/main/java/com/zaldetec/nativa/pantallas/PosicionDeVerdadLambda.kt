package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Pide un status a la tele y espera a que conteste (o a que falle la
 * petición).
 */
internal suspend fun posicionDeVerdadLambda(cliente: RemoteMediaClient) {
    suspendCancellableCoroutine<Unit> { cont ->
        try {
            cliente.requestStatus().setResultCallback {
                // Any result, success or failure, ends the wait. isActive avoids resuming a
                // continuation that has already been cancelled.
                if (cont.isActive) cont.resume(Unit)
            }
        } catch (e: Exception) {
            // A request that throws also ends the wait.
            if (cont.isActive) cont.resume(Unit)
        }
    }
}
