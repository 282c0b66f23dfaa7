package com.zaldetec.addon.tutelegram

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.ui.App

/**
 * Prueba la contraseña contra Telegram, la borra del campo y avisa del resultado.
 */
internal suspend fun AddonTuTelegram.ajustesProbarClave(
    tg: TelegramDeAddon,
    app: App,
    clave: MutableState<String>,
    probando: MutableState<Boolean>,
) {
    val vale = tg.contrasena(clave.value)
    // The field is cleared and probando reset whatever the result, so a wrong password has to be
    // typed again.
    clave.value = ""
    probando.value = false
    // The second argument is true only on failure.
    app.avisar(
        if (vale) "My Telegram: conectado." else "Esa contraseña no vale.",
        !vale,
    )
}
