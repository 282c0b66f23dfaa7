package com.zaldetec.nativa.usenet

import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Una conexion NNTP con un servidor: saludo, login y ordenes. Cada orden se
 * manda y se espera su contestacion.
 */
class Conexion(val prov: Proveedor) {
    companion object {
        const val TIEMPO_MS = 20000   // espera maxima al conectar y al leer
        // bytes bajados entre todas las conexiones
        val bajado = AtomicLong()
    }
    private lateinit var s: Socket
    private lateinit var lec: Lector
    private lateinit var sal: OutputStream
    var usada = 0L

    private fun mandar(linea: String) {
        try {
            sal.write("$linea\r\n".toByteArray(Charsets.UTF_8))
            sal.flush()
        } catch (_: IOException) {
            throw ErrorUsenet("se ha cortado la conexi\u00f3n con el servidor")
        }
    }

    /** Lee la primera linea que contesta el servidor (codigo y texto). */
    private fun respuesta(): Pair<Int, String> {
        val linea = try { lec.linea() }
                    catch (_: IOException) { throw SinServidor("el servidor no contesta") }
        // A reply line starts with a three-digit code and a space, so drop(4) leaves only the
        // text.
        val codigo = linea.take(3).toIntOrNull() ?: throw ErrorUsenet("respuesta rara del servidor")
        return codigo to linea.drop(4)
    }

    /** Abre el socket, hace el saludo y, si hay cuenta, entra con ella. */
    fun abrir(): Conexion {
        val sock = Socket()
        try {
            sock.connect(InetSocketAddress(prov.servidor, prov.puerto), TIEMPO_MS)
            sock.tcpNoDelay = true
            sock.receiveBufferSize = 1 shl 20  // 1 MB de buffer
            s = if (prov.tls) {
                val fabrica = prov.fabricaTls ?: SSLSocketFactory.getDefault() as SSLSocketFactory
                (fabrica.createSocket(sock, prov.servidor, prov.puerto, true) as SSLSocket).also { ssl ->
                    // que el certificado sea para este servidor de verdad
                    val parametros = ssl.sslParameters
                    parametros.endpointIdentificationAlgorithm = "HTTPS"
                    ssl.sslParameters = parametros
                    ssl.startHandshake()
                }
            } else sock
            // The timeout is set on the final socket, so every read, TLS or plain, gives up after
            // 20 s. respuesta turns that into SinServidor.
            s.soTimeout = TIEMPO_MS
            lec = Lector(s.getInputStream())
            sal = s.getOutputStream()
        } catch (_: SSLHandshakeException) {
            runCatching { sock.close() }
            throw SinServidor("el certificado del servidor no es v\u00e1lido")
        } catch (_: IOException) {
            runCatching { sock.close() }
            throw SinServidor("no se puede conectar con ${prov.servidor}:${prov.puerto}")
        }

        try {
            val (saludo, _) = respuesta()
            if (saludo == 502) throw SinServidor("el servidor dice que hay demasiadas conexiones")
            // Either 200 or 201 lets the session go on.
            if (saludo != 200 && saludo != 201)
                throw SinServidor("el servidor no deja entrar ($saludo)")

            if (prov.usuario.isNotEmpty()) {
                var (codigo, _) = orden("AUTHINFO USER ${prov.usuario}")
                // A 381 means the server wants the password. A server that accepts on USER alone
                // leaves its code in place.
                if (codigo == 381) codigo = orden("AUTHINFO PASS ${prov.contrasena}").first
                if (codigo != 200 && codigo != 281) {
                    if (codigo == 502) throw SinServidor("el servidor dice que hay demasiadas conexiones o la cuenta no vale")
                    if (codigo == 481 || codigo == 482) throw SinServidor("usuario o contrase\u00f1a incorrectos")
                    throw SinServidor("no se puede entrar ($codigo)")
                }
            }
        } catch (e: Exception) {
            cerrar()
            throw e
        }
        return this
    }

    /** Manda una orden corta y lee su contestacion de una vez. */
    fun orden(linea: String): Pair<Int, String> { mandar(linea); return respuesta() }

    /** Bajar un articulo entero; devuelve lo decodificado o null si no esta. */
    fun body(msgid: String): Yenc.Articulo? {
        // The id is sent wrapped in angle brackets, so msgid must come without them.
        val (codigo, _) = orden("BODY <$msgid>")
        // 430 is an unknown message id and 423 an unknown article number; both count as not
        // present.
        if (codigo == 430 || codigo == 423) return null   // no esta
        if (codigo == 480) throw ErrorUsenet("el servidor pide usuario y contrase\u00f1a")
        if (codigo != 222) throw ErrorUsenet("el servidor no da el art\u00edculo ($codigo)")
        val cuerpo = try { lec.cuerpo() }
                     catch (_: IOException) { throw ErrorUsenet("el servidor no termina de dar el art\u00edculo") }
        // The raw body size is counted before decoding, so it counts even if decodification fails.
        bajado.addAndGet(cuerpo.second.toLong())
        return Yenc.descodificar(cuerpo.first, cuerpo.second)
    }

    fun cerrar() {
        // QUIT is best effort: its errors are ignored so the socket is always closed.
        try { sal.write("QUIT\r\n".toByteArray(Charsets.UTF_8)); sal.flush() }
        catch (_: Exception) {}
        try { s.close() } catch (_: Exception) {}
    }

    /**
     * Mira varios articulos de golpe (STAT = solo preguntar, nada de datos):
     * manda todas las ordenes de una y luego lee las contestaciones por orden,
     * asi el ida y vuelta se paga una vez para todo el lote.
     */
    fun statVarios(msgids: List<String>): List<Boolean> {
        try {
            val lote = msgids.joinToString("") { "STAT <$it>\r\n" }
            sal.write(lote.toByteArray(Charsets.UTF_8))
            sal.flush()
        } catch (_: IOException) {
            throw ErrorUsenet("se ha cortado la conexi\u00f3n con el servidor")
        }
        return msgids.map {
            // Replies come back in the order the commands were sent. Any code other than 223, 430
            // or 480 counts as not present. On a 480 the remaining replies stay unread, so the
            // caller gets back a connection that was marked as failed.
            when (respuesta().first) {
                223 -> true                 // esta
                430 -> false                // no esta
                480 -> throw ErrorUsenet("el servidor pide usuario y contrase\u00f1a")
                else -> false
            }
        }
    }
}
