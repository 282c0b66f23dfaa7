package com.zaldetec.nativa.datos

/** Decide qué aviso dar al salir y en qué orden van los pasos de la salida. */
object AlSalir {

  const val ESPERA = 10_000L

  enum class Aviso { NINGUNO, SIN_RED, CADUCADA }

  fun aviso(enRed: Boolean, conocido: Boolean, caducada: Boolean): Aviso = when {
    // Being online, or no known need to warn, always means no warning, even if caducada.
    enRed || !conocido -> Aviso.NINGUNO
    caducada -> Aviso.CADUCADA
    else -> Aviso.SIN_RED
  }

  /** Prueba `primera`; si no sale, `segunda` dice si hay que avisar (un fallo cuenta como sí).
   *  Con aviso, `accion` decide si se sigue; si se sigue, se llama a `alFinal` y da true. */
  suspend fun pulsar(
    primera: suspend () -> Boolean,
    segunda: suspend () -> Boolean,
    caducada: () -> Boolean,
    accion: suspend (Aviso) -> Boolean,
    alFinal: suspend () -> Unit,
  ): Boolean {
    val grabado = try { primera() } catch (_: Exception) { false }
    // segunda runs only when primera fails or throws.
    val conocido = !grabado && try { segunda() } catch (_: Exception) { true }
    val aviso = aviso(grabado, conocido, caducada())
    if (aviso == Aviso.NINGUNO) { alFinal(); return true }
    // When the warning is declined, alFinal is skipped.
    if (!accion(aviso)) return false
    alFinal()
    return true
  }
}
