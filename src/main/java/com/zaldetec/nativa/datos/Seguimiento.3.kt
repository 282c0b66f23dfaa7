package com.zaldetec.nativa.datos

import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Seguimiento {

        private val dice = mutableStateMapOf<String, String>()   // "servicio k" -> aviso que se ve
        private val avisados = HashSet<String>()                 // servicios ya avisados

        private suspend fun guardadosYListas(servicio: Servicio, datos: JSONObject, previo: JSONObject, semanal: Boolean) {
            try {
                val guardados = servicio.guardados()
                val previos = datos.optJSONObject("guardados")
                val aqui = withContext(Dispatchers.Main) { leerGuardadosAqui() }
                val quitados = previo.optJSONObject("guardados_quitados") ?: JSONObject()
                val traer = LinkedHashMap<String, JSONObject>()
                val quitar = ArrayList<String>()
                // Se trae lo que no está aquí, es nuevo respecto a la última foto (o se repasa
                // todo) y no se quitó aquí después de guardarlo en el servicio.
                for ((clave, valor) in guardados) {
                    // A weekly pass or a missing snapshot makes every key count as new.
                    val nuevo = semanal || previos == null || !previos.has(clave)
                    // optLong gives 0 for a key never removed here, so only a removal at or after
                    // the service's mark keeps the item out; with no removal recorded, a mark of 0
                    // never passes.
                    if (!aqui.containsKey(clave) && nuevo && quitados.optLong(clave) < valor.first) {
                        val item = JSONObject()
                            .put("tipo", valor.second.tipo)
                            .put("tmdb", valor.second.tmdb)
                            .put("titulo", valor.second.titulo)
                            .put("cartel", "")
                        traer[clave] = item.put("cuando", valor.first.takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000))
                    }
                }
                if (previos != null) {
                    val vistosAqui = withContext(Dispatchers.Main) { leerVistosAqui() }
                    // Only keys with a positive mark in the last snapshot that are gone from the
                    // service, still saved here and not watched here may be removed.
                    val desaparecidos = previos.keys().asSequence()
                        .filter { clave ->
                            !guardados.containsKey(clave) && aqui.containsKey(clave) &&
                                clave !in vistosAqui && previos.optLong(clave) > 0
                        }
                        .toList()
                    // Si desaparecen más de 20 de golpe no se quita nada aquí y se avisa.
                    if (desaparecidos.size > 20) {
                        Log.w("PlayerStream", "${servicio.nombre}: ${desaparecidos.size} guardados han desaparecido de golpe; no se toca nada")
                        dice[servicio.k] = "En ${servicio.nombre} han desaparecido ${desaparecidos.size} guardados de golpe: aquí no se ha quitado nada."
                        avisados.add(servicio.k)
                    } else {
                        quitar.addAll(desaparecidos)
                    }
                }
                if (traer.isNotEmpty() || quitar.isNotEmpty()) {
                    withContext(Dispatchers.Main) { aplicarGuardados(traer, quitar) }
                }
                if (semanal && traer.isNotEmpty()) {
                    Perfiles.actual?.id?.let { id -> Traidos.apuntar("guardados", id, traer.keys) }
                }
                if (traer.isNotEmpty() || quitar.isNotEmpty()) {
                    Log.i("PlayerStream", "${servicio.nombre}: ${traer.size} guardados traídos y ${quitar.size} quitados aquí")
                }
                // Nueva foto de lo guardado en el servicio, con la marca de cada clave.
                val marcas = JSONObject()
                for ((clave, valor) in guardados) marcas.put(clave, valor.first)
                datos.put("guardados", marcas)
                guardadosDeAqui(servicio, datos, previo)

                val listas = listOf(ListasSeg.Lista("${servicio.k}:guardados", servicio.nombreGuardados,
                    guardados.values.map { it.second }, "")) + servicio.otrasListas()
                val puestas = withContext(Dispatchers.IO) { ListasSeg.puestas(servicio.credenciales(), listas) }
                withContext(Dispatchers.Main) { actualizarListas(servicio, listas, puestas, semanal) }
                datos.remove("listas_pendientes")   // pendiente saldada
            } catch (e: Caducado) {
                // Caducado is passed up unchanged, so it never sets "listas_pendientes".
                throw e
            } catch (e: Exception) {
                // Cancellation must reach the caller; catching it here would also mark the lists
                // as pending for a job that was stopped.
                if (e is CancellationException) throw e
                Log.i("PlayerStream", "${servicio.nombre}: no se han podido traer lo guardado ni las listas (${e.message}): otra vez en un minuto")
                // This timestamp stays until a later call reaches the end of the try block.
                datos.put("listas_pendientes", System.currentTimeMillis())
            }
        }

}
