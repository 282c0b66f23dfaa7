/*
 * Logs the status code the receiver returns after a request to activate one embedded text track.
 */
package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback

internal class EncenderSubsResultCallback(private val texto: MediaTrack) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        // The code is logged whether or not the request succeeded.
        apuntar("Chromecast: subtítulos del archivo (${texto.name}) → ${result.status.statusCode}")
    }
}
