/*
 * Drives the per-episode menu of a series whose seasons come from a stored TMDB record. It marks
 * an episode, unmarks it, then marks up to an episode, and checks each change in Progreso under
 * keys of the form tv/9101:SxE.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Progreso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class MarcasTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** The episode menu: mark one episode watched and unmark it; mark watched up to an episode (every earlier season too). */
    @Test
    fun marcarCapitulosDesdeSuMenu() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerFichas("""{"tv/9101": {"id": 9101, "name": "Otra", "seasons": [
            {"season_number": 0, "episode_count": 2}, {"season_number": 1, "episode_count": 3}, {"season_number": 2, "episode_count": 4}]}}""")
        // Season 2, episode 2, matching the key tv/9101:2x2 checked below; 4 is season 2's
        // episode_count.
        menuDelCapitulo(a.app, "9101", "Otra", 2, 2, 4)
        a.pulsar("Marcar como visto")
        a.esperar { assertTrue(Progreso.estaVisto("tv/9101:2x2")); assertEquals("Otra · 2x02: visto", a.app.aviso?.first) }

        menuDelCapitulo(a.app, "9101", "Otra", 2, 2, 4)
        a.pulsar("Desmarcar como visto")
        a.esperar { assertFalse(Progreso.estaVisto("tv/9101:2x2")) }

        menuDelCapitulo(a.app, "9101", "Otra", 2, 3, 4)
        // The option's label names the episode, so the test waits for it to be built before
        // pressing it.
        a.esperar { assertNotNull(a.app.nav.buscar("Marcar como vistos hasta el 2x03")) }
        a.pulsar("Marcar como vistos hasta el 2x03")
        a.esperar {
            val vistos = Progreso.todo().filter { it.second.visto }.map { it.first }.toSet()
            // The expected keys are seasons 1 (3 episodes) and 2 up to 2x03, giving six. Season
            // 0's two episodes and 2x04 are left unmarked.
            assertEquals(setOf("tv/9101:1x1", "tv/9101:1x2", "tv/9101:1x3", "tv/9101:2x1", "tv/9101:2x2", "tv/9101:2x3"), vistos)
            // No layer remains open once the action is done.
            assertEquals(0, a.app.capas.size)
        }
    }
}
