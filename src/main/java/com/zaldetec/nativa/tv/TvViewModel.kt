package com.zaldetec.nativa.tv

/** Lo que la tele hace en el hilo principal tras volver a cruzar: las pantallas vuelven a leer. */
internal object TvViewModel {
    suspend fun recruzarEnMain() {
        versionSiguiente()
    }
}
