package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

// Si el archivo puede ir tal cual con el audio y los subtítulos elegidos, se envía así; si no, se envía como antes.
internal suspend fun enviarTalCual(app: App, t: EnTeleDlna.TeleDlna, directoElegido: Boolean, directo: String?, en: EnvioDlna.Envio, url: String, posMs: Long, conDirecto: Boolean) {
    // When talCual gives null, the file cannot go as is, so it is sent the old way and nothing
    // below runs.
    val cual = EnvioDlna.talCual(app) ?: run { EnvioDlna.comoAntes(en, url, posMs, directoElegido, conDirecto); return }
    apuntar(
        "DLNA: a ${t.nombre} · audio ${EnvioDlna.l.audioQuerido} " +
            "(de fábrica ${ReglasDlna.deFabrica(EnvioDlna.l.audios.map { it.porDefecto })}) · subtítulos ${EnvioDlna.subTipo()} → " +
            "el archivo tal cual con lo elegido"
    )
    // Only warn when a direct link was chosen and exists, since this path serves through the phone
    // instead.
    if (directoElegido && directo != null) app.avisar("Para cambiarlo, va retransmitido por este móvil (déjalo encendido y en la wifi).")
    // The relay's video address is preferred when set; otherwise the given url is sent.
    EnvioDlna.enviarDeSiempre(en, Retransmisor.direccionVideo ?: url, posMs, false, cual)
}
