package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.Locale

/** The remote of the TV being sent to: its poll reads the TV, and its buttons reach the TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class MandoTeleTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** A TV that answers paused at 0:05 of 1:00 with volume 0.4, and notes what it is asked. */
    private class TeleQuieta : ControlTele {
        val pedidos: MutableList<String> = Collections.synchronizedList(ArrayList())
        override suspend fun seguir() { pedidos.add("seguir") }
        override suspend fun parar() { pedidos.add("parar") }
        override suspend fun pausar() { pedidos.add("pausar") }
        override suspend fun pausado() = true
        override suspend fun ir(posicion: Long) { pedidos.add("ir $posicion") }
        override suspend fun estado(): Pair<Long, Long>? = 5_000L to 60_000L
        override suspend fun volumen(): Double? = 0.4
        override suspend fun ponerVolumen(nivel: Double) { pedidos.add("volumen " + "%.2f".format(Locale.ROOT, nivel)) }
    }

    @Test
    fun elMandoLeeLaTeleYLaManda() {
        val a = AppEnMarcha(sinCuenta = true)
        val tele = TeleQuieta()
        val e = Enlace("x", "X", "http://127.0.0.1:1/peli.mp4", null, false, null, emptyMap(), emptyList(), "", "",
            "peli.mp4", false, "", "", false, false, "x", 0L)
        MandoTele.abrir(a.app, "Salón", QueVer("pelicula", "603", "Matrix"), e, tele)
        // Before the first poll the volume is unknown and its buttons are not there.
        a.esperar { assertNotNull(a.app.nav.buscar("Bajar el volumen")) }
        a.pulsar("Bajar el volumen")
        // The poll said paused: «Pausa» (now «Seguir») resumes.
        a.pulsar("Pausa")
        a.esperar { assertEquals(listOf("volumen 0.35", "seguir"), tele.pedidos.toList()) }
        a.pulsar("Dejar de enviar")
        a.esperar { assertEquals("parar", tele.pedidos.last()); assertNull(MandoTele.abierto) }
    }
}
