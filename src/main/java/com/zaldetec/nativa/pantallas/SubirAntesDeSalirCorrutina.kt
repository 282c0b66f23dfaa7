package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Sincro

/**
 * Corrutina de [salirDeLaCuenta]: sube los cambios pendientes antes de salir de la cuenta.
 */
private suspend fun subirAntesDeSalirCorrutina(sincro: Sincro, topeMs: Long) =
    sincro.subirAntesDeSalir(topeMs)
