/*
 * Presents the captured cabecera as a two-argument function: both arguments are taken as Strings
 * and handed, after cabecera, to one of three static functions chosen by classId.
 */
package com.zaldetec.nativa.pantallas

// Dispatches to the lambda body selected by classId.
public final class InicioLambda0(val cabecera: Cabecera, val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(primero: Any?, segundo: Any?): Any? {
        val i = classId
        // Both casts run before branching, so a non-String argument fails for every classId.
        val texto = primero as String
        val titulo = segundo as String
        return when (i) {
            0 -> InicioKt.`$r8$lambda$CgBQO1_GfRoB5E23UWcCqKvxegE`(cabecera, texto, titulo)
            1 -> SeccionesKt.`$r8$lambda$0Ud1EKEWTO4R_2tv0Zb0ZyCZ6Tc`(cabecera, texto, titulo)
            else -> SeccionesKt.`$r8$lambda$zwPHXrJNoUbR3p4F2H5xfLlsMxw`(cabecera, texto, titulo)
        }
    }
}
