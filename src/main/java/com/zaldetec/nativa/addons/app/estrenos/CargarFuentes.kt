package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.datos.Log
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lanza cada fuente por separado; al volver, junta sus títulos y apunta en
 * [Estrenos.dichas] lo que dio o por qué falló.
 */
internal fun CoroutineScope.cargarFuentes(
    fuentes: List<FuenteEstrenos>,
    pais: String,
    desde: LocalDate,
    hasta: LocalDate,
    traerCines: Boolean,
) {
    fuentes.forEach { fuente ->
        // Cada fuente sale por su lado y se presenta apenas vuelve — la lentitud
        // de una no frena al resto.
        launch {
            val acotadas = try {
                fuente.traer(pais, desde, hasta, traerCines) ?: error("No contesta.")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.w("PlayerStream", "ESTRENOS ${fuente.id}: ${e.javaClass.simpleName} ${e.message}")
                // Una fuente que falla no tira a las demás: queda anunciada.
                withContext(Dispatchers.Main) {
                    var estado: String? = e.message
                    // Messages of 140 characters or more are replaced by the generic "No
                    // contesta."
                    if (estado != null && estado.length >= 140) estado = null
                    Estrenos.dichas.put(fuente.id, estado ?: "No contesta.")
                }
                return@launch
            }
            Log.i("PlayerStream", "ESTRENOS ${fuente.id}: ${acotadas.size} en $pais del $desde al $hasta")
            Estrenos.juntar(acotadas)
            withContext(Dispatchers.Main) {
                Estrenos.dichas.put(
                    fuente.id,
                    when {
                        // estadoEstrenos matches this exact text to list sources that returned
                        // nothing.
                        acotadas.isEmpty() -> "Nada en estas fechas."
                        else -> acotadas.size.toString()
                    },
                )
                // Only sources that returned titles count as used; empty answers are only noted.
                if (acotadas.isNotEmpty()) Estrenos.usadas = Estrenos.usadas + fuente.id
            }
            Estrenos.completar()
        }
    }
}
