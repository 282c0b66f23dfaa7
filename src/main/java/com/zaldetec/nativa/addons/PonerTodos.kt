package com.zaldetec.nativa.addons

/** Pone en `v` todos los enlaces de `l`, sin filtrar. */
fun pedirLocales(l: List<Enlace>, v: Enlaces.EnVivo) { l.forEach { v.poner(it) } }
