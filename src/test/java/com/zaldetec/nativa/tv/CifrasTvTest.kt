/*
 * Tests channel zapping with the remote's digit keys, which go through the activity's
 * dispatchKeyEvent on a TV-configured app. A local server serves three bare addresses, source cif1
 * is stored in tv_fuentes and read with Tv.actualizarYa, and then the TV view is shown. "2" on the
 * list opens index 1, and "3" inside the player moves to index 2, so channel numbers start at 1
 * while indices start at 0.
 */
package com.zaldetec.nativa.tv

import android.view.KeyEvent
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.pantallas.AppEnMarcha
import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Channel zapping by the remote's digits, from the activity's key dispatch (CifrasTv) to the live player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class CifrasTvTest {
    @After fun fin() = Directo.cerrar()

    /** On the channel list "2" opens the second channel; inside the live player "3" changes to channel number 3. */
    @Test
    fun cifrasDelMando() {
        PruebaTv.olvidarTv()
        val a = AppEnMarcha(sinCuenta = true)
        val app = a.app
        fun correr(ms: Long) = a.correr(ms)
        // Each press is a key-down followed by a key-up, with a.correr run after each one so the
        // app can act on the key.
        fun tecla(codigo: Int) {
            a.actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo)); correr(60)
            a.actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo)); correr(100)
        }
        val (http, url) = PruebaTv.servir { "http://a.tv/uno.ts\nhttp://a.tv/dos.ts\nhttp://a.tv/tres.ts\n" }
        // The source's map is written straight into Ajustes, which skips the settings screens.
        Ajustes.poner("tv_fuentes", listOf(FuenteTv("cif1", FuenteTv.TIPO_M3U, "L", url = "$url/l").mapa()))
        PruebaTv.esperar { Tv.actualizarYa("cif1") }
        app.ir(Vista.Tv)
        // Waits until the first list row exists, so the digits arrive while the list is on screen.
        a.esperar { requireNotNull(app.nav.buscar("canales 0")) }
        tecla(KeyEvent.KEYCODE_2)
        a.esperar { assertEquals(1, Directo.abierto?.indice); assertTrue(app.viendo) }
        tecla(KeyEvent.KEYCODE_3)
        a.esperar { assertEquals(2, Directo.abierto?.indice) }
        http.stop(0)
    }
}
