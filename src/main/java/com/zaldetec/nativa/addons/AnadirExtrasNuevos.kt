package com.zaldetec.nativa.addons

/**
 * Recorre los extras nuevos y, para cada uno, comprueba contra los ya
 * presentes en el [vivo] si alguno tenía su misma clave; si no lo
 * había, lo añade al final.
 */
class AnadirExtrasNuevos(
    private val addons: List<ExtraDeAddon>,
    private val vivo: Enlaces.EnVivo,
) {
    suspend operator fun invoke() {
        for (extra in addons) {
            // The first extra with a given key wins; later ones with that key are skipped,
            // including repeats inside addons.
            val yaEsta = vivo.extras.any { it.clave == extra.clave }
            if (!yaEsta) vivo.extras.add(extra)
        }
    }
}
