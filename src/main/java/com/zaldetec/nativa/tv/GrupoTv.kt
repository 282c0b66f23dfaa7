package com.zaldetec.nativa.tv

import androidx.compose.runtime.Immutable

/**
 * Un grupo del catálogo. [fuente]/[grupo] lo enlazan con su fuente y su nombre
 * de grupo; [especial] = no es un grupo del usuario según [Canales].
 */
@Immutable
class GrupoTv(
    val clave: String,
    val nombre: String,
    val fuente: String? = null,
    val grupo: String? = null,
    val cuantos: Int = 0,
) {
    /**
     * Computed on every read from clave, so it is not stored with the group.
     */
    val especial: Boolean get() = !Canales.delUsuario(clave)
}
