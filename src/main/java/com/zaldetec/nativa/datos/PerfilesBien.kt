package com.zaldetec.nativa.datos

import com.zaldetec.nativa.datos.Pin

/** Comprueba si el PIN escrito es válido. */
suspend fun bien(escrito: String) = Pin.vale(escrito)
