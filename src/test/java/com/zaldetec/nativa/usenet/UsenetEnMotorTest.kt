package com.zaldetec.nativa.usenet

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * Ver un NZB con el cliente propio: un servidor NNTP en 127.0.0.1 da los artículos en yEnc, y
 * UsenetEnMotor.abrir los sirve como fuente propia del motor.
 */
class UsenetEnMotorTest {
    private val parte = 100_000
    private val video = ByteArray(3 * parte) { if (it < 4) ServidorNntp.MKV[it] else (it * 31 % 256).toByte() }
    private val nntp = ServidorNntp()

    @After
    fun cerrar() = nntp.cerrar()

    /** Publica [datos] como [nombre] en artículos de [parte] bytes; da el <file> del NZB. */
    private fun publicar(id: String, nombre: String, datos: ByteArray, faltan: Set<Int> = emptySet(), danados: Set<Int> = emptySet()): String {
        val segmentos = (0 until datos.size step parte).mapIndexed { k, desde ->
            val trozo = datos.copyOfRange(desde, minOf(datos.size, desde + parte))
            if (k !in faltan) nntp.articulos["$id$k@prueba"] = ServidorNntp.yenc(nombre, datos.size, desde, trozo, parte, if (k in danados) 1L else CRC32().apply { update(trozo) }.value)
            "<segment bytes=\"${trozo.size}\" number=\"${k + 1}\">$id$k@prueba</segment>"
        }
        return "<file poster=\"yo\" date=\"0\" subject=\"[1/1] - &quot;$nombre&quot; yEnc (1/${segmentos.size})\">" +
            "<groups><group>alt.binaries.prueba</group></groups><segments>${segmentos.joinToString("")}</segments></file>"
    }

    private fun abrir(vararg archivos: String, usuario: String = "yo", clave: String = "bien") = runBlocking {
        val nzb = "<?xml version=\"1.0\"?><nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\">${archivos.joinToString("")}</nzb>"
        UsenetEnMotor.abrir(nzb.toByteArray(), listOf(Proveedor("127.0.0.1", nntp.puerto, false, usuario, clave, 2)))
    }

    /** Lo que da la fuente propia del motor desde [pos]. */
    private fun leer(p: UsenetEnMotor.Puesto, pos: Long, n: Int): ByteArray {
        val buf = ByteBuffer.allocate(n)
        var hecho = 0
        while (hecho < n) hecho += p.propia.leer(pos + hecho, n - hecho, buf, hecho) { true }
        return buf.array()
    }

    @Test
    fun abreElNzbYSirveElVideoDeSusArticulos() {
        val p = abrir(publicar("v", "peli.mkv", video))
        assertEquals(video.size.toLong(), p.abierta.tamano)
        assertEquals("mkv", p.abierta.formato)
        // Un trozo que cruza de un artículo al siguiente.
        assertArrayEquals(video.copyOfRange(99_500, 100_700), leer(p, 99_500, 1_200))
        p.cerrar()
    }

    @Test
    fun unNombreOfuscadoSeSacaDelPar2() {
        val md5 = MessageDigest.getInstance("MD5").digest(video.copyOf(16384))
        val par2 = par2FileDesc("peli.mkv", video.size.toLong(), md5)
        val p = abrir(publicar("o", "a8f3k2q9", video), publicar("r", "a8f3k2q9.par2", par2))
        assertEquals("peli.mkv", p.abierta.nombre)
        assertArrayEquals(video.copyOfRange(250_000, 250_100), leer(p, 250_000, 100))
        p.cerrar()
    }

    @Test
    fun losArticulosQueFaltanOLleganDanadosDanCerosHastaTresSeguidos() {
        val largo = ByteArray(5 * parte) { if (it < 4) ServidorNntp.MKV[it] else 7 }
        val p = abrir(publicar("f", "peli.mkv", largo, faltan = setOf(1, 3), danados = setOf(2)))
        assertArrayEquals(ByteArray(100), leer(p, 150_000, 100))
        assertArrayEquals(ByteArray(100), leer(p, 250_000, 100))
        try {
            leer(p, 350_000, 100)
            fail("leyó con tres artículos seguidos que faltan")
        } catch (e: ErrorUsenet) {
            assertEquals("la publicación está dañada: faltan demasiados artículos", e.message)
        }
        p.cerrar()
    }

    @Test
    fun unaCuentaMalaNoEntra() {
        try {
            abrir(publicar("c", "peli.mkv", video), clave = "mal")
            fail("entró con una clave mala")
        } catch (e: ErrorUsenet) {
            assertEquals("usuario o contraseña incorrectos", e.message)
        }
    }

    /** A plus sign in the account of a stream address stays a plus; %XX is still decoded. */
    @Test
    fun elMasDeLaCuentaSeQueda() {
        val p = Proveedor.deUrl("nntp://yo+1:cl%40ve+2@127.0.0.1:119/3")!!
        assertEquals(listOf("yo+1", "cl@ve+2"), listOf(p.usuario, p.contrasena))
    }

    /** Un paquete FileDesc de PAR2: id, md5, md5 de los primeros 16 KiB, tamaño y nombre. */
    private fun par2FileDesc(nombre: String, tamano: Long, md5de16k: ByteArray): ByteArray {
        val n = nombre.toByteArray().let { it.copyOf((it.size + 3) / 4 * 4) }
        val b = ByteBuffer.allocate(120 + n.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("PAR2\u0000PKT".toByteArray()).putLong(120L + n.size).put(ByteArray(32)).put("PAR 2.0\u0000FileDesc".toByteArray())
        b.put(ByteArray(16) { 9 }).put(ByteArray(16)).put(md5de16k).putLong(tamano).put(n)
        return b.array()
    }
}
