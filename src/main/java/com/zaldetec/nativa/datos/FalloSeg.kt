package com.zaldetec.nativa.datos

/** Fallo al hablar con un servicio de seguimiento; el mensaje se enseña tal cual. */
class FalloSeg(msg: String) : Exception(msg)

/** La conexión con el servicio de seguimiento ya no vale (no se ha podido renovar). */
class Caducado : Exception("La conexión ha caducado")
