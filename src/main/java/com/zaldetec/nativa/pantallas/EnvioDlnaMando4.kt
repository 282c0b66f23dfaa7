package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaMando4(en: EnvioDlna.Envio, l: Long) {
                // Si ya no es el envío en curso, no hagas nada.
                if (EnvioDlna.ahora != en) return
                // A false result from mandarContinuo only shows a notice. Nothing is retried.
                if (!EnvioDlna.mandarContinuo(en, l, false))
                    en.app.avisar("No se ha podido cambiar en la tele.", true)
            }
