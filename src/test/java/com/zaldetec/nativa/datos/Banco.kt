package com.zaldetec.nativa.datos

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lo que comparten las pruebas de datos: un almacén limpio, un servidor de cuentas en 127.0.0.1 y esperar. */
object Banco {
    /** Datos en la carpeta de esta prueba, sin lo que otra prueba dejó en la memoria de los objetos. */
    fun almacenLimpio() {
        runBlocking { Sincro.sinVuelta {} }  // que acabe la pasada de otra prueba
        Anfitrion.instalarAlmacen()
        for (campo in listOf("enMemoria", "enEspera"))
            (Datos::class.java.getDeclaredField(campo).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        (Datos::class.java.getDeclaredField("deLaCopia").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        Sincro.parar(); Sincro.estado = ""
        Planes.olvidar()
        Aparato.cargar(); Comunes.cargar()
    }

    /** Guarda la cuenta de [usuario] en el servidor [url], como la deja el inicio de sesión. */
    fun cuenta(url: String, usuario: String = "ana", llave: String? = null): JSONObject =
        JSONObject().put("servidor", url).put("usuario", usuario).put("token", "tk-$usuario").put("llave", llave)
            .also { Datos.guardarYa("cuenta", it, true) }

    /** Corre [bloque] fuera del hilo principal mientras este atiende su cola (withContext(Main)). */
    @OptIn(DelicateCoroutinesApi::class)
    fun <T> correr(bloque: suspend () -> T): T {
        val d = GlobalScope.async(Dispatchers.IO) { bloque() }
        esperar { d.isCompleted }
        return runBlocking { d.await() }
    }

    /** Atiende el hilo principal hasta que se cumpla [hecho] (20 s como mucho). */
    fun esperar(hecho: () -> Boolean) {
        val fin = System.currentTimeMillis() + Anfitrion.PLAZO
        while (!hecho()) {
            check(System.currentTimeMillis() < fin) { "no acaba" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    /** Un pedido al servidor de prueba. */
    class Pedido(val metodo: String, val ruta: String, val token: String?, val cuerpo: JSONObject?)

    /** Servidor de cuentas en 127.0.0.1: contesta con [responder] (código y JSON) y apunta los pedidos. */
    class Servidor(val responder: (Pedido) -> Pair<Int, JSONObject>) : AutoCloseable {
        val pedidos = CopyOnWriteArrayList<Pedido>()
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { t ->
                val texto = t.requestBody.readBytes().toString(Charsets.UTF_8)
                val p = Pedido(t.requestMethod, t.requestURI.toString(),
                    t.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                    texto.takeIf { it.isNotEmpty() }?.let(::JSONObject))
                pedidos += p
                val (codigo, json) = responder(p)
                val bytes = json.toString().toByteArray()
                t.sendResponseHeaders(codigo, bytes.size.toLong())
                t.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}"
        override fun close() = http.stop(0)
    }
}
