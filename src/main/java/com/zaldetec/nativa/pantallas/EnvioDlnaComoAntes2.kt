package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaComoAntes2(en: EnvioDlna.Envio, posMs: Long, url: String, directoElegido: Boolean) {
            val siguio = EnvioDlna.mandarContinuo(en, posMs, true)
            // The fallback runs only if mandarContinuo declined, Retransmisor is active, and it is
            // not already continuous.
            if (!siguio && Retransmisor.activo && !Retransmisor.enContinuo) {
                // Sin envío continuo se reenvía como siempre, salvo con el mando de la tele abierto.
                if (MandoTele.abierto != null) return
                EnvioDlna.enviarDeSiempre(en, url, posMs, directoElegido)
            }
}
