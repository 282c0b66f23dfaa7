/*
 * Shows message m through app.avisar, always passing true alongside it.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

internal fun envioDlnaConvertido21(app: App, m: String) { app.avisar(m, true) }
