package com.zaldetec.nativa.addons

/** Fallo de un servicio debrid, con el texto que se le enseña al usuario. */
open class FalloDebrid(mensaje: String) : Exception(mensaje)
