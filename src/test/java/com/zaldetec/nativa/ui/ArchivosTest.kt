/*
 * Drives the file-picker hook through Robolectric's shadow of the running activity: the hook must
 * start an open-document request carrying the asked MIME types, pass the returned Uri to its
 * callback and then drop that callback. Once the leanback feature is set, the same hook must
 * refuse to open anything.
 */
package com.zaldetec.nativa.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zaldetec.nativa.Archivos
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity's file picker (Archivos), on a phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi-finger")
class ArchivosTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** abrir launches the system's document picker with the types asked; the chosen file reaches the caller once. A TV has no picker. */
    @Test
    fun elegirUnArchivo() {
        val a = AppEnMarcha()
        var elegido: Uri? = null
        // abrir is nullable and is only set while the app runs, hence the !!; true means a picker
        // request was started.
        assertTrue(Archivos.abrir!!(arrayOf("application/json")) { elegido = it })
        val pedido = shadowOf(a.actividad).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        assertEquals(listOf("application/json"), pedido.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        val uri = Uri.parse("content://docs/copia.json")
        // Feeding the result through the shadow runs the activity's result handling, which is what
        // calls the callback.
        shadowOf(a.actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri, elegido)
        // A null alElegir after delivery means the callback is gone, so a later result cannot
        // reach it a second time.
        assertNull(Archivos.alElegir)

        // The leanback feature is how Android marks a TV; with it on, abrir returns false and
        // starts nothing.
        shadowOf(a.actividad.packageManager).setSystemFeature("android.software.leanback", true)
        assertFalse(Archivos.abrir!!(arrayOf("*/*")) { })
    }
}
