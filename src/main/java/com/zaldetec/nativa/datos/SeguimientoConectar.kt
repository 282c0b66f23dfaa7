package com.zaldetec.nativa.datos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

        // === Conectar ===

        /** Le entrega [c] a [alCodigo] en el hilo principal. */
        internal suspend fun avisarCodigo(alCodigo: (JSONObject) -> Unit, c: JSONObject) {
            // The caller suspends until the callback has run on the main thread.
            withContext(Dispatchers.Main) { alCodigo(c) }
        }
