/*
 * Forwards the message to the app's avisar call with the flag set to true.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

internal suspend fun envioDlnaMandarContinuoAviso(app: App, m: String) {
    app.avisar(m, true)
}
