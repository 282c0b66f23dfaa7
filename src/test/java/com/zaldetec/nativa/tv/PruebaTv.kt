package com.zaldetec.nativa.tv

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Planes
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the TV tests share: Tv started on this test's Application with the given sources, its base, and a local HTTP server. */
internal object PruebaTv {
    fun iniciar(vararg fuentes: FuenteTv): Context {
        Anfitrion.instalarAlmacen()
        val ctx = RuntimeEnvironment.getApplication()
        Datos.iniciar(ctx)
        Ajustes.valores.clear(); Comunes.valores.clear(); Planes.deUnaPrueba = null
        olvidarTv()
        Tv.iniciar(ctx)
        Ajustes.poner("tv_fuentes", fuentes.map { it.mapa() })
        Canales.olvidar()
        return ctx
    }

    /** Tv is an object that outlives the test: this has it start again on this test's files (the app's start calls Tv.iniciar). */
    fun olvidarTv() {
        @Suppress("UNCHECKED_CAST")
        (Tv::class.java.getDeclaredField("iniciada\$delegate").apply { isAccessible = true }.get(null) as MutableState<Boolean>).value = false
        Directo.cerrar(); Canales.olvidar()
    }

    val base: BaseTv get() = Tv::class.java.getDeclaredField("base").apply { isAccessible = true }.get(null) as BaseTv

    /** Runs [bloque] off the main thread while the main looper keeps running (Tv hands its end to Dispatchers.Main). */
    fun <T> esperar(bloque: suspend () -> T): T {
        val tarea = CoroutineScope(Dispatchers.IO).async { bloque() }
        val hasta = System.currentTimeMillis() + Anfitrion.PLAZO
        while (!tarea.isCompleted && System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        check(tarea.isCompleted) { "no acaba" }
        return runBlocking { tarea.await() }
    }

    /** The channels of the source by name, through the same query the TV screen uses. */
    fun nombres(fuente: String): List<String> =
        base.idsDeFuentes(listOf(fuente)).let { ids -> base.canales(ids).let { m -> ids.map { m.getValue(it).nombre } } }

    /** An HTTP server on 127.0.0.1: [responder] gets the request and gives the body, text or bytes (null: 404). */
    fun servir(responder: (HttpExchange) -> Any?): Pair<HttpServer, String> {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val cuerpo = try { responder(ex) } catch (e: Throwable) { null }.let { it as? ByteArray ?: it?.toString()?.toByteArray() }
            ex.sendResponseHeaders(if (cuerpo == null) 404 else 200, cuerpo?.size?.toLong() ?: -1)
            ex.responseBody.use { s -> cuerpo?.let { s.write(it) } }
        }
        http.start()
        return http to "http://127.0.0.1:${http.address.port}"
    }

    fun consulta(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
}
