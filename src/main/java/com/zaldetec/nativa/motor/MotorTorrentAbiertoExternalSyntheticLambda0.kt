/*
 * Wraps one captured value as a no-argument function: code 0 returns
 * MotorTorrent.Abierto.valorPerezoso for the captured Abierto, and any other code reads the
 * captured JSONObject with MotorNativo.Delicados.leerJson.
 */
package com.zaldetec.nativa.motor

import org.json.JSONObject

class MotorTorrentAbiertoExternalSyntheticLambda0(classId: Int, val capturado: Any) : () -> Any? {
    val switching_field: Int = classId

    override public final fun invoke(): Any? {
        when (switching_field) {
            0 -> {
                return MotorTorrent.Abierto.valorPerezoso(this.capturado as MotorTorrent.Abierto)
            }
            else -> {
                return MotorNativo.Delicados.leerJson(this.capturado as JSONObject)
            }
        }
    }
}
