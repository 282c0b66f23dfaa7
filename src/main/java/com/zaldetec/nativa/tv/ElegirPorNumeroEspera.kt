package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay

// Tras dos segundos, si el foco sigue en el primer sitio del teclado por número
// o no hay foco, elige el primer sitio.
suspend fun elegirPorNumeroEspera(app: App, elegir: (Int) -> Unit, sitios: List<Int>) {
    delay(2000)
    // sitios must not be empty, since first() throws NoSuchElementException otherwise.
    if (app.nav.foco?.nombre == "por número 0" || app.nav.foco == null) elegir(sitios.first())
}
