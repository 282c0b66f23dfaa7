package com.zaldetec.nativa.catalogo

import okhttp3.Call

/** Al cancelarse la corrutina, corta también la llamada HTTP. */
internal class CancelarLlamada(private val llamada: Call) : (Throwable?) -> Unit {
    override fun invoke(causa: Throwable?) {
        // Cancels whatever the cause, so the HTTP call stops with the coroutine.
        llamada.cancel()
    }
}
