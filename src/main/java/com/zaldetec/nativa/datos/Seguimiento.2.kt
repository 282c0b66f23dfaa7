package com.zaldetec.nativa.datos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Seguimiento {

    /** Manda al servicio lo guardado aquí que allí no está, y quita allí lo que aquí se quitó. */
    private suspend fun guardadosDeAqui(servicio: Servicio, datos: JSONObject, datosAqui: JSONObject) {
        val guardados = datos.optJSONObject("guardados") ?: return
        val aqui = withContext(Dispatchers.Main) { lecturaAqui() }

        val nuevos = aqui.filter { !guardados.has(it) }
        val quitados = datosAqui.optJSONObject("guardados_quitados") ?: JSONObject()
        // Only keys also listed in guardados_quitados are removed there; a key merely absent here
        // may have been saved elsewhere and not yet read here.
        val quitar = guardados.keys().asSequence()
            .filter { it !in aqui && quitados.has(it) }.toList()

        try {
            if (nuevos.isNotEmpty()) {
                servicio.guardar(nuevos)
                val ahora = System.currentTimeMillis() / 1000
                // Recording them with the time in seconds keeps the next sync from sending them
                // again.
                nuevos.forEach { guardados.put(it, ahora) }
                Log.i("PlayerStream", "${servicio.nombre}: ${nuevos.size} guardados de aquí mandados")
            }
            if (quitar.isEmpty()) return
            if (servicio.quitarGuardados(quitar)) {
                quitar.forEach { guardados.remove(it) }
                Log.i("PlayerStream", "${servicio.nombre}: ${quitar.size} guardados quitados allí")
            }
        } catch (e: Caducado) {
            // Caducado must reach the caller instead of being logged like other failures.
            throw e
        } catch (e: Exception) {
            // Se vuelve a intentar en otra sincronización
            Log.i("PlayerStream", "${servicio.nombre}: no se ha podido mandar lo guardado (${e.message}); luego")
        }
    }
}
