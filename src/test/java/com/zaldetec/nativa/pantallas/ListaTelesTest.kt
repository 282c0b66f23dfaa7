package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.pantallas.ListaTeles.Hallada
import com.zaldetec.nativa.pantallas.ListaTeles.Tipo
import com.zaldetec.nativa.pantallas.ListaTeles.Via
import org.junit.Assert.assertEquals
import org.junit.Test

/** The picker's rows: one per TV set (by IP, else by name) and the choices each row offers. */
class ListaTelesTest {
    @Test
    fun juntaPorIpYPorNombre() {
        val aparatos = ListaTeles.juntar(listOf(
            Hallada(Via.DLNA, "Salón DLNA", "192.168.1.20"),
            Hallada(Via.PLAYERSTREAM, "Salón", "192.168.1.20"),
            Hallada(Via.CAST, "Dormitorio", "192.168.1.30"),
            Hallada(Via.AIRPLAY, " dormitorio", null),
            // Same name, both with an IP: two sets.
            Hallada(Via.CAST, "Dormitorio", "192.168.1.31"),
        ))
        assertEquals(listOf("Salón", "Dormitorio", "Dormitorio"), aparatos.map { it.nombre })
        assertEquals(listOf(Via.PLAYERSTREAM, Via.DLNA), aparatos[0].halladas.map { it.via })
        assertEquals(listOf(Via.CAST, Via.AIRPLAY), aparatos[1].halladas.map { it.via })
        assertEquals("192.168.1.31", aparatos[2].ip)
    }

    @Test
    fun opcionesDeUnaFila() {
        val ps = Hallada(Via.PLAYERSTREAM, "Salón", "192.168.1.20")
        val cast = Hallada(Via.CAST, "Salón", "192.168.1.20")
        val aparato = ListaTeles.juntar(listOf(cast, ps)).single()
        // As the «Enviar a la tele» dialog asks: direct and converted for every way but the app-to-app one.
        val puede = ListaTeles.Puede({ it != Via.PLAYERSTREAM }, { it != Via.PLAYERSTREAM })
        assertEquals(listOf(Tipo.PLAYERSTREAM, Tipo.RETRANSMITIDO, Tipo.LIGERO),
            ListaTeles.opciones(aparato, puede, { false }, ListaTeles.SIN_DIRECTO).map { it.tipo })
        // With direct on, a direct that failed last time goes behind the relayed one, marked.
        val op = ListaTeles.opciones(aparato, puede, { it === cast }, todavia = false)
        assertEquals(listOf(Tipo.PLAYERSTREAM, Tipo.RETRANSMITIDO, Tipo.DIRECTO, Tipo.LIGERO), op.map { it.tipo })
        assertEquals("Chromecast · Directo (la última vez no lo abrió)", ListaTeles.texto(op[2]))
    }
}
