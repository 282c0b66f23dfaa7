package com.zaldetec.nativa.nav

import com.zaldetec.nativa.nav.RetrocesoEnCampo.Hacer
import org.junit.Assert.assertEquals
import org.junit.Test

/** What DEL does in a text field: leave an empty field, let the field delete, and a quick second held press restores the earlier text. */
class RetrocesoEnCampoTest {
    @Test
    fun vacioSaleYConTextoBorra() {
        val r = RetrocesoEnCampo(borraSolo = false)
        assertEquals(listOf(Hacer.Atras), r.pulsar("", 1.0))
        r.soltar(1.1)
        assertEquals(listOf(Hacer.Borrar), r.pulsar("ab", 5.0))
        assertEquals(listOf(Hacer.Borrar), r.repetir("a", 5.1))
        assertEquals(emptyList<Hacer>(), RetrocesoEnCampo().pulsar("ab", 1.0))
    }

    @Test
    fun dobleMantenidaDevuelveElTexto() {
        val r = RetrocesoEnCampo()
        r.pulsar("hola", 1.0); r.soltar(1.1)
        r.pulsar("hol", 1.3)
        assertEquals(listOf(Hacer.Salir("hola")), r.repetir("hol", 1.8))
        assertEquals("only once", emptyList<Hacer>(), r.repetir("hol", 1.9))
        r.soltar(2.0)
        r.pulsar("ho", 3.0)
        assertEquals("too late for a double press", emptyList<Hacer>(), r.repetir("ho", 3.5))
    }
}
