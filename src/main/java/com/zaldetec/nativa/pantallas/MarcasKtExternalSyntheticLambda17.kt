/*
 * On invoke, passes the captured QueVer, App and text to pulsarQueVer when classId is 0, else to
 * mantenerQueVer.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class MarcasKtExternalSyntheticLambda17(
    val ver: QueVer,
    val app: App,
    val texto: String,
    val classId: Int
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> pulsarQueVer(ver, app, texto)
        else -> mantenerQueVer(ver, app, texto)
    }
}
