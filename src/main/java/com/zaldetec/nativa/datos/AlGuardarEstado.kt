/*
 * Marks or clears a saved item's removal in the stored state under the lock, then re-syncs each
 * connected service's saved items and writes the state back.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun Seguimiento.alGuardarEstado(guardado: Boolean, clave: String) {
    candado.withLock {
        val estado = leerEstado()
        val quitados = estado.optJSONObject("guardados_quitados") ?: JSONObject().also {
            estado.put("guardados_quitados", it)
        }
        // Unsaving stamps the key with Unix seconds; saving again removes the mark.
        if (guardado) quitados.remove(clave) else quitados.put(clave, System.currentTimeMillis() / 1000)
        for (s in conectados()) {
            val entrada = estado.optJSONObject(s.k) ?: continue
            try {
                guardadosDeAqui(s, entrada, estado)
            } catch (e: Caducado) {
                caducado(s)
            } catch (e: Exception) {
            }
        }
        escribirEstado(estado)
    }
}
