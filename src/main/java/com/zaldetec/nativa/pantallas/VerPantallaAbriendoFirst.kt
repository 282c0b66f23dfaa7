package com.zaldetec.nativa.pantallas

// Condición de paso: devuelve su booleano sin añadir nada.
internal suspend fun verPantallaAbriendoFirst(p1: Boolean): Boolean = p1
