/*
 * Shows an error-flagged notice that the requested subtitles could not be fetched.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

internal suspend fun recargarAvisoLambda(app: App) {
    app.avisar(
        "No se han podido traer esos subtítulos: va sin ellos.",
        error = true
    )
}
