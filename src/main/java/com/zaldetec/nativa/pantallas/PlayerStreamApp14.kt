package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Planes

/**
 * Guarda el reloj de los planes con los valores por defecto.
 */
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun playerStreamApp14(planes: Planes) =
        planes.guardarReloj()
