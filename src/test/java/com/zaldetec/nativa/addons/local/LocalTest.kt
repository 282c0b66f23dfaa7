package com.zaldetec.nativa.addons.local

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.catalogo.ServidorLocal
import com.zaldetec.nativa.catalogo.hastaQue
import com.zaldetec.nativa.catalogo.prepararPerfil
import com.zaldetec.nativa.catalogo.tmdbEn
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalTest {
    /** "Save to Local" of a debrid link: downloaded into an encrypted file, listed as a Local link that reads back the
     *  original bytes, with the title's record kept for offline use. */
    @Test
    fun guardarParaVerSinRed() {
        val ctx = prepararPerfil("local", "clave1")
        Local.iniciar(ctx)
        val video = (0 until 300_000).map { 'a' + it % 26 }.joinToString("")
        ServidorLocal().use { s ->
            s.rutas["/v/peli.mkv"] = { 200 to video }
            s.rutas["/3/movie/603"] = { 200 to """{"id":603,"title":"The Matrix","overview":"Neo.","release_date":"1999-03-30"}""" }
            val enlace = Enlace("debrid", "Debrid", "${s.url}/v/peli.mkv", null, false, null, emptyMap(), listOf("es"), "1080p",
                "", "peli.mkv", false, "", "", true, true, "debrid|1", 0L)
            tmdbEn(s) {
                val alta = CoroutineScope(Dispatchers.IO).async { Local.anadir("pelicula", "603", null, null, "The Matrix", enlace) }
                assertTrue(hastaQue { alta.isCompleted })
                assertEquals(Local.GUARDANDO, alta.getCompleted())
                assertTrue(hastaQue { Local.lista.single().estado == "listo" && LocalFichas.ficha("movie/603") != null })
            }
            val g = Local.lista.single()
            assertEquals(video.length.toLong(), g.tamano)
            assertEquals("The Matrix", LocalFichas.ficha("movie/603")!!.optString("title"))
            val propio = Local.enlaces("pelicula", "603", null, null).single()
            val (lector, nombre) = Local.abrir(propio.url!!)
            try {
                assertEquals("peli.mkv", nombre)
                val dst = ByteBuffer.allocate(1000)
                assertEquals(1000, lector.leer(150_000, 1000, dst, 0))
                assertArrayEquals(video.toByteArray().copyOfRange(150_000, 151_000), dst.array())
            } finally { lector.cerrar() }
            assertFalse(String(java.io.File(ctx.filesDir, "local/${g.id}.psl").readBytes()).contains(video.substring(0, 100)))
        }
    }

    /** Adds the film's file [n] from [s] to Local's queue. */
    private fun guardar(s: ServidorLocal, n: Char) {
        val enlace = Enlace("debrid", "Debrid", "${s.url}/v/$n.mkv", null, false, null, emptyMap(), listOf("es"), "1080p",
            "", "$n.mkv", false, "", "", true, true, "debrid|$n", 0L)
        val alta = CoroutineScope(Dispatchers.IO).async { Local.anadir("pelicula", "603", null, null, "The Matrix", enlace) }
        assertTrue(hastaQue { alta.isCompleted })
    }

    private fun guardado(n: Char) = Local.lista.firstOrNull { it.clave.contains("|$n.mkv|") }

    /** Queues the saves [nombres] from one server, the first held until [cuerpo] lets its latch go, and runs [cuerpo]
     *  once that first one is downloading. */
    private fun conCola(nombres: String, cuerpo: (suelta: CountDownLatch) -> Unit) {
        Local.iniciar(prepararPerfil("local", "clave1"))
        val suelta = CountDownLatch(1)
        ServidorLocal().use { s ->
            for (n in nombres) s.rutas["/v/$n.mkv"] = {
                if (n == nombres[0]) suelta.await(30, TimeUnit.SECONDS)
                200 to n.toString().repeat(1000)
            }
            tmdbEn(s) {
                for (n in nombres) guardar(s, n)
                assertTrue(hastaQue { guardado(nombres[0])?.estado == "bajando" })
                cuerpo(suelta)
            }
        }
    }

    /** Pausing a save that waits in the queue leaves the one downloading going, and the queue goes on after it. */
    @Test
    fun pausarUnoEnColaNoParaLaBajada() = conCola("abc") { suelta ->
        Local.pausar(guardado('c')!!.id)
        assertTrue(hastaQue { guardado('c')?.estado == "pausado" })
        suelta.countDown()
        assertTrue(hastaQue { guardado('a')?.estado == "listo" && guardado('b')?.estado == "listo" })
        assertEquals("pausado", guardado('c')?.estado)
    }

    /** Removing the save that is downloading lets the next one in the queue start. */
    @Test
    fun quitarLaQueBajaSigueConLaCola() = conCola("de") { suelta ->
        Local.quitar(guardado('d')!!.id)
        suelta.countDown()
        assertTrue(hastaQue { guardado('e')?.estado == "listo" })
        assertNull(guardado('d'))
    }
}
