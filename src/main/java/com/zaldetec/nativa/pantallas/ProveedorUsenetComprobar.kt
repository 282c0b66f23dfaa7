/*
 * Tests the Premiumize Usenet provider by preparing UsenetDeServicio, asking it for the provider,
 * probing it, and showing the outcome in dice.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.addons.ConexionUsenet
import com.zaldetec.nativa.addons.UsenetDeServicio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun proveedorUsenetComprobar(dice: MutableState<InfoTexto?>) {
    val msg = withContext(context = Dispatchers.IO) {
        val premiumize = UsenetDeServicio.apply {
            preparar()
        }.premiumize()
        // When premiumize() returns null, no probe is made and the fixed message below becomes the
        // failure text.
        if (premiumize != null) {
            // A null result means the provider answered correctly
            return@withContext ConexionUsenet.probarProveedor(premiumize)
        }
        "Premiumize no contesta"
    }
    // Both failure paths end in mal; only a probe that returns null reaches bien.
    dice.value = if (msg == null) bien() else mal(msg)
}
