package com.zaldetec.nativa.datos

/** Los guardados de esta cuenta, indexados por clave. */
        suspend fun guardadosPorClaveActual(): Map<String, Guardado> {
            // == los guardados de acá ==
            return Biblioteca.guardados.associateBy { it.clave }
        }
