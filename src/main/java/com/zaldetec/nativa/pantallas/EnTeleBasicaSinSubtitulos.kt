package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback

/** Apunta el resultado de pedir el vídeo sin subtítulos. */
internal object EnTeleBasicaSinSubtitulos : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(r: RemoteMediaClient.MediaChannelResult) {
        // Only the status code is logged. Success or failure triggers nothing else.
        apuntar("Chromecast: sin subtítulos → " + r.status.statusCode)
    }
}
