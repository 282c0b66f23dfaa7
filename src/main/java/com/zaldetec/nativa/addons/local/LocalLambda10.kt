/*
 * Applies valor to a Local.Guardado through the helper that classId selects, with any id above 2
 * falling back to retocarGuardado.
 */
package com.zaldetec.nativa.addons.local

private class LocalLambda10(private val valor: Long, private val classId: Int) : kotlin.jvm.functions.Function1<Local.Guardado, Local.Guardado> {
    override operator fun invoke(p0: Local.Guardado): Local.Guardado = when (classId) {
        0 -> Local.actualizarGuardado(valor, p0)
        1 -> copiarPos(valor, p0)
        2 -> Local.ajustarGuardado(valor, p0)
        else -> Local.retocarGuardado(valor, p0)
    }
}
