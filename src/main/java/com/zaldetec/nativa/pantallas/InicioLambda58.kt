/*
 * Wraps a callback as a no-argument function; classId 0 or 1 picks a helper, and any other id
 * takes the fallback.
 */
package com.zaldetec.nativa.pantallas

class InicioLambda58(val callback: Function1<*, *>, val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> invokeInicioCallback(callback)
            1 -> invokeEstrenosCallback(callback)
            else -> invokeInicioFallbackCallback(callback)
        }
    }
}
