/*
 * Turns a list of titles into Lista results through BuscarListas, using a caller-supplied search
 * function.
 */
package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.VideoDeTelegram
import kotlinx.coroutines.coroutineScope

/**
 * coroutineScope returns only after every coroutine started inside it completes.
 */
internal suspend fun delBuscadorListas(
    titulos: List<String>,
    buscar: suspend (String) -> Map<String, MutableList<VideoDeTelegram>>,
): List<Lista> = coroutineScope { BuscarListas(titulos, buscar).listas() }
