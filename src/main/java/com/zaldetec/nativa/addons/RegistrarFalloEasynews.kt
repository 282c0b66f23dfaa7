/*
 * Appends the pair of nombre and porque to v.fallos.
 */
package com.zaldetec.nativa.addons

fun avisarError(v: Enlaces.EnVivo, nombre: String, porque: String) =
    v.fallos.add(nombre to porque)
