package com.zaldetec.nativa.ui

import android.app.ActivityManager
import android.content.Context

import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.ReglaLigero
import com.zaldetec.nativa.datos.Seguro

/**
 * Decide si este aparato necesita el modo ligero. Manda el ajuste `rendimiento` de [Aparato]
 * (`ligero` | `completo`); con cualquier otro valor lo deciden la RAM y los núcleos ([ReglaLigero]).
 * Con [Seguro] activo siempre es ligero.
 */
object Rendimiento {
    /** true = modo ligero. */
    var ligero: Boolean = false
        private set

    fun actualizar(context: Context) {
        val mem = ActivityManager.MemoryInfo()
        // If the service is missing, mem keeps totalMem 0, so ramTot is 0.
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(mem)
        // Decimal gigabytes: 4,000,000,000 bytes gives 4.0.
        val ramTot = mem.totalMem / 1e9
        val cpu = Runtime.getRuntime().availableProcessors()
        // Seguro.activo short-circuits everything; dePrueba, when set, replaces the stored
        // setting.
        val forzado = Seguro.activo || when (dePrueba ?: Aparato.texto("rendimiento", "auto")) {
            "ligero" -> true
            "completo" -> false
            else -> ReglaLigero.ligero(ramTot, cpu, ReglaLigero.partesDeAqui())
        }
        ligero = forzado
    }

    /** Si no es null, se usa en vez del ajuste `rendimiento` de [Aparato]. */
    var dePrueba: String? = null

    var sinSombrasDePrueba: Boolean = false
}
