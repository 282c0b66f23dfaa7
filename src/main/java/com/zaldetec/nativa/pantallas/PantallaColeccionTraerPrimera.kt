package com.zaldetec.nativa.pantallas

/** Trae obras de la colección con la cantidad por defecto. */
suspend fun pantallaColeccionTraerPrimera(estado: EstadoColeccion, clave: String) {
    // Passes no amount, leaving the count to pantallaColeccionTraer.
    pantallaColeccionTraer(estado, clave)
}
