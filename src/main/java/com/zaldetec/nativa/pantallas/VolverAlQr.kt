/*
 * Calls Telegram.volverAlQr with no arguments and returns whatever it returns.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.telegram.Telegram

private suspend fun volverAlQr() = Telegram.volverAlQr()
