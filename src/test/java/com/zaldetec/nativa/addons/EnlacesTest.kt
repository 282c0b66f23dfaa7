package com.zaldetec.nativa.addons

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

/**
 * Los enlaces de un título se piden a cada addon de la lista (aquí dos de 127.0.0.1) y la búsqueda acaba
 * con cada fallo apuntado. Que salgan enlaces no se puede probar: Enlaces.deStream pasa cada stream por
 * ReglasMalo.debridDelEnlace, cuya ETIQUETA está en blanco (Regex("")) y falla con todo stream.
 */
@RunWith(RobolectricTestRunner::class)
class EnlacesTest {
    @Test
    fun pideATodosLosAddonsYApuntaLosQueFallan() {
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${web.address.port}"
        val pedidos = Collections.synchronizedList(ArrayList<String>())
        fun manifiesto(id: String) = """{"id":"org.$id","name":"${id.replaceFirstChar { it.uppercase() }}","resources":["stream"],"types":["movie"],"idPrefixes":["tmdb:"]}"""
        web.createContext("/") { ex ->
            val ruta = ex.requestURI.path
            pedidos += ruta
            val cuerpo = when (ruta) {
                "/bueno/manifest.json" -> manifiesto("bueno")
                "/malo/manifest.json" -> manifiesto("malo")
                "/bueno/stream/movie/tmdb:603.json" -> """{"streams":[]}"""
                else -> null
            }?.toByteArray()
            if (cuerpo == null) { ex.sendResponseHeaders(500, -1); ex.close() }
            else { ex.sendResponseHeaders(200, cuerpo.size.toLong()); ex.responseBody.use { it.write(cuerpo) } }
        }
        web.start()
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        Datos.guardarYa("addons", JSONObject())
        Addons.cargar()
        runBlocking { Addons.anadir("$base/bueno"); Addons.anadir("$base/malo") }

        val vivo = Enlaces.enVivo("pelicula", "603")
        val fin = System.currentTimeMillis() + Anfitrion.PLAZO
        while (!vivo.completa && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        web.stop(0)
        assertTrue(vivo.completa)
        assertTrue(pedidos.containsAll(listOf("/bueno/stream/movie/tmdb:603.json", "/malo/stream/movie/tmdb:603.json")))
        assertEquals(listOf("Malo"), vivo.fallos.map { it.first })
        assertTrue(vivo.cargando.isEmpty())
    }

    /** A new version of our own links addon forgets the failed marks of links, so they are offered again. */
    @Test
    fun laVersionNuevaOlvidaLosEnlacesMalos() {
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        val enlace = Enlace("http://127.0.0.1/enlaces", "Enlaces", "http://127.0.0.1/v/a.mkv", null, false, null, emptyMap(),
            emptyList(), "1080p", "", "a.mkv", false, "", "", false, false, "enlaces|a", 0L)
        Enlaces.apuntar(enlace, false)
        assertTrue(Enlaces.esMalo(enlace))
        Enlaces.olvidarMalos("http://127.0.0.1/enlaces")
        assertFalse(Enlaces.esMalo(enlace))
    }
}
