/*
 * Bundles an indexer, its index, a float and a list into a two-argument function that gets a
 * Composer and an int at call time. A fixed selector then routes everything to one of three
 * handlers.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.addons.ConexionUsenet

internal class AjustesUsenetLambda41(
    private val indexador: ConexionUsenet.Indexador,
    private val index: Int,
    private val value: Float,
    private val list: SnapshotStateList<Any?>,
    private val classId: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The casts expect a Composer first and an Int second; other types throw
        // ClassCastException before any handler runs.
        val composer = p1 as Composer
        val intValue = p2 as Int
        return when(classId) {
            0 -> lambdaF(indexador, index, value, list, composer, intValue)
            1 -> lambdaG(indexador, index, value, list, composer, intValue)
            else -> lambdaH(indexador, index, value, list, composer, intValue)
        }
    }

}
