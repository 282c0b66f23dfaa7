package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Addons

/** Consulta los addons; [classId] elige cuál de las dos consultas se hace. */
class PrincipalLambda(val addons: Addons, val classId: Int) : Function0<Any?> {
  override fun invoke(): Any? {
    // Any nonzero classId selects the second query; only 0 runs the first.
    if (classId != 0) {
      return com.zaldetec.nativa.pantallas.segundaCondicionDeAddons(addons)
    }
    return com.zaldetec.nativa.pantallas.primeraCondicionDeAddons(addons)
  }
}
