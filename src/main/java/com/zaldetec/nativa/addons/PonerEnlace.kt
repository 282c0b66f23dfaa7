package com.zaldetec.nativa.addons

// Añade el enlace a los que se muestran en vivo.
internal suspend fun Enlaces.EnVivo.ponerEnlace(e: Enlace) {
    // Calls poner on this EnVivo receiver.
    poner(e)
}
