/*
 * Builds archives in memory and feeds them to Dentro.deLasPartes through a reader that returns
 * bytes by position over parts of given sizes. The archives are a stored and a deflated ZIP, a 7z
 * held as Base64 text, a hand-built 7z, and three RAR5 volumes. Each test checks where the video
 * was found, its name, format and length. For compressed entries it reads the video back through
 * Descomprimido and compares it with the generated bytes. Refusals are checked by the exact
 * NoSePuedeVer message.
 */
package com.zaldetec.nativa.motor

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Un vídeo dentro de un comprimido repartido en partes, como lo abre la app (Dentro.deLasPartes y Descomprimido). */
class DentroTest {
    /**
     * The first four bytes are the MKV bytes, so queHay reports mkv. The rest follows a pattern
     * modulo 253, so a misplaced range shows up in the comparisons. 300,000 bytes span three
     * 100,000-byte parts.
     */
    private val video = ByteArray(300_000) { if (it < 4) MKV[it] else ((it * 7) % 253).toByte() }

    /**
     * Returns a whole ZIP archive with the entries in the given order, all written with the same
     * method.
     */
    private fun zip(metodo: Int, vararg entradas: Pair<String, ByteArray>): ByteArray {
        val sal = ByteArrayOutputStream()
        ZipOutputStream(sal).use { z ->
            for ((nombre, datos) in entradas) {
                val e = ZipEntry(nombre).apply { method = metodo }
                // STORED entries must have size and CRC32 set before putNextEntry, or
                // ZipOutputStream rejects them. DEFLATED entries get these computed as they are
                // written.
                if (metodo == ZipEntry.STORED) { e.size = datos.size.toLong(); e.crc = CRC32().apply { update(datos) }.value }
                z.putNextEntry(e); z.write(datos); z.closeEntry()
            }
        }
        // Read after use has closed the stream, so the central directory is already in the bytes.
        return sal.toByteArray()
    }

    /** Lo que hay en el archivo partido en trozos de [parte] bytes, leído por posición total. */
    private fun visto(archivo: ByteArray, parte: Int = 100_000) = runBlocking {
        // Part sizes for the split. For example, 300,000 bytes with parte 100,000 gives [100000,
        // 100000, 100000], and 300,001 bytes would add a last part of 1.
        val tamanos = (0 until archivo.size step parte).map { minOf(parte, archivo.size - it).toLong() }
        // The reader gets a position across all parts and clamps at the end of the array, so a
        // request past the end returns fewer than n bytes.
        Dentro.deLasPartes(tamanos) { pos, n -> archivo.copyOfRange(pos.toInt(), minOf(archivo.size, pos.toInt() + n)) }
    }

    /** Lee [n] bytes desde [desde] de lo descomprimido, como lo pide el motor. */
    private fun leer(d: Descomprimido, desde: Long, n: Int): ByteArray {
        val buf = ByteBuffer.allocate(n)
        var hecho = 0
        // leer may return fewer bytes than asked. The loop therefore repeats from desde + hecho,
        // writing into buf at offset hecho, until n bytes are filled. The last lambda always
        // answers true.
        while (hecho < n) hecho += d.leer(desde + hecho, n - hecho, buf, hecho) { true }
        return buf.array()
    }

    private fun descomprimido(archivo: ByteArray): Descomprimido {
        // Only compressed entries have donde.comprimido. A stored entry gives null, as
        // zipGuardadoDaElTramoDelVideo shows, and the assertion rejects that.
        val c = visto(archivo).donde.comprimido
        assertNotNull(c)
        return Descomprimido(c!!, { pos, n -> archivo.copyOfRange(pos.toInt(), minOf(archivo.size, pos.toInt() + n)) })
    }

    @Test
    fun zipGuardadoDaElTramoDelVideo() {
        val archivo = zip(ZipEntry.STORED, "leeme.txt" to "hola".toByteArray(), "peli.mkv" to video)
        // For a stored entry the video lies inside the archive itself, and desde and largo mark
        // its slice.
        val d = visto(archivo).donde
        assertEquals("peli.mkv", d.nombre)
        assertEquals("mkv", d.formato)
        assertNull(d.comprimido)
        assertArrayEquals(video, archivo.copyOfRange(d.desde.toInt(), (d.desde + d.largo).toInt()))
    }

    @Test
    fun zipComprimidoSeLeeDescomprimiendo() {
        // Sin extensión de vídeo: se reconoce por lo que sale al descomprimir su principio.
        val d = descomprimido(zip(ZipEntry.DEFLATED, "peli.dat" to video))
        assertEquals(video.size.toLong(), d.tamano)
        // A middle range is read first and the start afterwards, so reading backwards after a
        // forward read is covered.
        assertArrayEquals(video.copyOfRange(150_000, 160_000), leer(d, 150_000, 10_000))
        assertArrayEquals(video.copyOfRange(0, 5_000), leer(d, 0, 5_000))
        d.cerrar()
    }

    /** Un 7z sólido (LZMA2) de p7zip con leeme.txt («hola») delante de peli.mkv: hay que saltar lo del primero. */
    @Test
    fun sieteZSolidoSeLeeDescomprimiendo() {
        // The assertions hold only if the peli.mkv in these Base64 bytes decompresses to exactly
        // the generated video.
        val d = descomprimido(Base64.getDecoder().decode(SIETE_Z))
        assertEquals(video.size.toLong(), d.tamano)
        assertArrayEquals(video.copyOfRange(0, 4_000), leer(d, 0, 4_000))
        // This range lies near the end, so everything before it in the solid stream has to be
        // decompressed to reach it.
        assertArrayEquals(video.copyOfRange(250_000, 260_000), leer(d, 250_000, 10_000))
        d.cerrar()
    }

    /** Un 7z guardado con una carpeta BCJ2 (cuatro paquetes) delante de la de peli.mkv (copiado). */
    @Test
    fun sieteZConCarpetaDeVariosPaquetes() {
        // Builds a byte -1 followed by the eight bytes of v, lowest first. It is used for every
        // size in the header below.
        fun n(v: Long) = byteArrayOf(-1) + ByteArray(8) { (v ushr (8 * it)).toByte() }
        // Both names are UTF-16LE, each ending in a zero character. The length given to n counts
        // them plus the 0x00 byte written just before them.
        val nombres = "prog.exe\u0000peli.mkv\u0000".toByteArray(Charsets.UTF_16LE)
        val cab = byteArrayOf(0x01, 0x04, 0x06, 0x00, 0x05, 0x09, 10, 10, 10, 10) + n(video.size.toLong()) +
            byteArrayOf(0x00, 0x07, 0x0B, 0x02, 0x00,
                0x01, 0x14, 0x03, 0x03, 0x01, 0x1B, 0x04, 0x01, 0x00, 0x01, 0x02, 0x03, // BCJ2: 4 entradas, 1 salida
                0x01, 0x01, 0x00, // copiado
                0x0C, 40) + n(video.size.toLong()) +
            byteArrayOf(0x00, 0x00, 0x05, 0x02, 0x11) + n(nombres.size + 1L) + byteArrayOf(0x00) + nombres + byteArrayOf(0x00, 0x00)
        // A 32-byte start. After the fixed opening bytes, offset 12 holds 40 + video.size, the
        // number of bytes between this start and cab. Offset 20 holds cab's length. Both are
        // little-endian.
        val firma = ByteArray(32).also { f ->
            byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C, 0x00, 0x04).copyInto(f)
            ByteBuffer.wrap(f).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(12, 40L + video.size).putLong(20, cab.size.toLong())
        }
        // The layout is the 32-byte start, 40 zero bytes, the video copied as is, then cab. The
        // video is therefore expected at 32 + 40 = 72.
        val d = visto(firma + ByteArray(40) + video + cab).donde
        assertEquals("peli.mkv", d.nombre)
        assertEquals(32L + 40, d.desde)
        assertEquals(video.size.toLong(), d.largo)
    }

    @Test
    fun trabasQueNoDejanVerlo() {
        val cifrado = zip(ZipEntry.STORED, "peli.mkv" to video)
        // El bit 0 de los flags (cifrado) en la cabecera local y en la del directorio central.
        for (i in 0 until cifrado.size - 4) {
            // Scans every 4-byte window for the two signatures. The flag byte is patched at offset
            // 6 after a local signature and at offset 8 after a central one.
            val firma = cifrado.copyOfRange(i, i + 4).toList()
            if (firma == LOCAL) cifrado[i + 6] = 1 else if (firma == CENTRAL) cifrado[i + 8] = 1
        }
        // Each archive must make visto throw NoSePuedeVer with exactly the paired message. The
        // second holds only 5000 bytes of 'a' in a .txt, so it has no video to find.
        for ((archivo, motivo) in listOf(
            cifrado to "el ZIP lleva contraseña",
            zip(ZipEntry.STORED, "leeme.txt" to ByteArray(5000) { 'a'.code.toByte() }) to "no hay ningún vídeo dentro del ZIP",
        )) {
            try {
                visto(archivo)
                fail("se abrió: $motivo")
            } catch (e: NoSePuedeVer) {
                assertEquals(motivo, e.message)
            }
        }
    }

    @Test
    fun queHayPorLosPrimerosBytes() {
        // queHay returns a kind and a format, and bytes it does not recognise give an empty kind.
        assertEquals("video" to "mkv", Dentro.queHay(video))
        assertEquals("comprimido" to "RAR", Dentro.queHay(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)))
        // ISO_8859_1 maps each char to one byte, so the three zeros and the byte 0x18 arrive
        // unchanged.
        assertEquals("video" to "mp4", Dentro.queHay("\u0000\u0000\u0000\u0018ftypisom".toByteArray(Charsets.ISO_8859_1)))
        assertTrue(Dentro.queHay("hola, mundo".toByteArray()).first.isEmpty())
    }

    /** Un RAR5 guardado en tres volúmenes, uno por parte: cada parte da su tramo del vídeo. */
    @Test
    fun rarEnVolumenesDaUnTramoDeCadaParte() {
        // Splits at 120,000 and 240,000, so the last volume carries 60,000 bytes.
        val trozos = listOf(video.copyOfRange(0, 120_000), video.copyOfRange(120_000, 240_000), video.copyOfRange(240_000, video.size))
        // Every volume records the full size. antes is false only for the first volume and despues
        // only for the last (k > 0, k < 2).
        val volumenes = trozos.mapIndexed { k, t -> rar5Volumen("peli.mkv", t, video.size.toLong(), k > 0, k < 2) }
        val visto = runBlocking {
            // This reader also gets the part index k, and pos counts from the start of that part.
            Dentro.deLasPartes(volumenes.map { it.size.toLong() }) { k, pos, n ->
                volumenes[k].copyOfRange(pos.toInt(), minOf(volumenes[k].size, pos.toInt() + n))
            }
        }
        assertEquals("peli.mkv", visto.donde.nombre)
        assertEquals("mkv", visto.donde.formato)
        assertEquals(video.size.toLong(), visto.donde.largo)
        // tramos holds one (start, length) per volume, measured inside that volume. Joining the
        // slices in order must rebuild the whole video.
        val juntos = visto.tramos.mapIndexed { k, (desde, largo) -> volumenes[k].copyOfRange(desde.toInt(), (desde + largo).toInt()) }
        assertArrayEquals(video, juntos.reduce(ByteArray::plus))
    }

    private fun vint(v: Long): ByteArray {
        val o = ByteArrayOutputStream()
        var x = v
        // Seven bits per byte, lowest first, with the high bit set while more follow. For example,
        // 300 gives 0xAC then 0x02, and 0 gives a single 0x00 because of do-while.
        do { val b = (x and 0x7F).toInt(); x = x ushr 7; o.write(if (x != 0L) b or 0x80 else b) } while (x != 0L)
        return o.toByteArray()
    }

    /** Una cabecera de RAR5: CRC32, tamaño y campos. */
    private fun cabecera(vararg campos: Long, cola: ByteArray = ByteArray(0)): ByteArray {
        // Each field becomes a vint and cola is appended raw. reduce needs at least one field.
        val cuerpo = campos.map { vint(it) }.reduce(ByteArray::plus) + cola
        val t = vint(cuerpo.size.toLong()) + cuerpo
        // The CRC32 covers the size vint and the body, and is written as four little-endian bytes
        // in front of them.
        val crc = CRC32().apply { update(t) }.value
        return ByteArray(4) { (crc ushr (8 * it)).toByte() } + t
    }

    /** Un volumen de RAR5 con el trozo guardado (sin comprimir) de [nombre]. */
    private fun rar5Volumen(nombre: String, trozo: ByteArray, real: Long, antes: Boolean, despues: Boolean): ByteArray {
        val n = nombre.toByteArray()
        // Flag 2 is always set. 8 is added when antes is true, and 0x10 when despues is true.
        val flags = 2L or (if (antes) 8L else 0L) or (if (despues) 0x10L else 0L)
        // tipo 2 (archivo): flags, datos, flags del archivo, tamaño real, atributos, método (0: guardado), sistema, nombre
        return byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00) + cabecera(1, 0, 1) +
            cabecera(2, flags, trozo.size.toLong(), 0, real, 0, 0, 0, n.size.toLong(), cola = n) + trozo +
            cabecera(5, 0, if (despues) 1 else 0)
    }

    companion object {
        /**
         * MKV opens the generated video, and LOCAL and CENTRAL are the signatures searched for in
         * trabasQueNoDejanVerlo.
         */
        private val MKV = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())
        private val LOCAL = listOf<Byte>(0x50, 0x4B, 0x03, 0x04)
        private val CENTRAL = listOf<Byte>(0x50, 0x4B, 0x01, 0x02)
        private const val SIETE_Z =
            "N3q8ryccAARA9a483AEAAAAAAAAhAAAAAAAAAAjwAqfkk+MBZl0ANBvJzUR20ea6xf0BSqOP/qmaYfnOIer6uE+LvvdnSrji1+NjDJ8FdUqegKsr8UwiaFE9O/oH5u+uWLq9Q9kddkB6bsQoClvuIaFfl6VJpJ0/j7WcREJfsUdVyXPRCGP9VcM0wKQJJLQlOQoYYq/pu7ysoAb1BkmK0TfxvgKz+bCXH294Tmbd1/MJKrbZ91W55YIHs4CaKojavXeDwrrrxSbW5JeyKTfR+UysO/nvSuugx4KUbA9teoIOurnoq0vDaIXYvA3WGe5DjgWCoI2B/4ZnRbo0q3dgaiZpQaMPw6gtZ0pbcguxbnqUDWirY0EUJioC6ImNHiXC6SiinbTVO9OLlvo0xp2yqGjGdUkvZJzUHWFTQUZVsR8PTAtTwwo6G6kjfsswggxYYQP4CDfNb2J8qHRRpHgTjMdYC9SGuOFVM6yi9eB+l6bd8tFpEoZCEz1noET4Ny1g3etysuRG9lTgyiWzAAAAAIEzB64P1TpB1Jck0/6zcBaxb1cKc7s9c+2kFUutXPE3NUDtPqI+sm1XX7+vkTq9mmiWvw5x10nKBrYJauNXfhyVTz2TNRdLx+/4tw0OCilD29lKUVHPwt1Qcv5iVrAHHEnhB9SuHaIXAAAAABcGgW4BCW4ABwsBAAEjAwEBBV0AEAAADH4KAbI2/QAAAA=="
    }
}
