package com.zaldetec.nativa.pantallas

private suspend fun envioDlnaNoVa(en: EnvioDlna.Envio, posMs: Long) {
                // Hands posMs to EnvioDlna.convertido unchanged.
                EnvioDlna.convertido(en, posMs)
            }
