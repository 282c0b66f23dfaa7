package com.zaldetec.nativa.telegram

/**
 * Only forwards to Bots.titulosYa, with no arguments or result.
 */
suspend fun rehacerTitulos() {
    Bots.titulosYa()
}
