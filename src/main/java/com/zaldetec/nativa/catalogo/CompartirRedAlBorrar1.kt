package com.zaldetec.nativa.catalogo

/**
 * Only retries pending withdrawals; nothing about the deleted item is passed.
 */
internal suspend fun alBorrar1() {
    CompartirRed.retirarPendientes()
}
