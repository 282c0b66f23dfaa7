package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** Una cortadita de las sagas, todas a la vez; se respeta el orden de [trozo]. */
internal suspend fun sagaTrozo(trozo: List<Int>): List<JSONObject?> = coroutineScope { trozo.map { id -> async { sagaPartes(id) } }.awaitAll() }
