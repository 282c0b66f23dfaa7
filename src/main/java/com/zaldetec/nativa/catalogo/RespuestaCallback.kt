/*
 * Adapts an OkHttp callback to a suspended coroutine, resuming it with a status code and body text
 * pair, or with the call's failure.
 */
package com.zaldetec.nativa.catalogo

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Reanuda la continuación con (código, cuerpo) o con el error de la llamada. */
class RespuestaCallback(private val c: CancellableContinuation<Any?>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check skips resuming a continuation that is already cancelled or finished.
        if (c.isActive) c.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val resultado = try {
            // use closes the response, and a missing body becomes an empty string.
            Result.success(response.use { it.code to (it.body?.string() ?: "") })
        } catch (e: Exception) {
            Result.failure(e)
        }
        if (c.isActive) c.resumeWith(resultado)
    }
}
