package com.zaldetec.addon.tutelegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.ui.Piel
import kotlinx.coroutines.delay

/**
 * Tras una breve espera, guarda las claves si cambiaron: las pone en juego
 * y, si están bien, conecta Telegram.
 */
internal suspend fun AddonTuTelegram.ajustesGuardarLlave(
    tg: TelegramDeAddon,
    apiId: MutableState<String>,
    apiHash: MutableState<String>,
    puesta: MutableState<Pair<String, String>?>,
    dice: MutableState<Pair<String, Color>?>,
) {
    // Waits 800 ms before reading the fields, so the values saved are the latest ones typed.
    delay(800L)

    val id = apiId.value.trim()
    val hash = apiHash.value.trim()
    val nueva = id to hash

    // Si no ha cambiado nada, no hay nada que hacer.
    if (nueva == puesta.value) return
    // Recorded before validation, so an invalid key also counts as applied and is not retried
    // until it changes.
    puesta.value = nueva
    ponerLlave(id, hash)

    // Las dos en blanco significa "quitar la llave": también se aplica.
    if (id.isEmpty() && hash.isEmpty()) {
        dice.value = "Quitada." to Piel.TENUE
        return
    }

    val mal = problemaDeLlave(id, hash)
    if (mal != null) {
        dice.value = mal to Piel.ROJO
        return
    }
    dice.value = "Guardada. Conectando…" to Piel.TENUE
    // Suspends until connecting ends; the message is cleared only afterwards.
    tg.conectar()
    // Al acabar de conectar, se borra el aviso.
    dice.value = "" to Piel.TENUE
}
