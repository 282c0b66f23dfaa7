/*
 * Passes the ids to Grammers.borrarDe as JSON built by Bots.idsJson.
 */
package com.zaldetec.nativa.telegram

import com.zaldetec.motor.telegram.Grammers

internal suspend fun borrarRemoto(cuenta: String, chat: String, ids: List<Long>) =
    Grammers.borrarDe(cuenta, chat, Bots.idsJson(ids))
