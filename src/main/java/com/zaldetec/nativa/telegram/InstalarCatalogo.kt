/*
 * Forwards the user and zip file unchanged to Bots.instalar.
 */
package com.zaldetec.nativa.telegram

import java.io.File

internal suspend fun instalarCatalogo(u: String, zip: File) {
    Bots.instalar(u, zip)
}
