package com.zaldetec.nativa.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

/** The formats LeerListas tells apart and how each becomes channels (groups, headers, linked lists, refusals). */
@RunWith(RobolectricTestRunner::class)
class LeerListasTest {
    private fun leer(texto: String, otras: Map<String, String> = emptyMap(), origen: String? = null): Pair<List<CanalM3u>, CuentaM3u> {
        val canales = mutableListOf<CanalM3u>()
        val cuenta = LeerListas.leer(StringReader(texto), origen, { StringReader(otras.getValue(it)) }) { canales += it }
        return canales to cuenta
    }

    /** W3U: nested groups make the folder, station keys become headers, isHost is refused, a linked list is followed once. */
    @Test
    fun w3u() {
        val raiz = """{"groups":[{"name":"Cine","groups":[{"name":"Acción","stations":[
            {"name":"A","url":"http://a.tv/a.m3u8|Referer=http://x.tv/","userAgent":"Caja"},
            {"name":"Web","url":"http://a.tv/web","isHost":true}]}]},
            {"name":"Más","url":"otra.w3u"},{"name":"Vuelta","url":"http://l.tv/raiz.w3u"}]}"""
        val otra = """{"stations":[{"title":"B","url":"http://a.tv/b.ts"}]}"""
        val (canales, cuenta) = leer(raiz, mapOf("http://l.tv/otra.w3u" to otra), "http://l.tv/raiz.w3u")
        assertEquals(listOf("A" to "Cine · Acción", "B" to "Más"), canales.map { it.nombre to it.grupo })
        assertEquals(mapOf("Referer" to "http://x.tv/", "User-Agent" to "Caja"), canales[0].cabeceras)
        assertEquals(1, cuenta.noAdmitidos)
    }

    /** PLS: entries go by number (2 before 10), a missing title takes the address's name. */
    @Test
    fun pls() {
        val (canales, _) = leer("[playlist]\nFile10=http://a.tv/diez.ts\nTitle2=Dos\nFile2=http://a.tv/2.ts\nFile3=ftp://a.tv/x\n")
        assertEquals(listOf("Dos", "diez"), canales.map { it.nombre })
    }

    /** XSPF: tracks (not the tracklist) with album as group and VLC options as headers, XML entities undone. */
    @Test
    fun xspf() {
        val xml = """<?xml version="1.0"?><playlist xmlns="http://xspf.org/ns/0/"><trackList>
            <track><location>http://a.tv/1.m3u8?a=1&amp;b=2</location><title>Uno &amp; Dos</title><album>Noticias</album>
            <extension><vlc:option>http-user-agent=Caja</vlc:option></extension></track></trackList></playlist>"""
        val c = leer(xml).first.single()
        assertEquals(listOf("Uno & Dos", "Noticias", "http://a.tv/1.m3u8?a=1&b=2"), listOf(c.nombre, c.grupo, c.url))
        assertEquals(mapOf("User-Agent" to "Caja"), c.cabeceras)
    }

    /** Enigma2 bouquet: folder marks name the group, IPTV references carry their URL, a receiver's own services go by port 8001. */
    @Test
    fun enigma2() {
        val texto = "#NAME Mis canales\n#SERVICE 1:64:0:0:0:0:0:0:0:0::Deportes\n" +
            "#SERVICE 4097:0:1:0:0:0:0:0:0:0:http%3a//a.tv/gol.m3u8:Gol\n#SERVICE 1:0:19:2B66:3F3:1:C00000:0:0:0:\n#DESCRIPTION La 1\n"
        val (canales, _) = leer(texto, origen = "http://root:x@192.168.1.9:80/bouquet.tv")
        assertEquals(listOf("Gol", "La 1"), canales.map { it.nombre })
        assertEquals(listOf("http://a.tv/gol.m3u8", "http://192.168.1.9:8001/1:0:19:2B66:3F3:1:C00000:0:0:0:"), canales.map { it.url })
        assertEquals("Mis canales · Deportes", canales[0].grupo)
    }
}
