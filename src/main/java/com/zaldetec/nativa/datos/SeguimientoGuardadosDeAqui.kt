package com.zaldetec.nativa.datos

// === Guardados de la cuenta ===

/** Claves de lo que está guardado ahora. */
internal suspend fun clavesGuardadas(): List<String> {
            // == los guardados de acá ==
            return Biblioteca.guardados.map { it.clave }
        }
