/*
 * Clears the torrent cache, refreshes ocupa with the new occupied size, and returns the freed byte
 * count from limpiarCache.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.motor.MotorTorrent

internal class LimpiarCache(private val ocupa: MutableState<Long?>) {
    suspend operator fun invoke(): Long {
        val libres: Long = MotorTorrent.limpiarCache(true)
        ocupa.value = MotorTorrent.ocupado()
        return libres
    }
}
