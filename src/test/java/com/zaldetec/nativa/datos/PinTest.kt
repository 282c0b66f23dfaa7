/*
 * Enters a wrong PIN three times and checks that the correct PIN then gets no answer within 500
 * ms. Once the main looper has advanced 30 seconds, the correct PIN is accepted even with spaces
 * around it.
 */
package com.zaldetec.nativa.datos

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** El PIN parental (Comunes «pin_parental»): tras tres fallos, 30 s sin mirar ni el bueno. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    @Test fun tresFallosHacenEsperar() {
        Banco.almacenLimpio()
        Comunes.poner("pin_parental", "1234")
        assertTrue(Pin.hay())
        repeat(3) { assertFalse(Banco.correr { Pin.vale("0000") }) }
        // withTimeoutOrNull returns null here because vale had not finished within 500 ms, not
        // because it answered false.
        assertNull(Banco.correr { withTimeoutOrNull(500) { Pin.vale("1234") } })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(Banco.correr { Pin.vale(" 1234 ") })
        assertTrue(Pin.reciente())
    }
}
