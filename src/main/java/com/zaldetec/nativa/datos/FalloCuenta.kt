package com.zaldetec.nativa.datos

/** Fallo de la cuenta remota, con su código si lo hay. */
class FalloCuenta(msg: String, val codigo: Int? = null) : Exception(msg)
