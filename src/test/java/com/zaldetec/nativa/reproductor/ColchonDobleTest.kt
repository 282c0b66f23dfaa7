package com.zaldetec.nativa.reproductor

import androidx.media3.exoplayer.LoadControl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's load control: how much it loads and how much it waits for before (re)starting. */
@RunWith(RobolectricTestRunner::class)
class ColchonDobleTest {
    private fun p(seg: Double, paron: Boolean = false) =
        LoadControl.Parameters(0L, (seg * 1_000_000).toLong(), 1f, true, paron, 0L)

    /** Live: 2 s to start, and each stall (counted once however long it lasts) or cut asks 2 s more, up to 8 s. */
    @Test
    fun directoPideMasTrasCadaParon() {
        val c = ColchonDoble()
        c.paraDirecto(true)
        assertEquals(listOf(false, true), listOf(c.shouldStartPlayback(p(1.9)), c.shouldStartPlayback(p(2.0))))
        for (exigido in listOf(4.0, 6.0, 8.0, 8.0)) {
            assertEquals(false, c.shouldStartPlayback(p(exigido - 0.1, paron = true)))
            assertEquals(false, c.shouldStartPlayback(p(exigido - 0.1, paron = true)))
            assertEquals(true, c.shouldStartPlayback(p(exigido, paron = true)))
        }
        c.paraDirecto(true)
        c.unCorteMas()
        assertEquals(listOf(false, true), listOf(c.shouldStartPlayback(p(3.9)), c.shouldStartPlayback(p(4.0))))
        assertEquals(listOf(true, false), listOf(c.shouldContinueLoading(p(29.9)), c.shouldContinueLoading(p(30.0))))
    }

    /** On demand: start at 1 s (2 s after a stall); load up to 12 s, or 3 s with the minimum; off, media3's own rules. */
    @Test
    fun normalMinimoYSinMotor() {
        val c = ColchonDoble()
        c.paraDirecto(false)
        assertEquals(listOf(false, true), listOf(c.shouldStartPlayback(p(0.9)), c.shouldStartPlayback(p(1.0))))
        assertEquals(listOf(false, true), listOf(c.shouldStartPlayback(p(1.9, true)), c.shouldStartPlayback(p(2.0, true))))
        assertEquals(listOf(true, false), listOf(c.shouldContinueLoading(p(11.9)), c.shouldContinueLoading(p(12.0))))
        c.minimo = true
        assertEquals(listOf(true, false), listOf(c.shouldContinueLoading(p(2.9)), c.shouldContinueLoading(p(3.0))))
        c.porElMotor = false
        assertEquals(listOf(false, true), listOf(c.shouldStartPlayback(p(2.4)), c.shouldStartPlayback(p(2.5))))
        assertEquals(true, c.shouldContinueLoading(p(12.0)))
    }
}
