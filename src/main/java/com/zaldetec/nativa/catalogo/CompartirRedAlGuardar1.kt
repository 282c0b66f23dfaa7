package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.delay

internal suspend fun alGuardar1(cambiadas: List<CompartirRed.PorSubir>) {
    // Waits 1500 ms before uploading the changed entries.
    delay(1500)
    CompartirRed.subir(cambiadas)
}
