/*
 * Adds nombre to v.cargando and returns whatever that add call returns.
 */
package com.zaldetec.nativa.addons

fun cargarPrevio(v: Enlaces.EnVivo, nombre: String) = v.cargando.add(nombre)
