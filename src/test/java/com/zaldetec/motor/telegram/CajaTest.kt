package com.zaldetec.motor.telegram

import com.zaldetec.nativa.Anfitrion
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CajaTest {
    /** Lo cerrado se abre igual; un byte tocado no pasa la etiqueta de GCM. */
    @Test
    fun cierraYAbre() {
        Anfitrion.instalarAlmacen()
        val claro = "la llave del motor".toByteArray()
        val cerrado = Caja.INSTANCE.cerrar(claro)
        assertEquals(12 + claro.size + 16, cerrado.size)
        assertArrayEquals(claro, Caja.INSTANCE.abrir(cerrado))
        cerrado[20] = (cerrado[20] + 1).toByte()
        assertThrows(javax.crypto.AEADBadTagException::class.java) { Caja.INSTANCE.abrir(cerrado) }
    }

    /** La llave del motor se guarda cerrada en motor_llave y es la misma la segunda vez; si el fichero se rompe, se hace otra. */
    @Test
    fun llaveDelMotor() {
        Anfitrion.instalarAlmacen()
        val carpeta = Files.createTempDirectory("motor").toFile()
        val llave = Grammers.llaveDe(carpeta.path)
        assertEquals(64, llave.length)
        val guardada = File(carpeta, "motor_llave")
        val crudo = String(llave.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.ISO_8859_1)
        assertEquals(12 + 32 + 16L, guardada.length())
        assertFalse(String(guardada.readBytes(), Charsets.ISO_8859_1).contains(crudo))
        assertEquals(llave, Grammers.llaveDe(carpeta.path))
        guardada.writeBytes(ByteArray(40))
        assertNotEquals(llave, Grammers.llaveDe(carpeta.path))
        carpeta.deleteRecursively()
    }
}
