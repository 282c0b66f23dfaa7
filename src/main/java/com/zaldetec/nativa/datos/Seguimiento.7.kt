package com.zaldetec.nativa.datos

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Seguimiento {

    /** Último scrobble de cada `servicio|obra`, en segundos. */
    internal val finScrobble = ConcurrentHashMap<String, Long>()

    /** Lo que cada servicio dice de sí mismo, por la clave del servicio. */
    private val dice: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Los servicios que en esta vuelta ya tienen un aviso propio: no se les borra. */
    private val avisados = HashSet<String>()

    /** Lo que un servicio respondió del todo la última vez, por `perfil|servicio`. Solo en memoria. */
    private val leidoEntero = ConcurrentHashMap<String, Map<String, Long>>()

    /** Trae lo de cada servicio y le manda lo de aquí. Devuelve los servicios sin conexión. */
    private suspend fun sincronizarYa(servicios: List<Servicio>, forzar: Boolean): HashSet<String> {
        val sinConexion = HashSet<String>()
        val estado = leerEstado()
        // Sin "vistos" guardados, el servicio aún no ha respondido nunca entero.
        val primeraVez = servicios.associate { servicio ->
            servicio.k to (estado.optJSONObject(servicio.k)?.has("vistos") != true)
        }
        val nuevosPorServicio = HashMap<String, List<String>>()
        val desmarcados = HashSet<String>()
        // The round starts with no service holding a notice of its own, so a later success clears
        // the message of every service that was not warned in this round.
        avisados.clear()
        val caducados = HashSet<String>()
        var cambiado = false

        for (servicio in servicios) {
            val datos = estado.optJSONObject(servicio.k) ?: JSONObject().also { estado.put(servicio.k, it) }
            try {
                servicio.antes()
                val actividad = servicio.actividad()
                // Nada nuevo allí desde la última vez: basta con lo guardado.
                if (!forzar && actividad == datos.optString("actividad") && datos.has("vistos") &&
                    datos.optInt("forma") == 2
                ) {
                    if (ReglasListasSeg.tocaReintentar(datos.optLong("listas_pendientes"), System.currentTimeMillis())) {
                        guardadosYListas(servicio, datos, estado)
                    } else {
                        guardadosDeAqui(servicio, datos, estado)
                    }
                    continue
                }
                // This is reset before reading, so a flag set during these calls marks this
                // round's answer as incomplete.
                servicio.cortada = false
                val vistos = servicio.vistos()
                val pausas = servicio.pausas()
                val clave = perfil() + "|" + servicio.k
                if (servicio.cortada) {
                    // An incomplete answer is not kept as the full record; limpiarQuitados then
                    // gets null for this service.
                    leidoEntero.remove(clave)
                } else {
                    leidoEntero[clave] = ReglasTraer.loQueTiene(vistos, pausas)
                }
                var desaparecidos: List<String> =
                    datos.optJSONObject("vistos")?.let { viejos ->
                        viejos.keys().asSequence().filter { !vistos.containsKey(it) }.toList()
                    } ?: emptyList()
                // Si desaparecen demasiados de golpe, no se desmarca nada.
                if (desaparecidos.size > 20) {
                    Log.w(
                        "PlayerStream",
                        "${servicio.nombre}: ${desaparecidos.size} vistos han desaparecido de golpe; no se toca nada",
                    )
                    dice[servicio.k] =
                        "En ${servicio.nombre} han desaparecido ${desaparecidos.size} vistos de golpe: aquí no se ha quitado nada."
                    avisados.add(servicio.k)
                    // The old vistos are still replaced below, so these missing ones will not
                    // count as missing again next round.
                    desaparecidos = emptyList()
                }
                val todo = forzar || primeraVez[servicio.k] == true
                val quitados = estado.optJSONObject("quitados") ?: JSONObject()
                val (nuevos, hayCambios) = traer(vistos, pausas, quitados, servicio.k, desaparecidos, todo)
                // Writing forma 2 with actividad and vistos lets the next round take the shortcut
                // above.
                datos.put("vistos", JSONObject(vistos)).put("actividad", actividad).put("forma", 2)
                nuevosPorServicio[servicio.k] = nuevos
                cambiado = cambiado || hayCambios
                desmarcados.addAll(desaparecidos)
                Log.i(
                    "PlayerStream",
                    "${servicio.nombre}: ${vistos.size} vistos y ${pausas.size} a medias allí; " +
                        "${nuevos.size} vistos nuevos aquí; ${desaparecidos.size} desmarcados",
                )
                guardadosYListas(servicio, datos, estado, todo)
            } catch (e: Caducado) {
                // Whatever the failure, no full record stays for this service.
                leidoEntero.remove(perfil() + "|" + servicio.k)
                caducado(servicio)
                caducados.add(servicio.k)
            } catch (e: Exception) {
                leidoEntero.remove(perfil() + "|" + servicio.k)
                Log.i("PlayerStream", "${servicio.nombre}: no se ha podido traer (${e.message})")
                dice[servicio.k] = "Sin conexión con el servicio. Se intentará más tarde."
                sinConexion.add(servicio.k)
            }
        }

        val avances = Progreso.todo().toMap()
        val ahora = System.currentTimeMillis() / 1000
        for (servicio in servicios) {
            // Expired services get nothing sent this round.
            if (servicio.k in caducados) continue
            val datos = estado.optJSONObject(servicio.k) ?: continue
            val vistos = datos.optJSONObject("vistos") ?: continue
            val hecho = datos.optLong("hecho")
            val pendientes = HashSet<String>()
            val pendientesGuardados = datos.optJSONArray("pendientes")
            if (pendientesGuardados != null) {
                for (i in 0 until pendientesGuardados.length()) {
                    pendientes.add(pendientesGuardados.optString(i))
                }
            }
            // Lo que otros servicios trajeron nuevo en esta vuelta también va a este.
            for ((clave, nuevos) in nuevosPorServicio) {
                if (clave != servicio.k) pendientes.addAll(nuevos)
            }
            for ((clave, avance) in avances) {
                // There is a 120-second margin before the last run. With hecho = 1000, anything
                // seen after 880 is queued again.
                if (avance.visto && (primeraVez[servicio.k] == true || avance.cuando > hecho - 120)) {
                    pendientes.add(clave)
                }
            }
            // Lo visto aquí que allí falta, salvo lo que un scrobble mandó hace menos de diez minutos.
            val aMandar = pendientes.sorted().filter { clave ->
                obra(clave) != null && avances[clave].let { avance ->
                    avance != null && avance.visto && !vistos.has(clave) &&
                        ahora - (finScrobble[servicio.k + "|" + clave] ?: 0L) > 600L
                }
            }.map { clave -> clave to avances[clave]?.cuando }
            val aQuitar = datos.optJSONArray("pendientes_quitar")?.let { array ->
                (0 until array.length()).map { array.optString(it) }.filter { obra(it) != null }
            } ?: emptyList()
            try {
                if (aMandar.isNotEmpty()) {
                    servicio.anadir(aMandar)
                    for ((clave, cuando) in aMandar) {
                        // Without a local time, the send time is stored.
                        vistos.put(clave, cuando ?: ahora)
                    }
                    Log.i("PlayerStream", "${servicio.nombre}: ${aMandar.size} vistos de aquí mandados")
                }
                if (aQuitar.isNotEmpty()) {
                    servicio.quitar(aQuitar)
                    for (clave in aQuitar) {
                        vistos.remove(clave)
                    }
                }
                // Both queues are emptied only once every send and removal has gone through, and
                // hecho marks this run.
                datos.put("pendientes", JSONArray()).put("pendientes_quitar", JSONArray()).put("hecho", ahora)
                if (servicio.k !in avisados) dice[servicio.k] = ""
            } catch (e: Caducado) {
                // Nothing is written here, so the stored queues stay as they were.
                caducado(servicio)
            } catch (e: Exception) {
                // Lo que no se pudo mandar queda pendiente para la próxima vuelta.
                datos.put("pendientes", JSONArray((pendientes + aMandar.map { it.first }).distinct()))
                Log.i("PlayerStream", "${servicio.nombre}: no se ha podido mandar lo visto (${e.message}); luego")
            }
        }

        val quitados = estado.optJSONObject("quitados") ?: JSONObject()
        val perfilActual = perfil()
        // Los quitados se olvidan a los 60 días.
        ReglasTraer.limpiarQuitados(
            quitados,
            ahora,
            5184000L,
            conectados().associate { it.k to leidoEntero[perfilActual + "|" + it.k] },
        )
        // The state is written before any local unmarking, so it already holds the new vistos.
        escribirEstado(estado)
        if (cambiado) {
            Log.i("PlayerStream", "Seguimiento: el progreso, al día con lo de allí")
        }
        // These are unmarked only here, after every service has been read and sent to.
        for (clave in desmarcados) {
            alMarcar(clave, false)
        }
        return sinConexion
    }
}
