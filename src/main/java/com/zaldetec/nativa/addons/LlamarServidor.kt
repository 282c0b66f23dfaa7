package com.zaldetec.nativa.addons

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Una llamada firmada al servidor del acceso `a`: se firman método, ruta, hora, nonce y
 *  resumen del cuerpo con la clave privada del acceso. Si no se llega y `buscar` lo
 *  permite, se vuelve a buscar el servidor y se repite una vez. Devuelve el código, el
 *  cuerpo y el ETag de la respuesta. */
suspend fun llamarServidor(
    a: String, datos: JSONObject?,
    metodo: String, ruta: String,
    siNo: String?, segundos: Long, buscar: Boolean,
): Servidor.Crudo {
    // The access data and the base address are read once per call, before any attempt.
    val st = Servidor.acceso(a); val base = Servidor.servidorDe(a)
    suspend fun ida(torre: String): Servidor.Crudo {
        val cuerpo = datos?.toString()?.toByteArray() ?: ByteArray(0)
        val hora = System.currentTimeMillis()
        // Each attempt signs its own current time and a fresh 12-byte nonce (24 hex characters).
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // Without datos, this is the SHA-256 of zero bytes.
        val resumen = MessageDigest.getInstance("SHA-256").digest(cuerpo).joinToString("") { "%02x".format(it) }
        // Método y ruta van en el mensaje firmado.
        val mensaje = listOf(metodo.uppercase(), ruta, hora.toString(), nonce, resumen)
            .joinToString("\n").toByteArray()
        val req = Request.Builder().url(torre.trimEnd('/') + ruta)
            .header("X-PSS-Acceso", a)
            .header("X-PSS-Hora", hora.toString())
            .header("X-PSS-Nonce", nonce)
            .header("X-PSS-Firma", Servidor.b64(Servidor.firmar(st.getValue("privada") as String, mensaje)))
        siNo?.let { req.header("If-None-Match", it) }
        // A body is sent only when datos is given; otherwise the method is set with a null body.
        if (datos != null) req.method(
            metodo.uppercase(), cuerpo.toRequestBody(Servidor.JSON_TIPO),
        ) else req.method(metodo.uppercase(), null)
        val r = try {
            Servidor.cliente(a, torre, segundos).newCall(req.build()).execute()
        } catch (e: ConnectException) {
            // Si el servidor se ha movido, se busca otra vez y se repite sin volver a buscar.
            if (buscar && Servidor.reencontrar(a)) return Servidor.llamar(a, metodo, ruta, datos, segundos, false, siNo)
            throw FalloAddon("El servidor no contesta (${e::class.java.simpleName}).")
        } catch (e: SocketTimeoutException) {
            if (buscar && Servidor.reencontrar(a)) return Servidor.llamar(a, metodo, ruta, datos, segundos, false, siNo)
            throw FalloAddon("El servidor no contesta (${e::class.java.simpleName}).")
        } catch (e: IOException) {
            throw FalloAddon("El servidor no contesta (${e::class.java.simpleName}).")
        }
        r.use {
            // X-PSS-Fuera is passed on for every response, whatever its status code.
            Servidor.apuntarFuera(a, it.header("X-PSS-Fuera"))
            // El cuerpo se lee con un tope de 16 MiB.
            return Servidor.Crudo(it.code, try {
                // The cap 16 shl 20 equals 16,777,216 bytes.
                it.body?.byteStream()?.use { vivo -> Servidor.conTope(vivo, 16 shl 20) } ?: ByteArray(0)
            } catch (e: IOException) {
                throw FalloAddon("El servidor no contesta (${e::class.java.simpleName}).")
            }, it.header("ETag"))
        }
    }
    return ida(base)
}
