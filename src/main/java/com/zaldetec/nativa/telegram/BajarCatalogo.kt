/*
 * Hands the account, chat, last received message id and the zip's absolute path to
 * Grammers.bajarDe.
 */
package com.zaldetec.nativa.telegram

import com.zaldetec.motor.telegram.Grammers
import java.io.File

internal suspend fun bajarCatalogo(cuenta: String, chat: String, ultimo: Bots.Recibido, zip: File) =
    Grammers.bajarDe(cuenta, chat, ultimo.id.toInt(), zip.absolutePath)
