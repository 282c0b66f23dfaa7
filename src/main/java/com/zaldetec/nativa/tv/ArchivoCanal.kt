package com.zaldetec.nativa.tv

/**
 * dias is multiplied as Long in direccion. With zero, only the last minute passes.
 */
data class ArchivoCanal(
    val tipo: String,   // flussonic | append | default | xc | "" = elegir solo
    val dias: Int,      // tope del proveedor
    val plantilla: String = "",
)
