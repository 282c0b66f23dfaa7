/*
 * Waits for file data that arrives late, fills the link with it through Enlaces.conDatos, logs the
 * filled link's languages and hands it to the tarde callback.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log

import kotlinx.coroutines.Deferred

public suspend fun Deferred<DatosArchivo.Datos?>.conDatosDelArchivoTarde(
  e: Enlace,
  tarde: suspend (Enlace) -> Unit,
) {
  // If the Deferred failed, await rethrows here, so nothing is logged and tarde is not called.
  val datos: DatosArchivo.Datos? = await()
  // A null result ends quietly without calling tarde.
  if (datos == null) return
  val rellenado: Enlace = Enlaces.conDatos(e, datos)
  val idiomas: String = rellenado.idiomas.joinToString(",")
  val nombre: String = e.nombreAddon
  // Languages ["es", "en"] are logged as "es,en"; an empty list is logged as "sin idioma".
  Log.i("PlayerStream", "Datos del archivo de un enlace de $nombre, tarde: ".plus(if (idiomas.length == 0) "sin idioma" else idiomas))
  // Los fallos de quien recibe el enlace rellenado se ignoran.
  try {
    tarde(rellenado)
  } catch (ex: Exception) {
  }
}
