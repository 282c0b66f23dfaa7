package com.zaldetec.nativa.ui

import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.webkit.WebView
import com.zaldetec.nativa.pantallas.AppEnMarcha
import com.zaldetec.nativa.pantallas.abrirTrailer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

/** The trailer layer, in the app started as MainActivity on a TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class TrailerTest {
    @After fun fin() { AppEnMarcha.olvidar(); ShadowWebView.setCurrentWebViewPackage(null) }

    /** With a web viewer the trailer plays in a layer over the app, which takes no keys; BACK asks the page for its time and closes with it. */
    @Test
    fun enLaApp() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
        val a = AppEnMarcha(sinCuenta = true)
        var cerradoEn: Double? = null
        abrirTrailer(a.app, "abcdefghijk") { cerradoEn = it }
        a.esperar { assertNotNull(a.app.trailer); assertTrue(a.app.viendo); assertTrue(a.app.nav.libre) }
        val vista: WebView = a.esperar { Trailer.vivas.single() }
        a.tecla(KeyEvent.KEYCODE_BACK)
        val js = a.esperar { requireNotNull(shadowOf(vista).lastEvaluatedJavascriptCallback) { "BACK did not reach the trailer" } }
        js.onReceiveValue("12.5")
        a.esperar {
            assertEquals(12.5, cerradoEn)
            assertNull(a.app.trailer)
            assertFalse(a.app.viendo)
            assertFalse(a.app.nav.libre)
        }
        assertEquals(Vista.Inicio, a.app.vista)
    }

    /** Without a web viewer on the device the trailer opens in YouTube at once. */
    @Test
    fun sinVisorEnYoutube() {
        val a = AppEnMarcha(sinCuenta = true)
        abrirTrailer(a.app, "abcdefghijk")
        a.esperar { assertEquals("https://www.youtube.com/watch?v=abcdefghijk", shadowOf(a.actividad).nextStartedActivity?.dataString) }
        a.esperar { assertNull(a.app.trailer); assertFalse(a.app.nav.libre) }
    }
}
