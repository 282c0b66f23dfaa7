package com.zaldetec.nativa.catalogo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import okhttp3.OkHttpClient

/** An HTTP server on 127.0.0.1 that answers each path with what the test puts in [rutas]. */
class ServidorLocal : AutoCloseable {
    /** Path (without query) → (status, body). */
    val rutas = Collections.synchronizedMap(HashMap<String, () -> Pair<Int, String>>())
    /** Every request received: "METHOD path?query", and the bodies of POSTs. */
    val pedidos: MutableList<String> = Collections.synchronizedList(ArrayList())
    val cuerpos: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val ruta = ex.requestURI.path
            pedidos += "${ex.requestMethod} $ruta" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            if (ex.requestMethod == "POST") cuerpos += ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (codigo, cuerpo) = rutas[ruta]?.invoke() ?: (404 to "{}")
            val bytes = cuerpo.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            if (codigo == 429) ex.responseHeaders.add("Retry-After", "0")
            ex.sendResponseHeaders(codigo, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    /** [cliente] with every request sent here instead (same path and query, plain HTTP). */
    fun desviar(cliente: OkHttpClient): OkHttpClient = cliente.newBuilder().addInterceptor { cadena ->
        val pedido = cadena.request()
        val aqui = pedido.url.newBuilder().scheme("http").host("127.0.0.1").port(http.address.port).build()
        cadena.proceed(pedido.newBuilder().url(aqui).build())
    }.build()

    fun de(ruta: String): List<String> = synchronized(pedidos) { pedidos.filter { it.substringAfter(' ').substringBefore('?') == ruta } }

    override fun close() = http.stop(0)
}
