package com.zaldetec.nativa.addons

/** Fallo de un addon o de un Player Stream Server, con el texto que se le enseña al usuario. */
class FalloAddon(mensaje: String) : Exception(mensaje)
