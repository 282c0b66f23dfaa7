/*
 * Removes nombre from v.cargando, returning the result of that remove call.
 */
package com.zaldetec.nativa.addons

fun contar(v: Enlaces.EnVivo, nombre: String) = v.cargando.remove(nombre)
