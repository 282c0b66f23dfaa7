/*
 * Tells the user through the app that the TV refused the subtitles, so it carries on without them.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

internal fun sinSubs(app: App) {
    app.avisar("La tele no acepta los subtítulos: va sin ellos.", true)
}
