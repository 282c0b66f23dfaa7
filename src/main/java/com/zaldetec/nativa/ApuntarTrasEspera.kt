/*
 * After a six-second suspend, passes apuntaDonde the motor, d, the latest partesTg list and the
 * player position in seconds.
 */
package com.zaldetec.nativa

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.reproductor.Reproductor
import kotlinx.coroutines.delay

suspend fun apuntarTrasEspera(motor: MotorNativo, d: Double, r: Reproductor, partesTg: MutableState<List<Long>>) {
    delay(6000)
    apuntaDonde(motor, d, partesTg.value, r.posMs / 1000.0)
}
