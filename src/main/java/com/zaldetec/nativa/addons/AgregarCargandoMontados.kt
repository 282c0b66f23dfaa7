/*
 * Adds nombre to v.cargando, returning the result of that add call.
 */
package com.zaldetec.nativa.addons

fun empezar(v: Enlaces.EnVivo, nombre: String) = v.cargando.add(nombre)
