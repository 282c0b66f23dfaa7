/*
 * Tests the encrypted block file: CajaLocal.Escritor writes a download in blocks and can resume
 * one that was cut, and CajaLocal.Lector reads any range back. A second test flips one byte on
 * disk and expects that block's read to fail while the next block still reads correctly. leer
 * opens a fresh Lector for each read and always closes it.
 */
package com.zaldetec.nativa.addons.local

import com.zaldetec.nativa.Anfitrion
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CajaLocalTest {
    /**
     * Two full 1048576-byte blocks plus 300000 bytes, so the last block is partial.
     */
    private val tamano = 2 * 1048576 + 300_000
    /**
     * A fixed seed gives the same bytes on every run.
     */
    private val orig = Random(7).nextBytes(tamano)

    private fun leer(f: File, pos: Long, largo: Int): ByteArray {
        val l = CajaLocal.Lector(f)
        try {
            val dst = ByteBuffer.allocate(largo)
            // The read must return the whole length asked for.
            assertEquals(largo, l.leer(pos, largo, dst, 0))
            return dst.array()
        } finally { l.cerrar() }
    }

    /** A download cut mid-block resumes from the last whole block (key from the AndroidKeyStore); reads at any offset give the original bytes, across blocks. */
    @Test
    fun cortadaSigueYSeLeeASaltos() {
        Anfitrion.instalarAlmacen()
        val f = File.createTempFile("caja", ".bin").apply { deleteOnExit() }
        // Stops 5000 bytes into the second block; soltar leaves the file resumable.
        CajaLocal.Escritor(f, tamano.toLong()).apply { escribir(orig, 0, 1048576 + 5000); soltar() }
        val segundo = CajaLocal.Escritor(f, tamano.toLong())
        // The partial block is thrown away, so resuming starts at the block boundary.
        assertEquals(1048576L, segundo.desde)
        segundo.escribir(orig, 1048576, tamano - 1048576)
        segundo.acabar()
        assertEquals(tamano.toLong(), CajaLocal.Lector(f).let { it.tamano.also { _ -> it.cerrar() } })
        // Offsets at the start, 10 bytes before the first boundary (the 5000 bytes cross it), and
        // near the end, where largo is 1000.
        for (pos in listOf(0, 1048576 - 10, 2 * 1048576 + 299_000)) {
            val largo = minOf(5000, tamano - pos)
            assertArrayEquals(orig.copyOfRange(pos, pos + largo), leer(f, pos.toLong(), largo))
        }
    }

    /** A byte changed on disk makes its block unreadable, not wrong. */
    @Test
    fun alteradaNoSeLee() {
        Anfitrion.instalarAlmacen()
        val f = File.createTempFile("caja", ".bin").apply { deleteOnExit() }
        CajaLocal.Escritor(f, tamano.toLong()).apply { escribir(orig, 0, tamano); acabar() }
        // XORs a byte near the start of the file with 0x55 and writes it back.
        RandomAccessFile(f, "rw").use { it.seek(100); val b = it.read(); it.seek(100); it.write(b xor 0x55) }
        assertTrue(runCatching { leer(f, 10, 10) }.isFailure)
        assertArrayEquals(orig.copyOfRange(1048576, 1048586), leer(f, 1048576, 10))
    }
}
