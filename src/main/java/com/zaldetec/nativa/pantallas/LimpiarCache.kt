package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.motor.MotorTorrent

private class LimpiarCache(private val ocupa: MutableState<Long?>) {
    suspend operator fun invoke(): Long {
        val libres: Long = MotorTorrent.limpiarCache(true)
        // Re-read usage after clearing so the state shows what actually remains.
        torrentsSetOcupado(ocupa, MotorTorrent.ocupado())
        return libres
    }
}
