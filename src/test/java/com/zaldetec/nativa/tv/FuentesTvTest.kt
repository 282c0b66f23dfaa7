package com.zaldetec.nativa.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** Reading a source (Tv.actualizarYa, as Ajustes and the half-hourly round run it) from a server on this machine. */
@RunWith(RobolectricTestRunner::class)
class FuentesTvTest {
    private fun leer(id: String): Pair<String, Boolean> = PruebaTv.esperar { Tv.actualizarYa(id); Tv.dicho(id) }

    /** M3U with bare addresses (the #-lines stop at the blank ATRIBUTO): names from the address, `|` headers kept, rtmp refused. */
    @Test
    fun listaM3u() {
        val (http, url) = PruebaTv.servir { "http://a.tv/cadenas/la1.m3u8\nhttp://a.tv/cadenas/tele5.ts|User-Agent=Caja\nrtmp://b.tv/vivo\n" }
        PruebaTv.iniciar(FuenteTv("m3u1", FuenteTv.TIPO_M3U, "Lista", url = "$url/lista.m3u"))
        assertEquals("2 canales, 0 con guía." to false, leer("m3u1"))
        assertEquals(listOf("la1", "tele5"), PruebaTv.nombres("m3u1"))
        val tele5 = PruebaTv.base.idsDeFuentes(listOf("m3u1"))[1]
        assertEquals(mapOf("User-Agent" to "Caja"), PruebaTv.base.secreto(tele5)!!.cabeceras)
        assertTrue(Tv.hayCanales())
        http.stop(0)
    }

    /** A gzipped W3U list is unpacked and read; a server error leaves its message as the source's state. */
    @Test
    fun w3uComprimidaYFallo() {
        val w3u = """{"groups":[{"name":"Cine","stations":[{"name":"Uno","url":"http://a.tv/1.m3u8","referer":"http://r.tv/"}]}]}"""
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(w3u.toByteArray()) } }.toByteArray()
        val (http, url) = PruebaTv.servir { ex -> if (ex.requestURI.path == "/w3u") gz else null }
        PruebaTv.iniciar(FuenteTv("w3u1", FuenteTv.TIPO_M3U, "W", url = "$url/w3u"), FuenteTv("mal1", FuenteTv.TIPO_M3U, "M", url = "$url/no"))
        assertEquals("1 canales, 0 con guía." to false, leer("w3u1"))
        try { leer("mal1"); fail() } catch (e: FalloTv) { assertEquals("127.0.0.1 contesta HTTP 404.", e.message) }
        assertEquals("127.0.0.1 contesta HTTP 404." to true, Tv.dicho("mal1"))
        http.stop(0)
    }

    private val cuentaActiva = """{"user_info":{"auth":1,"status":"Active","exp_date":"1900000000"},"server_info":{"timezone":"Europe/Madrid"}}"""

    /** Xtream Codes: live streams only, grouped by their category, keyed "x<id>", with archive and the panel's XMLTV. */
    @Test
    fun xtream() {
        val (http, url) = PruebaTv.servir { ex ->
            val q = PruebaTv.consulta(ex)
            if (ex.requestURI.path == "/xmltv.php") return@servir "<tv></tv>"
            check(q["username"] == "ana" && q["password"] == "c%26d")
            when (q["action"]) {
                null -> cuentaActiva
                "get_live_categories" -> """[{"category_id":"7","category_name":"Noticias"}]"""
                "get_live_streams" -> """[{"stream_id":11,"name":"24h","category_id":"7","stream_type":"live","tv_archive":1,"tv_archive_duration":3},
                    {"stream_id":12,"name":"Peli","stream_type":"movie"}]"""
                else -> null
            }
        }
        PruebaTv.iniciar(FuenteTv("xc1", FuenteTv.TIPO_XTREAM, "X", servidor = url, usuario = "ana", clave = "c&d"))
        assertEquals("1 canales, 0 con guía." to false, leer("xc1"))
        val c = PruebaTv.base.canales(PruebaTv.base.idsDeFuentes(listOf("xc1"))).values.single()
        assertEquals(listOf("x11", "24h", "Noticias", true, 3), listOf(c.clave, c.nombre, c.grupo, c.archivo, c.archivoDias))
        http.stop(0)
    }

    /** An xtream channel's short guide: a request the panel fails is not kept, so the next look asks again and shows it. */
    @Test
    fun guiaCortaTrasUnFallo() {
        val ahora = System.currentTimeMillis() / 1000
        var pedidas = 0
        val (http, url) = PruebaTv.servir { ex ->
            if (ex.requestURI.path == "/xmltv.php") return@servir "<tv></tv>"
            when (PruebaTv.consulta(ex)["action"]) {
                null -> cuentaActiva
                "get_live_categories" -> "[]"
                "get_live_streams" -> """[{"stream_id":11,"name":"24h","stream_type":"live"}]"""
                "get_short_epg" -> if (++pedidas == 1) null
                    else """{"epg_listings":[{"start_timestamp":${ahora - 60},"stop_timestamp":${ahora + 600},"title":"Tm90aWNpYXM="}]}"""
                else -> null
            }
        }
        PruebaTv.iniciar(FuenteTv("xc3", FuenteTv.TIPO_XTREAM, "X", servidor = url, usuario = "a", clave = "b"))
        leer("xc3")
        val c = Canales.fila(PruebaTv.base.idsDeFuentes(listOf("xc3")).single())!!
        assertTrue(PruebaTv.esperar { guiaCorta(c) }.isEmpty())
        assertEquals(listOf("Noticias"), PruebaTv.esperar { guiaCorta(c) }.map { it.titulo })
        http.stop(0)
    }

    /** A panel that refuses the account stops the reading with the panel's message. */
    @Test
    fun xtreamCuentaInactiva() {
        val (http, url) = PruebaTv.servir { """{"user_info":{"auth":0,"status":"Expired","message":"Cuenta caducada"}}""" }
        PruebaTv.iniciar(FuenteTv("xc2", FuenteTv.TIPO_XTREAM, "X", servidor = url, usuario = "a", clave = "b"))
        try { leer("xc2"); fail() } catch (e: FalloTv) { assertEquals("Cuenta caducada", e.message) }
        assertTrue(PruebaTv.base.idsDeFuentes(listOf("xc2")).isEmpty())
        http.stop(0)
    }

    /** Stalker: handshake token sent back as Bearer with the MAC cookie; channels keyed "s<id>" with their genre. */
    @Test
    fun stalker() {
        val (http, url) = PruebaTv.servir { ex ->
            if (ex.requestURI.path != "/portal.php") return@servir null
            check(ex.requestHeaders.getFirst("Cookie").startsWith("mac=00%3A1A%3A79%3AAA%3ABB%3ACC"))
            val q = PruebaTv.consulta(ex)
            if (q["action"] != "handshake") check(ex.requestHeaders.getFirst("Authorization") == "Bearer T1")
            when (q["action"]) {
                "handshake" -> """{"js":{"token":"T1"}}"""
                "get_profile" -> """{"js":{"blocked":0}}"""
                "get_genres" -> """{"js":[{"id":"*","title":"Todos"},{"id":"3","title":"Deportes"}]}"""
                "get_all_channels" -> """{"js":{"data":[{"id":"90","name":"Gol","cmd":"ffmpeg http://p.tv/gol","tv_genre_id":"3"},{"id":"91","name":"Sin cmd"}]}}"""
                else -> null
            }
        }
        PruebaTv.iniciar(FuenteTv("st1", FuenteTv.TIPO_STALKER, "S", servidor = url, usuario = "00-1a-79-aa-bb-cc"))
        assertEquals("1 canales, 0 con guía." to false, leer("st1"))
        val c = PruebaTv.base.canales(PruebaTv.base.idsDeFuentes(listOf("st1"))).values.single()
        assertEquals(listOf("s90", "Gol", "Deportes"), listOf(c.clave, c.nombre, c.grupo))
        http.stop(0)
    }

    /** A portal that blocks the MAC is not tried at its other entry points, and says so. */
    @Test
    fun stalkerMacBloqueada() {
        val pedidas = mutableListOf<String>()
        val (http, url) = PruebaTv.servir { ex ->
            pedidas += ex.requestURI.path
            when (PruebaTv.consulta(ex)["action"]) {
                "handshake" -> """{"js":{"token":"T"}}"""
                "get_profile" -> """{"js":{"blocked":1,"msg":"impago"}}"""
                else -> null
            }
        }
        PruebaTv.iniciar(FuenteTv("st2", FuenteTv.TIPO_STALKER, "S", servidor = url, usuario = "001A79AABBCD"))
        try { leer("st2"); fail() } catch (e: FalloTv) { assertEquals("El portal no da acceso a esta MAC (impago).", e.message) }
        assertEquals(listOf("/portal.php"), pedidas.distinct())
        http.stop(0)
    }

    /** A portal that does not answer still gives a channel whose cmd is already a link. */
    @Test
    fun stalkerSinPortalConEnlaceDirecto() {
        val (http, url) = PruebaTv.servir { null }
        assertEquals("http://p.tv/gol", Stalker.enlace(url, "00:1A:79:AA:BB:CE", "ffmpeg http://p.tv/gol"))
        http.stop(0)
    }

    /** An XMLTV source: only the next 48 h are kept, and reading the list crosses its channels with it by name. */
    @Test
    fun guiaXmltvCruzada() {
        val ahora = System.currentTimeMillis() / 1000
        fun h(s: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z").format(java.util.Date(s * 1000))
        val xml = """<tv><channel id="la1.es"><display-name>La 1 HD</display-name></channel>
            <programme channel="la1.es" start="${h(ahora - 7200)}" stop="${h(ahora - 3600)}"><title>Ayer</title></programme>
            <programme channel="la1.es" start="${h(ahora - 600)}" stop="${h(ahora + 600)}"><title>Telediario</title></programme>
            <programme channel="la1.es" start="${h(ahora + 50 * 3600)}" stop="${h(ahora + 51 * 3600)}"><title>Lejos</title></programme></tv>"""
        val (http, url) = PruebaTv.servir { ex -> if (ex.requestURI.path == "/guia.xml") xml else "http://a.tv/La1.m3u8\nhttp://a.tv/cuatro.m3u8\n" }
        PruebaTv.iniciar(FuenteTv("g1", FuenteTv.TIPO_GUIA, "Guía", url = "$url/guia.xml"), FuenteTv("l1", FuenteTv.TIPO_M3U, "L", url = "$url/l"))
        assertEquals("1 programas." to false, leer("g1"))
        assertEquals("2 canales, 1 con guía." to false, leer("l1"))
        val la1 = Canales.fila(PruebaTv.base.idsDeFuentes(listOf("l1"))[0])!!
        assertEquals(listOf("Telediario"), Canales.ahoraYDespues(la1).map { it.titulo })
        http.stop(0)
    }
}
