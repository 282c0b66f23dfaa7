package com.zaldetec.nativa.addons

/** Pone en `v` sólo los enlaces que `Enlaces.vale` acepta. */
fun pedirBots(ya: List<Enlace>, v: Enlaces.EnVivo) = ya.filter(Enlaces::vale).forEach(v::poner)
