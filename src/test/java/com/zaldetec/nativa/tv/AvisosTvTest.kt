package com.zaldetec.nativa.tv

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.ui.Delante
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** «Avisarme» on a programme: the alarm through AlarmManager and the notification from AvisoTvReceptor. */
@RunWith(RobolectricTestRunner::class)
class AvisosTvTest {
    @After fun fin() { Planes.deUnaPrueba = null; Delante.poner(true) }

    private val inicio = System.currentTimeMillis() / 1000 + 3600
    private val programa = ProgramaGuia("g", inicio, inicio + 1800, "Final")

    private fun canal(): Pair<Application, FilaCanal> {
        val ctx = PruebaTv.iniciar(FuenteTv("f1", FuenteTv.TIPO_M3U, "F")) as Application
        PruebaTv.base.reponerCanales("f1") { e -> e.poner("a", "Gol", "", "", null, "", "", "http://a.tv/a", emptyMap(), null, emptyMap()) }
        return ctx to Canales.fila(PruebaTv.base.idsDeFuentes(listOf("f1"))[0])!!
    }

    /** With Lite+ the alarm goes a minute before the start and unsetting cancels it; with Lite the reminder stays but no alarm is set. */
    @Test
    fun alarmas() {
        val (ctx, c) = canal()
        val alarmas = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        Planes.deUnaPrueba = "lite_plus"
        assertTrue(AvisosTv.alternar(ctx, c, programa))
        assertEquals((inicio - 60) * 1000, alarmas.scheduledAlarms.single().triggerAtMs)
        assertTrue(AvisosTv.hay(c, programa))
        assertFalse(AvisosTv.alternar(ctx, c, programa))
        assertTrue(alarmas.scheduledAlarms.isEmpty())
        Planes.deUnaPrueba = "lite"
        assertTrue(AvisosTv.alternar(ctx, c, programa))
        assertTrue(alarmas.scheduledAlarms.isEmpty())
    }

    /** With the app in the background the alarm reaches AvisoTvReceptor, which posts the notification; a programme already over posts none. */
    @Test
    fun notificacion() {
        val (ctx, c) = canal()
        Delante.poner(false)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Planes.deUnaPrueba = "lite_plus"
        AvisosTv.alternar(ctx, c, programa)
        val alarmas = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        alarmas.fireAlarm(alarmas.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val notas = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals("Final", notas.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        AvisoTvReceptor().onReceive(ctx, Intent().putExtra("clave", "f1|a|1").putExtra("fin", 1L))
        assertEquals(1, notas.size())
    }
}
