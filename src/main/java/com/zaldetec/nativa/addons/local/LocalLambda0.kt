/*
 * Returns Local.condicionPorDefecto() when classId is 0, and Local.condicionDeReserva() otherwise.
 */
package com.zaldetec.nativa.addons.local

private class LocalLambda0(private val classId: Int) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? = when (classId) {
        0 -> Local.condicionPorDefecto()
        else -> Local.condicionDeReserva()
    }
}
