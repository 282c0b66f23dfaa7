/*
 * Removes nombre from v.cargando and returns the result of that remove call.
 */
package com.zaldetec.nativa.addons

fun terminar(v: Enlaces.EnVivo, nombre: String) = v.cargando.remove(nombre)
