/*
 * Deletes a magnet by id through the ad-built magnet/delete endpoint, with reintentar enabled.
 */
package com.zaldetec.nativa.addons

internal suspend fun debridCleanupId(id: Any, clave: String) {
    Debrid.run {
        pedir(ad("magnet/delete", "id" to id.toString()), clave, reintentar = true)
    }
}
