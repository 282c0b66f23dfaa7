package com.zaldetec.nativa.addons

public suspend fun Enlaces.apuntarFalloCoroutine(
  servicio: String?,
  e: Enlace,
  pocos: Boolean,
  servidor: Boolean,
  pruebas: Boolean,
  telegram: Boolean,
  ex: Throwable,
  canc: Boolean,
  deRed: Boolean,
) {
  // When there is no service, the Debrid expiry check never runs and caducado stays false.
  val caducado: Boolean = servicio != null && Debrid.caducado(servicio, e)
  val marca: ReglasMalo.Marca =
      if (pocos) {
        // Links that serve no debrid error videos (Telegram, Local, the app's addons) skip
        // direccionFinal, so marcaPocosMb gets a null address.
        val direccion: String? = if (sinVideosDeError(e)) null else direccionFinal(e)
        ReglasMalo.marcaPocosMb(
            servidor,
            pruebas,
            servicio != null,
            caducado,
            direccion,
        )
      } else {
        ReglasMalo.marca(
            telegram,
            ex.message,
            canc,
            pruebas,
            servidor,
            deRed,
            servicio != null,
            caducado,
        )
      }
  // Le toqueteo el «ya lo probamos» (las entradas al vuelo.)...
  if (pocos && (marca == ReglasMalo.Marca.NADA || marca == ReglasMalo.Marca.DEBRID)) {
    // Only for too-few-MB failures marked NADA or DEBRID is the key removed from probadas.
    Enlaces.probadas.remove(e.clave)
  }
  apuntarSegun(e, marca, ex.message, servicio)
}
