package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Proveedores

// Sube (classId 0) o baja la fuente un puesto en el orden de búsqueda.
class AjustesMetadatosLambda2(
    val fuente: Proveedores.Fuente,
    val classId: Int,
) : () -> Unit {
    /**
     * A step of -1 moves the source toward the front; cambiado is set only when mover reports that
     * the source moved.
     */
    override fun invoke() {
        when (classId) {
            0 -> { if (Proveedores.mover(fuente.clave, -1)) cambiado = true }
            else -> { if (Proveedores.mover(fuente.clave, 1)) cambiado = true }
        }
    }
}
