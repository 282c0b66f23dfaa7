package com.zaldetec.nativa.catalogo

internal fun compartir2(p: Compartir.Pieza, nueva: Compartida, codigo: String) {
    p.compartida = nueva
    // The signature is taken after assigning nueva, so it reflects the new share.
    CompartirRed.apuntarSubida(codigo, Compartir.firma(p))
}
