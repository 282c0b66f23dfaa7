package com.zaldetec.nativa.reproductor

/** Invoca el setter con el valor e ignora cualquier error que lance. */
internal fun invocarIgnorandoErrores(setter: (Double) -> Any?, valor: Double) {
    // Any Throwable, Errors included, is swallowed and the setter's result is dropped.
    try { setter(valor) } catch (_: Throwable) {}
}
