package com.zaldetec.addon.tutelegram

import org.json.JSONObject

// No hace nada con los nodos recibidos.
internal suspend fun enlacesSinAccion(@Suppress("UNUSED_PARAMETER") nodos: List<JSONObject>) = Unit
