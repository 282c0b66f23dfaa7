package com.zaldetec.nativa.datos

// === Listas de seguimiento ===

        /** Pasa las listas puestas a `ListasSeg.alPoner` con la clave del servicio. */
        suspend fun alPonerListasSeguimiento(s: Seguimiento.Servicio, listas: List<ListasSeg.Lista>, puestas: ListasSeg.Puestas, ganar: Boolean) {
            // Only the service key s.k is passed on, not the whole service.
            ListasSeg.alPoner(s.k, listas, puestas, ganar)
        }
