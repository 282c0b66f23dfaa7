package com.zaldetec.nativa.usenet

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.zip.CRC32
import kotlin.concurrent.thread

/** Un servidor NNTP mínimo en 127.0.0.1: saludo, cuenta «yo»/«bien», STAT, BODY de [articulos] y QUIT; apunta cada orden. */
internal class ServidorNntp {
    val articulos = HashMap<String, ByteArray>()
    val ordenes: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val puerto get() = socket.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) {
                    s.use {
                        val ent = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                        val sal = s.getOutputStream()
                        fun di(t: String) { sal.write("$t\r\n".toByteArray(Charsets.ISO_8859_1)); sal.flush() }
                        di("200 hola")
                        while (true) {
                            val l = ent.readLine() ?: break
                            ordenes += l.substringBefore(' ')
                            val id = l.substringAfter('<').substringBefore('>')
                            when {
                                l.startsWith("AUTHINFO USER") -> di("381 la clave")
                                l.startsWith("AUTHINFO PASS") -> di(if (l.endsWith(" bien")) "281 dentro" else "481 no")
                                l.startsWith("STAT") -> di(if (id in articulos) "223 0 <$id>" else "430 no esta")
                                l.startsWith("BODY") -> articulos[id]
                                    ?.let { sal.write("222 0 articulo\r\n".toByteArray() + it + ".\r\n".toByteArray()); sal.flush() }
                                    ?: di("430 no esta")
                                l.startsWith("QUIT") -> { di("205 adios"); break }
                                else -> di("500 que")
                            }
                        }
                    }
                }
            }
        }
    }

    fun cerrar() = socket.close()

    companion object {
        val MKV = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())

        /** Un artículo yEnc con el trozo [desde, desde + datos.size) de [nombre], un archivo de [total] bytes en partes de [parte]. */
        fun yenc(nombre: String, total: Int, desde: Int, datos: ByteArray, parte: Int, crc: Long = CRC32().apply { update(datos) }.value): ByteArray {
            val out = ByteArrayOutputStream()
            out.write("=ybegin part=${desde / parte + 1} line=128 size=$total name=$nombre\r\n=ypart begin=${desde + 1} end=${desde + datos.size}\r\n".toByteArray())
            var col = 0
            for (b in datos) {
                var c = (b.toInt() + 42) and 0xFF
                // Se escapan NUL, LF, CR, «=» y el «.» de principio de línea (para no doblarlo en NNTP).
                if (c == 0 || c == 10 || c == 13 || c == 61 || (c == 46 && col == 0)) { out.write(61); c = (c + 64) and 0xFF; col++ }
                out.write(c)
                if (++col >= 128) { out.write("\r\n".toByteArray()); col = 0 }
            }
            if (col > 0) out.write("\r\n".toByteArray())
            out.write("=yend size=${datos.size} part=${desde / parte + 1} pcrc32=%08x\r\n".format(crc).toByteArray())
            return out.toByteArray()
        }
    }
}
