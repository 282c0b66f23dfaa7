package com.zaldetec.nativa.addons

/** Petición condicional con el etag local: un 304 devuelve null y el etag,
 *  sin cuerpo; si no, el JSON de la respuesta y su etag. */
suspend fun pedirSiCambia(a: String, ruta: String, segundos: Long, etag: String?): Pair<Any?, String?> {
    val r = Servidor.llamar(a, "GET", ruta, null, segundos, true, etag)
    // A 304 counts only when an etag was sent. The old etag is kept if the reply carries none.
    return if (r.codigo == 304 && etag != null) null to (r.etag ?: etag)
    else Servidor.deJson(r.codigo, r.bytes) to r.etag
}
