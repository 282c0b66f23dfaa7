/*
 * Tests a link with a one-byte ranged GET that carries its own headers, and judges the reply with
 * ReglasMalo.dePrueba against a 40 MiB threshold. A true or null verdict is returned as it is. A
 * false verdict is checked again against the link's error video and its debrid expiry, and either
 * case turns it into null. Any non-null result is recorded with Enlaces.apuntar.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.launch
import okhttp3.Request
import java.io.InterruptedIOException

internal suspend fun probarEnHilo(enlace: Enlace, alEncender: Boolean): Boolean? {
    val resultado = try {
        Enlaces.red.newCall(
            Request.Builder().url(enlace.url!!).header("Range", "bytes=0-0")
                .header("User-Agent", "AppDedicada").apply {
                    // The link's headers are applied after the defaults, so a link can replace
                    // User-Agent.
                    for ((clave, valor) in enlace.cabeceras) header(clave, valor)
                }
                .build(),
        ).execute().use { r ->
            val debil = ReglasMalo.dePrueba(
                r.code,
                r.header("Content-Type"),
                r.header("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
                    ?: r.header("Content-Length")?.toLongOrNull() ?: 0L,
                41_943_040L, // 40 MiB
            )
            if (debil != false) debil else {
                val debrid = Enlaces.debridDe(enlace)
                val error = ReglasMalo.videoDeError(r.request.url.toString())
                // A false verdict stays false only when there is no error video and no expired
                // debrid.
                if (error == null && (debrid == null || !Debrid.caducado(debrid, enlace))) debil else {
                    Log.i(
                        "PlayerStream",
                        "Enlace de ${enlace.nombreAddon} sin marcar como erróneo al probarlo: " +
                            (if (error != null) "su vídeo de error es de $error" else "su debrid ha caducado"),
                    )
                    // The DEBRID mark is launched on Enlaces.alcance without waiting for it, and
                    // only for an account error video or an expired debrid.
                    if (error == ReglasMalo.VideoDeError.CUENTA || error == null) {
                        Enlaces.alcance.launch { Enlaces.apuntarSegun(enlace, ReglasMalo.Marca.DEBRID, null, debrid) }
                    }
                    null // sin apuntar
                }
            }
        }
    } catch (e: Exception) {
        val expirado = e is InterruptedIOException
        Log.i(
            "PlayerStream",
            "Enlace sin poder probarlo ahora (${e.javaClass.simpleName}): " +
                (if (expirado) "a la lista sin probar" else "fuera de esta lista") +
                ", sin apuntar",
        )
        // A timeout (InterruptedIOException) returns null. Other failures return false unless
        // alEncender is set.
        return if (!alEncender && !expirado) false else null
    }
    resultado?.let { Enlaces.apuntar(enlace, it) }
    return resultado
}
