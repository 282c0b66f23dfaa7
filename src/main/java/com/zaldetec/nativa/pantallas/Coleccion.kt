/*
 * Immutable descriptor keyed by clave; desde and hasta default to null and b to zero.
 */
package com.zaldetec.nativa.pantallas

class Coleccion(
    val clave: String,
    val nombre: String,
    val desde: Int? = null,
    val hasta: Int? = null,
    val a: Long = 0xFF3B0764,
    val b: Long = 0,
)
