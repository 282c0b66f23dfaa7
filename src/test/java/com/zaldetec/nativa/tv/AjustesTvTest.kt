package com.zaldetec.nativa.tv

import android.view.KeyEvent
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.MainActivity
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.ui.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV sources in Ajustes → Conexiones (AjustesTv): read a source again, remove it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class AjustesTvTest {
    @Test
    fun leerYQuitarUnaFuente() {
        Anfitrion.instalarAlmacen()
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun correr(ms: Long) = Anfitrion.correr(actividad, ms)
        val app = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(actividad) as App
        fun pulsar(nombre: String) {
            app.nav.enfocar(requireNotNull(app.nav.buscar(nombre)) { "no está: $nombre" }); correr(100)
            actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)); correr(60)
            actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)); correr(500)
        }
        correr(2500)
        pulsar("Continuar en este dispositivo sin cuenta")
        val (http, url) = PruebaTv.servir { "http://a.tv/uno.ts\nhttp://a.tv/dos.ts\n" }
        Ajustes.poner("tv_fuentes", listOf(FuenteTv("aj1", FuenteTv.TIPO_M3U, "Mi lista", url = "$url/l").mapa()))
        app.abrirAjustes?.invoke("conexiones")
        correr(1000)
        pulsar("tv: leer aj1")
        correr(1500)
        assertEquals("2 canales, 0 con guía." to false, Tv.dicho("aj1"))
        pulsar("tv: quitar aj1")
        correr(1500)
        assertEquals(emptyList<Any>(), Ajustes.get("tv_fuentes"))
        assertTrue(PruebaTv.base.idsDeFuentes(listOf("aj1")).isEmpty())
        http.stop(0)
    }
}
