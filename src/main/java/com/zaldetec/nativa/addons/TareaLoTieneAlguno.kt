package com.zaldetec.nativa.addons

import com.zaldetec.nativa.motor.ViaTorrent
import kotlinx.coroutines.channels.Channel

// Manda por el canal si el addon lo tiene; null si la consulta falló.
internal suspend fun tareaLoTieneAlguno(
    canal: Channel<Boolean?>,
    a: AddonPuesto,
    porTt: (AddonPuesto) -> Boolean,
    imdb: String?,
    tmdb: String,
    tipo: String,
    serie: Boolean,
    clave: String,
    conDebrid: Boolean,
    via: ViaTorrent
) {
    // Any exception becomes null, so one value is still sent for this addon.
    val r: Boolean? = try {
        Enlaces.loTieneAlgunoDe(
            porTt,
            imdb,
            tmdb,
            tipo,
            serie,
            clave,
            conDebrid,
            via,
            a
        )
    } catch (e: Exception) { null }
    // send suspends until the channel takes the value.
    canal.send(r)
}
