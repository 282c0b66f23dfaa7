/*
 * Deletes a Real-Debrid torrent by id with an authenticated DELETE request.
 */
package com.zaldetec.nativa.addons

internal suspend fun debridCleanup(id: String, clave: String) {
    Debrid.run {
        pedir("https://api.real-debrid.com/rest/1.0/torrents/delete/$id", clave, method = "DELETE")
    }
}
