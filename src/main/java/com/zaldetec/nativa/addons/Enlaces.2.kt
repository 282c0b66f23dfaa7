package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Enlaces {

    /** Enlaces de la cuenta de Easynews, si hay una configurada. */
    suspend fun deEasynews(vivo: EnVivo) {
        // Sin cuenta de Easynews no se pide nada
        if (ConexionUsenet.easynews() == null) return
        val nombre = "Easynews"
        withContext(Dispatchers.Main) { cargarPrevio(vivo, nombre) }
        try {
            val peticion = pedidoDe(vivo)
            // El año de estreno del título (o de su primera emisión)
            val solicitado =
                    Tmdb.ficha(
                                    (if (vivo.tipo == "pelicula") "movie" else "tv") +
                                            "/" + vivo.tmdb
                            )
                            ?.let { (it.optString("release_date").ifEmpty { it.optString("first_air_date") }) }
                            .orEmpty()
                            .take(4)
                            .toIntOrNull()
            val brutos =
                    withContext(Dispatchers.IO) {
                        ajustarAnio(peticion, solicitado, vivo)
                    }
            // posicion keeps the index in the raw list, taken before any filtering drops entries.
            val todos =
                    brutos.mapIndexed { i, json ->
                        deStream(json, "easynews", nombre).copy(posicion = i)
                    }
            // Los malos quedan apartados en el vivo; el resto pasa por el filtro de vale
            val utiles =
                    todos.filter { e ->
                                val malo = esMalo(e)
                                if (malo) {
                                    // A repeated clave overwrites the earlier entry.
                                    vivo.apartados[e.clave] = e
                                }
                                !malo
                            }
                            .filter { vale(it) }
            Log.i(
                    "PlayerStream",
                    "Enlaces de " +
                            nombre +
                            ": " +
                            brutos.size +
                            " encontrados, " +
                            utiles.size +
                            " pasan los filtros"
            )
            withContext(Dispatchers.Main) { guardarEnlaces(utiles, vivo) }
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the generic catch below would log it and
            // report an error for a load that was cancelled.
            throw e
        } catch (e: Exception) {
            // Easynews answering 401 or 403 means the credentials were rejected.
            val msg =
                    if (e is Easynews.ErrorEasynews &&
                                    (e.codigo == 401 || e.codigo == 403)
                    )
                            "usuario o contrase\u00f1a incorrectos"
                    else e.message ?: e.javaClass.simpleName
            Log.w("PlayerStream", "Enlaces de " + nombre + ": " + msg)
            withContext(Dispatchers.Main) { avisarError(vivo, nombre, msg) }
        } finally {
            // This runs after success, error or cancellation, so terminar is always called for
            // this source.
            withContext(Dispatchers.Main) { terminar(vivo, nombre) }
        }
    }

    /** El veredicto sabido de un enlace (acierto o fallo) y cuándo se anotó, en milisegundos;
     *  null si no hay uno válido. Un fallo caduca a las 6 horas. */
    private fun deLaCuenta(enlace: Enlace): Pair<Boolean, Long>? {
        val array = Sabidos.enlaces.de(huellaDe(enlace), 86400L)
        if (array != null) {
            val estado = array.optInt(1, -1)
            // Only states 0 and 1 are verdicts; a missing state reads as -1.
            if (estado >= 0 && estado < 2) {
                val ok = array.optInt(1) == 1
                // The array holds [seconds, state]. A failure noted 21600 s (6 hours) or more ago
                // counts as unknown and returns null, while a success is kept.
                if (!ok && System.currentTimeMillis() / 1000 - array.optLong(0) >= 21600L) {
                    return null
                }
                // The stored time is in seconds; for example, 1700000000 becomes 1700000000000 ms.
                return Pair(ok, array.optLong(0) * 1000)
            }
        }
        return null
    }
}
