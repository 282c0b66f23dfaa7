/*
 * Returns MotorTorrent.ocupado() directly; callers choose the dispatcher it runs on.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.motor.MotorTorrent

internal class CalcularOcupado() {
    suspend operator fun invoke(): Long {
        return MotorTorrent.ocupado()
    }
}
