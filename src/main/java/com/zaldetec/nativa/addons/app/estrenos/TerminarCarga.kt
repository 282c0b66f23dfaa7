/*
 * Clears the loading flag that reiniciarCarga sets and leaves all loaded data untouched.
 */
package com.zaldetec.nativa.addons.app.estrenos

fun terminarCarga() { Estrenos.cargando = false }
