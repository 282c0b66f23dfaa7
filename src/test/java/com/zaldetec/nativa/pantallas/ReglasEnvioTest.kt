/*
 * Calls ReglasEnvio's functions directly with fixed arguments and compares the results, as plain
 * JUnit without the Robolectric runner that the screen tests use; the Cast states are the Cast
 * library's MediaStatus constants.
 */
package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.MediaStatus
import com.zaldetec.nativa.pantallas.ReglasEnvio.Forma
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of sending to a TV: which form goes first, when the TV is alive, when Cast has finished or dropped. */
class ReglasEnvioTest {
    @Test
    fun ordenYPrimero() {
        // With sinDirecto set, DIRECTO is dropped even when it is preferred; otherwise the
        // preferred form leads and the other follows.
        assertEquals(listOf(Forma.RETRANSMITIDO), ReglasEnvio.orden(Forma.DIRECTO, sinDirecto = true))
        assertEquals(listOf(Forma.DIRECTO, Forma.RETRANSMITIDO), ReglasEnvio.orden(Forma.DIRECTO, false))
        assertEquals(listOf(Forma.RETRANSMITIDO, Forma.DIRECTO), ReglasEnvio.orden(Forma.RETRANSMITIDO, false))
        // What worked last time with that TV goes first; nothing or something unknown: relayed.
        assertEquals(Forma.DIRECTO, ReglasEnvio.primero(ReglasEnvio.texto(Forma.DIRECTO), "x"))
        assertEquals(Forma.RETRANSMITIDO, ReglasEnvio.primero(null, "x"))
        assertEquals(Forma.RETRANSMITIDO, ReglasEnvio.primero("no:123", "x"))
        // A change made by the phone switches to RETRANSMITIDO; any other change keeps the current
        // form.
        assertEquals(Forma.RETRANSMITIDO, ReglasEnvio.formaAlCambiar(Forma.DIRECTO, porElMovil = true))
        assertEquals(Forma.DIRECTO, ReglasEnvio.formaAlCambiar(Forma.DIRECTO, porElMovil = false))
    }

    @Test
    fun senalDeVidaYSoltar() {
        // With 60 000 as the second argument, a first value above the third counts while not
        // quieta, and an equal one only when quieta; a zero second argument gives false even when
        // quieta.
        assertTrue(ReglasEnvio.senalDeVida(2000, 60_000, 1000, quieta = false))
        assertTrue(ReglasEnvio.senalDeVida(1000, 60_000, 1000, quieta = true))
        assertFalse(ReglasEnvio.senalDeVida(1000, 60_000, 1000, quieta = false))
        assertFalse(ReglasEnvio.senalDeVida(2000, 0, 1000, quieta = true))
        // The relay is let go only once a direct send has started on the TV.
        assertTrue(ReglasEnvio.soltarParaDirecto(Forma.DIRECTO, ReglasEnvio.Intentos(empezado = true)))
        assertFalse(ReglasEnvio.soltarParaDirecto(Forma.DIRECTO, ReglasEnvio.Intentos()))
        assertFalse(ReglasEnvio.soltarParaDirecto(Forma.RETRANSMITIDO, ReglasEnvio.Intentos(empezado = true)))
    }

    @Test
    fun estadosDelCast() {
        val idle = MediaStatus.PLAYER_STATE_IDLE
        assertTrue(ReglasEnvio.castTerminado(idle, MediaStatus.IDLE_REASON_FINISHED))
        assertFalse(ReglasEnvio.castTerminado(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_FINISHED))
        // An unknown player state, or idle with no reason, counts as without video; idle after a
        // finish does not.
        assertTrue(ReglasEnvio.castSinVideo(MediaStatus.PLAYER_STATE_UNKNOWN, MediaStatus.IDLE_REASON_FINISHED))
        assertTrue(ReglasEnvio.castSinVideo(idle, MediaStatus.IDLE_REASON_NONE))
        assertFalse(ReglasEnvio.castSinVideo(idle, MediaStatus.IDLE_REASON_FINISHED))
        // Idle with ERROR or INTERRUPTED counts as dropped; FINISHED does not.
        assertTrue(ReglasEnvio.castSoltado(idle, MediaStatus.IDLE_REASON_ERROR))
        assertTrue(ReglasEnvio.castSoltado(idle, MediaStatus.IDLE_REASON_INTERRUPTED))
        assertFalse(ReglasEnvio.castSoltado(idle, MediaStatus.IDLE_REASON_FINISHED))
    }
}
