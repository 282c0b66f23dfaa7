/*
 * Records nombre in v.fallos with e's message, or e's simple class name when the message is null.
 */
package com.zaldetec.nativa.addons

fun fallo(v: Enlaces.EnVivo, nombre: String, e: Exception) =
    v.fallos.add(nombre to (e.message ?: e.javaClass.simpleName))
