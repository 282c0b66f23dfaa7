package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.delay

/** Manda una URL a una tele por UPnP/DLNA y le dice que ponga play, saltando a [posMs]. */
internal suspend fun enviarDlna(
    dlna: EnTeleDlna.TeleDlna, subs: String?, posMs: Long, saltoYa: Boolean, tipo: String,
    url: String, titulo: String, perfil: String, alQuitarSubs: (() -> Unit)?,
): Boolean {
    EnTeleDlna.pararYEsperar(dlna) // parar la tele y esperar antes de mandar la URL nueva
    val puesto = if (subs != null) {
        // If the TV rejects the URI with subtitles, alQuitarSubs is told and the URI is sent once
        // more without them.
        if (!ponerUrl(dlna, url, tipo, titulo, perfil, subs)) {
            Log.i("PlayerStream", "DLNA: ${dlna.nombre} no lo acepta con subtítulos: sin ellos")
            alQuitarSubs?.invoke()
            ponerUrl(dlna, url, tipo, titulo, perfil, null)
        } else true
    } else ponerUrl(dlna, url, tipo, titulo, perfil, null)
    if (!puesto) return false
    if (!EnTeleDlna.soap(dlna, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")) return false
    // Salto a [posMs] con REL_TIME; si no es [saltoYa], antes se espera el tiempo antesDelSalto.
    if (posMs > 5000) {
        if (!saltoYa) delay(EnTeleDlna.tiempos.antesDelSalto)
        var ok = EnTeleDlna.soap(dlna, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${EnTeleDlna.hms(posMs)}</Target>")
        // Con [saltoYa] se insiste con un seek cada 250 ms hasta que la tele lo acepte o pasen 6 s.
        if (saltoYa) {
            val tope = System.currentTimeMillis() + 6000
            // Retrying every 250 ms until the 6 s deadline allows at most 24 retries.
            while (!ok && System.currentTimeMillis() < tope) {
                delay(250)
                ok = EnTeleDlna.soap(dlna, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${EnTeleDlna.hms(posMs)}</Target>")
            }
        }
    }
    // A failed seek does not fail the send: once Play is accepted, the result is true.
    Log.i("PlayerStream", "DLNA: ${dlna.nombre} ← $tipo por ${posMs / 1000} s")
    return true
}

private fun ponerUrl(dlna: EnTeleDlna.TeleDlna, url: String, tipo: String, titulo: String, perfil: String, subs: String?): Boolean =
    EnTeleDlna.soap(dlna, "SetAVTransportURI",
        "<InstanceID>0</InstanceID><CurrentURI>${EnTeleDlna.xml(url)}</CurrentURI><CurrentURIMetaData>${EnTeleDlna.xml(EnTeleDlna.didl(url, tipo, titulo, subs, perfil))}</CurrentURIMetaData>")
