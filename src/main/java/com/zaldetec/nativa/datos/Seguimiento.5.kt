package com.zaldetec.nativa.datos

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Seguimiento {

    private val NOMBRES = mapOf("simkl" to "Simkl", "trakt" to "Trakt")

    private val candado = Mutex()

    // Manda a cada servicio conectado lo marcado como visto o sin ver. Lo que no se puede
    // mandar queda apuntado como pendiente para la próxima vez.
    suspend fun mandarMarcas(miembro: String, marcas: List<Pair<String, Boolean>>) {
        val vistos = marcas.filter { it.second }.map { it.first }
        val sinVer = marcas.filter { !it.second }.map { it.first }
        val ahora = System.currentTimeMillis() / 1000
        // The lock makes reading, changing and saving the tracking state one step, so two calls
        // can't overwrite each other's changes.
        candado.withLock {
            // Marcas de otro perfil: se guardan en su estado como pendientes, sin mandar nada.
            if (miembro != perfil()) {
                val otro = Datos.leer("seguimiento_$miembro")
                val quitados = otro.optJSONObject("quitados") ?: JSONObject().also { otro.put("quitados", it) }
                vistos.forEach { quitados.remove(it) }
                sinVer.forEach { quitados.put(it, ahora) }
                for (k in NOMBRES.keys) {
                    val cajon = otro.optJSONObject(k)
                    if (cajon != null) {
                        apuntarPendientes(cajon, vistos, sinVer)
                    }
                }
                // Other profiles only get pending entries for services they already have a section
                // for.
                Datos.guardarYa("seguimiento_$miembro", otro)
                Log.i("PlayerStream",
                    "Seguimiento: ${vistos.size} vistos y ${sinVer.size} sin ver de otro perfil, apuntados para su próxima vuelta")
                return
            }
            val conectados = conectados()
            // With no service connected, nothing is recorded, not even the removed list.
            if (conectados.isEmpty()) return
            val estado = leerEstado()
            val quitados = estado.optJSONObject("quitados") ?: JSONObject().also { estado.put("quitados", it) }
            vistos.forEach { quitados.remove(it) }
            // An id that comes both seen and unseen ends up in the removed list, because unseen is
            // applied last.
            sinVer.forEach { quitados.put(it, ahora) }
            // Cada visto va con el momento en que se vio, si se sabe.
            val conFecha = vistos.map { Pair(it, Progreso.de(it)?.cuando) }
            for (servicio in conectados) {
                val cajon = estado.optJSONObject(servicio.k) ?: JSONObject().also { estado.put(servicio.k, it) }
                try {
                    if (conFecha.isNotEmpty()) servicio.anadir(conFecha)
                    if (sinVer.isNotEmpty()) servicio.quitar(sinVer)
                    // The seen list only changes after both sends succeed.
                    val enCola = cajon.optJSONObject("vistos") ?: JSONObject().also { cajon.put("vistos", it) }
                    for ((id, cuando) in conFecha) {
                        // A seen item with no known time gets the current time in seconds.
                        enCola.put(id, cuando ?: ahora)
                    }
                    sinVer.forEach { enCola.remove(it) }
                    Log.i("PlayerStream", "${servicio.nombre}: ${vistos.size} vistos y ${sinVer.size} sin ver mandados")
                } catch (c: Caducado) {
                    caducado(servicio)
                } catch (e: Exception) {
                    // Lo que no se ha podido mandar queda pendiente en el estado de ese servicio.
                    Log.i("PlayerStream",
                        "${servicio.nombre}: no se ha podido mandar lo marcado (${e.message}); luego")
                    apuntarPendientes(cajon, vistos, sinVer)
                }
            }
            escribirEstado(estado)
        }
    }

}
