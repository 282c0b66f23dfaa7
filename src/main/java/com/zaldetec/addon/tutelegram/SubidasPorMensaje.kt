package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.VideoDeTelegram

// Ordena las subidas por el mensaje del vídeo de cada par.
class SubidasPorMensaje : Comparator<Pair<Comparable<*>, VideoDeTelegram>> {
    /**
     * The pair's first element is ignored; equal mensajes give 0, so SubidasDesempate must break
     * ties.
     */
    override fun compare(
        a: Pair<Comparable<*>, VideoDeTelegram>,
        b: Pair<Comparable<*>, VideoDeTelegram>,
    ) = compareValues(AddonTuTelegram.mensajeDe(a.second), AddonTuTelegram.mensajeDe(b.second))
}
