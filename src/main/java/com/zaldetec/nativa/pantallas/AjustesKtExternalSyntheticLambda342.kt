package com.zaldetec.nativa.pantallas

import androidx.compose.ui.platform.ClipboardManager

import com.zaldetec.nativa.ui.App

/** Action that captures a clipboard manager and an app; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda342(
    val manager: ClipboardManager,
    val app: App,
    val classId: Int
) : Function0<Any?> {
    /**
     * classId 0 runs ajustesClipboardAction and every other value runs seguimientoClipboardAction.
     * Both receive the same manager and app.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ajustesClipboardAction(manager, app)
            else -> seguimientoClipboardAction(manager, app)
        }
    }
}
