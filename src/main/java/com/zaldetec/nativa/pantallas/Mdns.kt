package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.math.min

/**
 * Descubrimiento por mDNS/DNS-SD puro (RFC 6762/6763): multicast Kotlin, sin librerías.
 *
 * Si al posicionar una instancia (PTR→SRV→TXT) todavía falta la dirección, se pide
 * directamente el A del host anunciado en la SRV.
 */
internal object Mdns {
    const val PUERTO = 5353
    const val GRUPO = "224.0.0.251"
    const val PTR = 12
    const val TXT = 16
    const val A = 1
    const val SRV = 33

    /** Servicio detectado en la red local (mDNS/DNS-SD). */
    class Aparato(
        val instancia: String,
        val nombre: String,
        val direccion: String,
        val puerto: Int,
        val txt: Map<String, String>,
    )

    /** Registro DNS reducido. tipos: 1=A, 12=PTR, 16=TXT, 33=SRV. */
    class Registro(val nombre: String, val tipo: Int, val valor: Any) // A→String, PTR→String, TXT→Map, SRV→Pair(puerto, target)

    private fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    /**
     * Lee un nombre de dominio (etiquetas + punteros con compresión) desde [inicio]. Devuelve nombre y nuevo índice.
     * Lanza una excepción si el nombre está roto.
     */
    private fun leerNombre(b: ByteArray, inicio: Int, profundidad: Int = 0): Pair<String, Int> {
        val partes = ArrayList<String>()
        var i = inicio
        while (true) {
            // Each followed pointer adds one level, so a chain of pointers that loops back on
            // itself fails here instead of recursing forever.
            if (i >= b.size || profundidad > 20) error("nombre roto")
            val len = b[i].toInt() and 0xFF
            when {
                len == 0 -> return Pair(partes.joinToString("."), i + 1)
                len and 0xC0 == 0xC0 -> { // puntero a otro sitio del mensaje
                    if (i + 1 >= b.size) error("nombre roto")
                    // A pointer's offset is its low 14 bits. For example, bytes C0 0C point to
                    // offset 12, the first name after the header.
                    val dirPuntero = ((len and 0x3F) shl 8) or (b[i + 1].toInt() and 0xFF)
                    val resto = leerNombre(b, dirPuntero, profundidad + 1).first
                    if (resto.isNotEmpty()) partes.add(resto)
                    // A pointer always ends the name, so parsing continues two bytes after the
                    // pointer, not where the pointer led.
                    return Pair(partes.joinToString("."), i + 2)
                }
                else -> {
                    if (i + 1 + len > b.size) error("nombre roto")
                    partes.add(String(b, i + 1, len, Charsets.UTF_8))
                    i += 1 + len
                }
            }
        }
    }

    /** Parsea un datagrama mDNS y devuelve sus registros útiles (A/PTR/TXT/SRV). */
    fun leer(data: ByteArray): List<Registro> {
        // The top bit of byte 2 is the response flag. Queries from other hosts are ignored.
        if (data.size < 12 || data[2].toInt() and 0x80 == 0) return emptyList() // solo respuestas
        val qdcount = u16(data, 4)
        // Answer, authority and additional records are parsed the same way, as one sequence.
        val todos = u16(data, 6) + u16(data, 8) + u16(data, 10)
        var i = 12
        // Saltar preguntas: nombre + type + class.
        repeat(qdcount) {
            // The extra 4 bytes skip the question's type and class.
            i = leerNombre(data, i).second + 4
        }
        val out = ArrayList<Registro>()
        repeat(todos) {
            val r = leerNombre(data, i)
            val nombre = r.first
            i = r.second
            // A record cut short ends parsing, and the records read so far are kept.
            if (i + 10 > data.size) return out
            val tipo = u16(data, i)
            val rdlen = u16(data, i + 8)
            i += 10 // type(2) + class(2) + ttl(4) + rdlength(2)
            if (i + rdlen > data.size) return out
            val valor: Any? = try {
                when (tipo) {
                    A -> if (rdlen == 4) InetAddress.getByAddress(data.copyOfRange(i, i + 4)).hostAddress else null
                    PTR -> leerNombre(data, i).first
                    TXT -> {
                        val mapa = LinkedHashMap<String, String>()
                        var t = i
                        while (t < i + rdlen) {
                            val len = data[t].toInt() and 0xFF
                            // Entry length is clamped to the end of the rdata. Advancing by the
                            // full length still ends the loop.
                            val entrada = String(data, t + 1, min(len, i + rdlen - t - 1), Charsets.UTF_8)
                            t += 1 + len
                            if (entrada.isNotEmpty()) {
                                // Keys are lowercased. An entry without '=' maps to an empty
                                // value, and a repeated key keeps its last value.
                                mapa[entrada.substringBefore('=').lowercase()] = entrada.substringAfter('=', "")
                            }
                        }
                        mapa
                    }
                    SRV -> {
                        val puerto = u16(data, i + 4)
                        val target = leerNombre(data, i + 6).first
                        Pair(puerto, target)
                    }
                    else -> null
                }
            } catch (e: Exception) {
                // A record that fails to decode is skipped, and the index still advances by rdlen.
                null
            }
            if (valor != null) out.add(Registro(nombre.trimEnd('.'), tipo, valor))
            i += rdlen
        }
        return out
    }

    private fun nombre(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        for (etiqueta in s.trimEnd('.').split('.')) {
            val bytes = etiqueta.toByteArray(Charsets.UTF_8)
            // A label holds at most 63 bytes, because the two top bits of a length byte mark a
            // pointer.
            val cutBytes = if (bytes.size > 63) bytes.copyOf(63) else bytes
            out.write(cutBytes.size)
            out.write(cutBytes)
        }
        out.write(0)
        return out.toByteArray()
    }

    /** Pregunta simple (clase IN con bit de respuesta unicast). Por defecto PTR; para pedir
     *  un host concreto (instancia SRV→A) se pide type=A con el nombre del target. */
    fun pregunta(s: String, tipo: Int = PTR): ByteArray =
        byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            nombre(s) + byteArrayOf((tipo shr 8).toByte(), tipo.toByte(), (0x80.toByte()), 1)

    /** Interfaces útiles: activas, con multicast y al menos una IPv4, sin loopback. */
    private fun interfaces(): List<NetworkInterface> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces()).orEmpty().filter {
            try {
                it.isUp && !it.isLoopback && it.supportsMulticast() &&
                    Collections.list(it.inetAddresses).any { d -> d is Inet4Address }
            } catch (e: Exception) {
                false
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Lanza la pregunta y captura respuestas hasta `timeoutMs`. Invoca `alEncontrar` por cada aparato.
     * Con [destinosUnicast] la pregunta va por unicast a esas direcciones; sin destinos, por multicast
     * en cada interfaz.
     */
    fun buscar(
        servicio: String,
        timeoutMs: Long = 2500,
        destinosUnicast: List<InetSocketAddress>? = null,
        alEncontrar: ((Aparato) -> Unit)? = null,
    ): List<Aparato> {
        val serv = servicio.lowercase().trimEnd('.')
        val ptrNombres = LinkedHashSet<String>()
        val srv = HashMap<String, Pair<Int, String>>()
        val txt = HashMap<String, Map<String, String>>()
        val aRecs = HashMap<String, String>()
        val found = LinkedHashMap<String, Aparato>()
        val preguntadoA = HashSet<String>()
        // The socket is bound to an ephemeral port, not 5353, so it only receives answers sent
        // directly back to that port.
        val socket = MulticastSocket(InetSocketAddress(0))
        try {
            // A short receive timeout keeps the loop from overrunning fin and lets the resend
            // check run.
            socket.soTimeout = 200
            try {
                socket.timeToLive = 255
            } catch (e: Exception) {
            }
            val ifaces = if (destinosUnicast == null) interfaces() else emptyList()
            fun enviar(bs: ByteArray) {
                if (destinosUnicast != null) {
                    // Unicast: sin NetworkInterface, la ruta del sistema elige.
                    for (d in destinosUnicast) {
                        try {
                            socket.send(DatagramPacket(bs, bs.size, d))
                        } catch (e: Exception) {
                        }
                    }
                    return
                }
                val grupo = InetSocketAddress(GRUPO, PUERTO)
                // With no usable interface, one send goes out by the default route.
                if (ifaces.isEmpty()) {
                    try {
                        socket.send(DatagramPacket(bs, bs.size, grupo))
                    } catch (e: Exception) {
                    }
                }
                for (ni in ifaces) {
                    try {
                        // The interface is selected before each send so the question leaves
                        // through every interface.
                        socket.networkInterface = ni
                        socket.send(DatagramPacket(bs, bs.size, grupo))
                    } catch (e: Exception) {
                    }
                }
            }
            enviar(pregunta(serv))
            val ahora = System.currentTimeMillis()
            val fin = ahora + timeoutMs
            // Un reenvío de la pregunta a mitad de la espera (como mucho al cabo de un segundo).
            var prox: Long? = ahora + minOf(1000L, timeoutMs / 2)
            val buf = ByteArray(9000)
            while (System.currentTimeMillis() < fin) {
                if (prox != null && System.currentTimeMillis() >= prox) {
                    enviar(pregunta(serv))
                    prox = null // un solo reenvío
                }
                val dp = DatagramPacket(buf, buf.size)
                val recibido = try {
                    socket.receive(dp)
                    true
                } catch (e: Exception) {
                    false
                }
                if (recibido) {
                    val registros = try {
                        // The buffer is reused, so only the received bytes are copied out.
                        leer(dp.data.copyOf(dp.length))
                    } catch (e: Exception) {
                        emptyList()
                    }
                    for (r in registros) {
                        val rn = r.nombre.lowercase()
                        when (r.tipo) {
                            // PTR records are kept only when they answer the queried service.
                            PTR -> if (rn == serv) ptrNombres.add((r.valor as String).trimEnd('.'))
                            SRV -> srv[rn] = r.valor as Pair<Int, String>
                            TXT -> txt[rn] = r.valor as Map<String, String>
                            // The first address seen for a host wins.
                            A -> aRecs.putIfAbsent(rn, r.valor as String)
                        }
                    }
                }
                // Posicionar cada instancia cuyo PTR+SRV+TXT ya llegaron. Si faltan SRV o TXT, se piden
                // una vez; si falta la A, se pide el A del host directamente.
                for (inst in ptrNombres.toList()) {
                    val ik = inst.lowercase()
                    if (ik in found) continue
                    val s = srv[ik]
                    if (s == null || txt[ik] == null) {
                        // One set tracks both kinds of request. SRV/TXT requests are keyed by
                        // instance name and A requests by "A:" plus the target, so each is sent at
                        // most once.
                        if (preguntadoA.add(ik)) {
                            enviar(pregunta(inst, SRV))
                            enviar(pregunta(inst, TXT))
                        }
                        continue
                    }
                    val (puerto, target) = s
                    val direccion = aRecs[target.lowercase().trimEnd('.')]
                    if (direccion == null) {
                        if (preguntadoA.add("A:$target")) enviar(pregunta(target, A))
                        continue
                    }
                    // For example, instance "Sala._x._tcp.local" with service "_x._tcp.local"
                    // gives "Sala".
                    val nombre = if (ik.endsWith(".$serv")) inst.dropLast(serv.length + 1) else inst
                    val d = txt[ik].orEmpty()
                    // A non-empty "fn" TXT value overrides the name taken from the instance.
                    val a = Aparato(inst, d["fn"]?.takeIf { it.isNotEmpty() } ?: nombre, direccion, puerto, d)
                    found[ik] = a
                    if (alEncontrar != null) {
                        try {
                            // Exceptions from the callback are swallowed so discovery continues.
                            alEncontrar(a)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            return found.values.toList()
        } finally {
            socket.close()
        }
    }
}
