package com.zaldetec.nativa.addons

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withPermit

// Lee los datos del archivo del enlace. null si no se pudo leer.
suspend fun descargaDeArchivo(enlace: Enlace): DatosArchivo.Datos? {
    return try {
        // Reads wait for a permit from Enlaces.leyendo, which bounds how many run at once.
        Enlaces.leyendo.withPermit {
            DatosArchivo.de(
                enlace.url,
                enlace.cabeceras,
                enlace.claveArchivo,
                Enlaces.compartible(enlace.addon)
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure, including while waiting for the permit, becomes null.
        null
    }
}
