/*
 * Turns a stored list into a one-argument function whose selector decides whether the argument is
 * read as a String or a TeleCast.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AjustesUsenetLambda40(
    private val list: SnapshotStateList<Any?>,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Only 0 takes the String path; every other selector goes to EnTeleEnviarCanal322.
        return when(classId) {
            0 -> lambdaD(list, p1 as String)
            else -> EnTeleEnviarCanal322.lambdaE(list, p1 as EnTeleBasica.TeleCast)
        }
    }

}
