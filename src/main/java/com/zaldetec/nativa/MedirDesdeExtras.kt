/*
 * Reads the "desde" start offset (default 0.0) and the "guardar" flag from extras, measures
 * through Conversor.medir on the motor's address, and returns "ERROR" plus the exception text
 * instead of throwing.
 */
package com.zaldetec.nativa

import android.content.Context
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.pantallas.Conversor

fun medirDesdeExtras(contexto: Context, motor: MotorNativo, n: Int,
                     extras: Map<String, Any?>): Any =
    try {
        val dir = motor.direccion
        val plazo = extras["desde"]?.toString()?.toDoubleOrNull() ?: 0.0
        Conversor.medir(contexto, dir, n, plazo,
            guardar = extras["guardar"] != null)
    } catch (e: Exception) {
        "ERROR $e"
    }
