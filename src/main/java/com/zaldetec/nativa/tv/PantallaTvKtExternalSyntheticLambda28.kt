/*
 * Forwards nine captured values unchanged, with the incoming Composer and Int appended, to one of
 * two functions of identical signature. The values are the app, a long array, a list window, two
 * strings, a long, a modifier, a size and an index. classId 0 picks the first function and
 * anything else the second.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.zaldetec.nativa.ui.App

class PantallaTvKtExternalSyntheticLambda28(
    private val app: App,
    private val ls: LongArray,
    private val lista: VentanaLista,
    private val text: String,
    private val text1: String,
    private val value: Long,
    private val modifier: Modifier,
    private val size: Float,
    private val index: Int,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : (Composer?, Int) -> Any? {
    /**
     * Both branches get the same arguments in the same order, so classId is the only thing that
     * tells them apart.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return when (classId) {
            0 -> lambda_191V4fNI9MNB9PdPyR3QDcpIrI8(app, ls, lista, text, text1, value, modifier, size, index, p1, p2)
            else -> lambda_zFiwx3V4N9ggilu_9ubAt9epFHU(app, ls, lista, text, text1, value, modifier, size, index, p1, p2)
        }
    }
}
