package com.zaldetec.nativa.tv

import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.pantallas.AppEnMarcha
import com.zaldetec.nativa.pantallas.EnTele
import org.json.JSONObject
import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV section of the app: the channel list by groups, playing and starring a channel, the guide and the preview. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class PantallaTvTest {
    private var http: HttpServer? = null
    @After fun fin() { Planes.deUnaPrueba = null; EstadoTv.grupo = null; Directo.cerrar(); http?.stop(0) }

    private val lista = """{"groups":[{"name":"Cine","stations":[{"name":"Uno","url":"http://a.tv/1.m3u8"},{"name":"Dos","url":"http://a.tv/2.m3u8"}]},
        {"name":"Noticias","stations":[{"name":"La 1","url":"http://a.tv/la1.m3u8"}]}]}"""

    /** The app started without an account, a W3U list (and an XMLTV guide for «La 1») read, and the TV section open. */
    private fun enLaTele(): AppEnMarcha {
        PruebaTv.olvidarTv()
        val a = AppEnMarcha(sinCuenta = true)
        val ahora = System.currentTimeMillis() / 1000
        fun h(s: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z").format(java.util.Date(s * 1000))
        val xml = """<tv><channel id="la1"><display-name>La 1</display-name></channel>
            <programme channel="la1" start="${h(ahora - 600)}" stop="${h(ahora + 1200)}"><title>Telediario</title></programme>
            <programme channel="la1" start="${h(ahora + 1200)}" stop="${h(ahora + 4800)}"><title>Cine</title></programme></tv>"""
        val (servidor, url) = PruebaTv.servir { ex -> if (ex.requestURI.path == "/guia.xml") xml else lista }
        http = servidor
        Ajustes.poner("tv_fuentes", listOf(FuenteTv("g", FuenteTv.TIPO_GUIA, "Guía", url = "$url/guia.xml").mapa(),
            FuenteTv("w", FuenteTv.TIPO_M3U, "W", url = "$url/w3u").mapa()))
        PruebaTv.esperar { Tv.actualizarYa("g"); Tv.actualizarYa("w") }
        a.app.ir(Vista.Tv)
        a.esperar { requireNotNull(a.app.nav.buscar("canales 0")) }
        return a
    }

    private fun abierto(): String? = Directo.abierto?.let { d -> Canales.fila(d.ids[d.indice])?.nombre }

    /**
     * With Lite+ the focused channel plays muted in the side panel (the preview); a group of the column lists its channels;
     * OK on one plays it; «Favorito» in the player's bar, reached by the remote, makes it a favourite and says so over the picture.
     */
    @Test
    fun previaGruposCanalYFavorito() {
        Planes.deUnaPrueba = "lite_plus"
        val a = enLaTele()
        a.enfocar("canales 0")
        a.esperar { assertTrue(Previa.viendose) }
        a.pulsar("grupos 4")
        a.pulsar("canales 0")
        a.esperar { assertEquals("La 1", abierto()); assertTrue(a.app.viendo) }
        // The bar shows over the picture on opening, the remote on its first button («Canales»): → → OK is «Favorito».
        for (k in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)) a.tecla(k)
        a.esperar {
            assertEquals(listOf("w|" + Canales.fila(Directo.abierto!!.ids[0])!!.clave), Canales.favoritos())
            assertEquals("Añadido a favoritos.", a.app.aviso?.first)
        }
    }

    /** «Guía» opens the EPG grid with the crossed guide: → on «La 1» reaches the next programme, whose sheet offers «Avisarme»; ← and OK on the one on air plays it. */
    @Test
    fun guia() {
        val a = enLaTele()
        a.pulsar("tv: guía")
        a.esperar { assertTrue(a.app.vista is Vista.TvGuia) }
        a.app.nav.enfocar(a.esperar { a.app.nav.buscar("guía rejilla")!! })
        for (k in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)) a.tecla(k)
        a.esperar { assertEquals(listOf(false, true), listOf("ficha programa 0", "ficha programa 2").map { a.app.nav.buscar(it) != null }) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.app.nav.enfocar(a.esperar { a.app.nav.buscar("guía rejilla")!! })
        a.tecla(KeyEvent.KEYCODE_DPAD_LEFT); a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { assertEquals("La 1", abierto()) }
    }

    /** A channel sent from another device: with its address it plays as the sent channel; by key it plays from this TV's lists, or says it isn't here. */
    @Test
    fun canalEnviado() {
        val a = enLaTele()
        EnTele.ponerCanalAqui(a.app, "otra|x", "Gol", "Deportes", JSONObject().put("u", "http://b.tv/gol.m3u8").put("c", JSONObject().put("User-Agent", "Caja")))
        a.esperar { assertEquals("Gol", abierto()) }
        val abre = Canales.enviado!!.abrir
        assertEquals("http://b.tv/gol.m3u8" to mapOf("User-Agent" to "Caja"), abre.url to abre.cabeceras)
        // Closed, and its player gone (while a player is on screen, App.avisar keeps notices back).
        Directo.cerrar(); a.esperar { check(!a.app.viendo) }
        EnTele.ponerCanalAqui(a.app, "w|" + Canales.fila(PruebaTv.base.idsDeFuentes(listOf("w"))[1])!!.clave, "Dos", "Cine", null)
        a.esperar { assertEquals("Dos", abierto()) }
        Directo.cerrar(); a.esperar { check(!a.app.viendo) }
        EnTele.ponerCanalAqui(a.app, "nada|y", "Otro", "", null)
        a.esperar { assertEquals("Ese canal no está en esta tele.", a.app.aviso?.first) }
    }

    /** MENU on a channel → «Mis listas…»: without the plan it says so; with Lite+ it lists the user's lists and opens the chosen one. */
    @Test
    fun misListas() {
        val a = enLaTele()
        val mia = MisListas.crear("Mía")
        fun misListas() { a.enfocar("canales 0"); a.tecla(KeyEvent.KEYCODE_MENU); a.pulsar("Mis listas…") }
        misListas()
        a.esperar { assertEquals("«Mis listas»: disponible con Lite+.", a.app.aviso?.first) }
        Planes.deUnaPrueba = "lite_plus"
        misListas()
        a.pulsar("opcion 0")
        a.esperar { assertEquals(mia.clave, EstadoTv.grupo) }
    }

    /** MENU on a channel → «Buscar en esta fuente» plays it in its group of its source. */
    @Test
    fun buscarEnEstaFuente() {
        val a = enLaTele()
        a.enfocar("canales 0"); a.tecla(KeyEvent.KEYCODE_MENU); a.pulsar("Buscar en esta fuente")
        a.esperar { assertEquals("Uno", abierto()); assertEquals("g:w|Cine", Directo.abierto!!.grupo) }
    }
}
