package com.zaldetec.nativa.telegram

import com.zaldetec.motor.telegram.Grammers

/** Resuelve el chat de `usuario` desde la cuenta `cuenta`. */
fun conectarChat(cuenta: String, usuario: String) =
    Grammers.resolverDe(cuenta, usuario)
