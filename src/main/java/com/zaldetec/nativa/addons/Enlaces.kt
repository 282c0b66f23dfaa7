package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonDeLaApp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

// This file is an excerpt of the object Enlaces. It shows the part that reads a mounted
// file for a link and then hands the result to the live view on the main thread.
// Members used here, declared in other parts:
//   fun claveDeArchivo(s: String, s1: String, integer: Int?, integer1: Int?, `object`: JSONObject, i: Int): String
//   fun compartible(s: String, s1: String? = null, z: Boolean = false): Boolean
//   fun conDatos(enlace: Enlace, datos: DatosArchivo.Datos): Enlace
//   class EnVivo
object Enlaces {

    // Se inicializa en otra parte del objeto.
    private val leyendoMontados: Semaphore

    /**
     * Lee los datos del archivo montado de [enlace] (de uno en uno según [leyendoMontados])
     * y entrega el enlace con esos datos a [vivo] en el hilo principal. Si el enlace no tiene
     * URL, no hay clave de archivo o la lectura falla, no hace nada.
     */
    private suspend fun datosDeMontado(app: AddonDeLaApp, enlace: Enlace, vivo: EnVivo) {
        val url = enlace.url ?: return
        val clave = app.claveDeArchivo(url) ?: return
        val datos = try {
            // The permit covers only the read, so waiting for the main thread below never holds up
            // other mounted reads.
            leyendoMontados.withPermit {
                DatosArchivo.deLector(clave, enlace.tamano, compartible(enlace.addon)) {
                    app.abrirLector(url)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine still stops it; otherwise the generic
            // catch below would swallow it and treat cancellation as a failed read.
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        val conDatos = conDatos(enlace, datos)
        withContext(Dispatchers.Main) {
            vivo.actualizar(conDatos)
        }
    }
}
