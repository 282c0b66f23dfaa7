/*
 * Sends a one-off GET to an addon URL with the device headers, then closes the response and
 * ignores any failure.
 */
package com.zaldetec.nativa.addons

import okhttp3.Request

internal suspend fun avisarAlAddon(url: String) {
    try {
        Addons.red.newCall(
            Request.Builder().url(url).header("User-Agent", "AppDedicada")
                .header("X-Dispositivo", Addons.dispositivo())
                .header("X-Aparato-Id", Addons.idAparato()).build()
        ).execute().close()
    } catch (_: Exception) {
    }
}
