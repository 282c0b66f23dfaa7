/*
 * Wraps a stored index and string list as a one-argument function that forwards each call to one
 * of three handlers.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AjustesUsenetLambda24(
    private val index: Int,
    private val classId: Int,
    private val list: SnapshotStateList<String>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Selector 0 and 1 pick fixed handlers, and any other value goes to lambdaC; the argument
        // must be a String or the cast throws.
        return when(classId) {
            0 -> lambdaA(index, list, p1 as String)
            1 -> lambdaB(index, list, p1 as String)
            else -> lambdaC(index, list, p1 as String)
        }
    }

}
