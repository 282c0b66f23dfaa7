package com.zaldetec.nativa.pantallas

/** Entrega el código a la sesión y devuelve lo que esta responde. */
internal suspend fun ponerCodigoSesion(s: AirPlay.Sesion, codigo: String) =
    s.ponerCodigo(codigo)
