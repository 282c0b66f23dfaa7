/*
 * Cuts an incoming MPEG-TS packet stream into segments at key frames of a reference stream and
 * serves the newest segments as an HLS playlist. paquete() is the entry point: it reads the PAT
 * and PMT to choose the reference PID and the audio routing, copies packets into the segment being
 * built, and holds other audio PES in a queue until the reference clock passes their PTS. One
 * non-AAC track can instead go through a converter whose AAC output is repacketized here. On each
 * reference PES header, cabeza() and avanzar() either keep appending or close the segment through
 * cerrar() into a bounded deque, which lista() and trozo() then read. Most public methods lock the
 * instance, and after soltar() further packets and cuts are ignored.
 */
package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.ceil

/**
 * Reempaqueta un flujo MPEG-TS en trozos partidos por claves de video
 * (tiempos de PTS en 90 kHz) y publica los ultimos como una playlist HLS.
 *
 * audioN elige que pista de audio conservar cuando hay varias (-1 = todas;
 * si no, indice entre los PID de audio ordenados).
 */
class Troceador(
    /** Trozos que se conservan. */
    private val ventana: Int = 8,
    /** Cuantos trozos se listan en la playlist. */
    private val enLista: Int = 5,
    private val audioN: Int = -1,
    /** Da el conversor a AAC para un codec, o null si no hay. */
    private val fabrica: ((String) -> AudioAparte?)? = null,
    private val ritmo: Boolean = false,
    private val ahora: () -> Long = { System.currentTimeMillis() },
    private val minSeg: Double = 2.0,
    private val iniciales: Int = 3,
    private val maxSeg: Double = 5.8
) {
    /** Codecs del programa y arreglos aplicados. */
    @Volatile
    var descripcion: String = ""
        private set

    // n is the sequence number, seg the duration in seconds, salto marks a discontinuity before
    // this piece, and seVe is the wall-clock millisecond from which lista() lists it; seVe is
    // mutable because cerrar() can pull it earlier.
    class Trozo(val n: Long, val datos: ByteArray, val seg: Double, val salto: Boolean, var seVe: Long)

    private val trozos = ArrayDeque<Trozo>()
    private val idr = AIdr()
    // Next sequence number; mayor is the longest duration seen, which feeds TARGETDURATION.
    private var siguiente: Long = 0
    private var mayor = 0.0

    // Volatile because msDesdeElUltimo() reads it without taking the lock.
    @Volatile
    private var hechoEn = 0L

    private var soltado = false

    // PMT PID taken from the PAT; refPid and refTipo identify the stream whose headers decide the
    // cuts.
    private var pmtPid = -1
    private var refPid = -1
    private var refTipo = 0
    // quitar holds audio PIDs dropped outright, and pidConv is the PID sent through conv.
    private var quitar = emptySet<Int>()
    private var pidConv = -1
    private var conv: AudioAparte? = null
    private var pesBuf: ByteArrayOutputStream? = null
    private var pesFalta = -1      // octetos del PES de audio aun por leer
    private var pesPts = -1L
    // Continuity counter for the packets generated in meterAac, kept across calls.
    private var ccConv = 0
    // cola holds finished audio PES waiting for the reference clock, abiertos holds one PES per
    // PID still being assembled, and audiosCola lists the PIDs routed that way.
    private val cola = ArrayList<Bloque>()
    private var colaBytes = 0
    private val abiertos = HashMap<Int, Bloque>()
    private var audiosCola = emptySet<Int>()

    // Latest PAT and filtered PMT, written at the head of every new segment.
    private var pat: ByteArray? = null
    private var pmt: ByteArray? = null
    // Segment in progress; null before the first key frame and right after cerrar().
    private var act: ByteArrayOutputStream? = null
    private var iniT = 0L
    private var salto = false
    // Count of discontinuity segments already evicted from the deque, so the playlist's
    // discontinuity sequence keeps growing.
    private var saltosFuera = 0L
    // Last measured duration, used as the length when a segment has to be closed early.
    private var ultSeg = 0.0
    private var sinClave = 0

    /** Momento en que se hace visible el ultimo trozo. */
    private var ultimoSeVe = 0L
    // Duration in milliseconds of the last closed piece, used for pacing.
    private var ultimoDura = 0L

    // One complete audio PES kept as raw TS packets, with its PTS.
    class Bloque(val pts: Long, val datos: ByteArrayOutputStream)

    /**
     * Indica si hay que arreglar un trozo: video que no vale, audio ac3 o
     * mp2, o H.264 sin imagen IDR.
     */
    @Synchronized
    fun hayQueArreglar(trozo: ByteArray): Boolean {
        /**
         * An "eac3" description also matches here, because it contains "ac3".
         */
        if (imagenNoVale || Pattern.compile("ac3|mp2").matcher(descripcion).find()) return true
        return refTipo == 0x1B && idr.sinIdr(trozo, refPid)
    }

    /** Procesa un paquete TS de 188 octetos que empieza en bs[off]. */
    @Synchronized
    fun paquete(bs: ByteArray, off: Int) {
        if (soltado) return
        if (unsignedByte(bs, off).toInt() != 0x47) return
        // Infix operators are applied left to right: (b1 and 0x1F) shl 8 or b2, so bytes 0x41 0x00
        // give PID 0x100 with the unit-start flag set.
        val pid = unsignedByte(bs, off + 1) and 0x1F shl 8 or unsignedByte(bs, off + 2)
        val inicio = unsignedByte(bs, off + 1) and 0x40 != 0
        if (pid in quitar) return
        // The order of these branches matters: converted audio, then queued audio, then the PMT,
        // which is replaced by a filtered copy; everything else goes straight into the current
        // segment, and it is dropped while act is null.
        when {
            pid == pidConv -> acumular(bs, off, inicio)
            pid in audiosCola -> encolar(bs, off, pid, inicio)
            inicio && pid == pmtPid -> {
                leerPmt(bs, off)
                val filtrada = sinAudios(bs, off)
                pmt = filtrada
                act?.write(filtrada)
            }
            else -> {
                if (inicio && pid == 0) {
                    // The raw PAT is stored so that each new segment starts with it.
                    pat = bs.copyOfRange(off, off + 188)
                    leerPat(bs, off)
                } else if (inicio && pid == refPid) cabeza(bs, off)
                act?.write(bs, off, 188)
            }
        }
    }

    // Reads only the first section in the packet; fin stops before the 4-byte CRC, and the first
    // entry with a nonzero program number gives the PMT PID.
    private fun leerPat(bs: ByteArray, off: Int) {
        val carga = carga(bs, off)
        if (carga < 0 || carga >= off + 188) return
        // Skips the pointer field to reach the table.
        val tabla = carga + 1 + unsignedByte(bs, carga)
        if (tabla + 12 > off + 188 || unsignedByte(bs, tabla) != 0) return
        val fin = minOf(tabla + 3 + (unsignedByte(bs, tabla + 1) and 0xF shl 8 or unsignedByte(bs, tabla + 2)) - 4, off + 188)
        var o = tabla + 8
        while (o + 4 <= fin) {
            val numero = bs[o].toInt() and 0xFF shl 8 or unsignedByte(bs, o + 1)
            if (numero != 0) {
                pmtPid = (unsignedByte(bs, o + 2) and 0x1F shl 8) or unsignedByte(bs, o + 3)
                return
            }
            o += 4
        }
    }

    // True when the reference is MPEG-1/2 video or MPEG-4 part 2.
    val imagenNoVale: Boolean
        @Synchronized get() = refTipo == 1 || refTipo == 2 || refTipo == 0x10

    private fun leerPmt(bs: ByteArray, off: Int) {
        val carga = carga(bs, off)
        if (carga < 0 || carga >= off + 188) return
        val tabla = carga + 1 + unsignedByte(bs, carga)
        if (tabla + 12 > off + 188 || unsignedByte(bs, tabla) != 2) return
        val fin = minOf(tabla + 3 + (unsignedByte(bs, tabla + 1) and 0xF shl 8 or unsignedByte(bs, tabla + 2)) - 4, off + 188)
        // Entries start after the program_info descriptors; each entry is 5 bytes plus its own
        // descriptor loop.
        var o = tabla + 12 + (unsignedByte(bs, tabla + 10) and 0xF shl 8 or unsignedByte(bs, tabla + 11))
        val etiquetas = mutableListOf<String>()
        val audios = mutableListOf<Int>()
        val audioPorPid = HashMap<Int, String>()
        var videoPid = -1
        var audioPid = -1
        var videoTipo = 0
        var audioTipo = 0
        while (o + 5 <= fin) {
            val tipo = unsignedByte(bs, o)
            val epid = (unsignedByte(bs, o + 1) and 0x1F shl 8) or unsignedByte(bs, o + 2)
            val largo = (unsignedByte(bs, o + 3) and 0xF shl 8) or unsignedByte(bs, o + 4)
            var etmp = -1
            // For private streams (type 6), DVB descriptor tags 0x6A and 0x7A mark AC-3 and
            // E-AC-3.
            if (tipo == 6) {
                var e = o + 5
                val eFin = minOf(e + largo, fin)
                while (e + 2 <= eFin) {
                    val id = unsignedByte(bs, e)
                    if (id == 0x6A || id == 0x7A) etmp = id
                    e += 2 + unsignedByte(bs, e + 1)
                }
            }
            val etiqueta = when {
                tipo == 0x1B -> "h264"
                tipo == 0x24 -> "hevc"
                tipo == 0x02 || tipo == 0x01 -> "mpeg2"
                tipo == 0x10 -> "mpeg4"
                tipo == 0x0F || tipo == 0x11 -> "aac"
                tipo == 0x03 || tipo == 0x04 -> "mp2"
                tipo == 0x81 || etmp == 0x6A -> "ac3"
                tipo == 0x87 || etmp == 0x7A -> "eac3"
                else -> ""
            }
            if (etiqueta.isNotEmpty()) etiquetas.add(etiqueta)
            // Only the first video entry is kept as the reference candidate.
            if (etiqueta in setOf("h264", "hevc", "mpeg2", "mpeg4") && videoPid < 0) {
                videoPid = epid; videoTipo = tipo
            }
            if (etiqueta in setOf("aac", "mp2", "ac3", "eac3")) {
                audios.add(epid)
                audioPorPid[epid] = etiqueta
                if (audioPid < 0) {
                    audioPid = epid; audioTipo = tipo
                }
            }
            o += 5 + largo
        }
        descripcion = etiquetas.joinToString("+")
        var audioPedido = audioPid
        // Example: audios [0x102, 0x101, 0x103] with audioN 5 is coerced to index 2 of the sorted
        // list, which gives 0x103; the other PIDs go to quitar. With a single track audioN has no
        // effect.
        if (audioN >= 0 && audios.size > 1) {
            val elegida = audios.sorted()[audioN.coerceIn(audios.indices)]
            audioPedido = elegida
            quitar = (audios.toSet() - elegida)
        } else if (audios.isNotEmpty()) audioPedido = audios[0]
        val codecElegido = audioPorPid[audioPedido]
        // El audio elegido que no es AAC se pasa por el conversor si lo hay.
        if (conv == null && fabrica != null && codecElegido != null && codecElegido != "aac") {
            val nuevo = fabrica.invoke(codecElegido)
            if (nuevo != null) {
                conv = nuevo
                pidConv = audioPedido
                descripcion += " (audio a AAC)"
            }
        } else if (conv != null) descripcion += " (audio a AAC)"
        // The reference is the first video entry if there is one; otherwise it is the first audio
        // in PMT order, not the track chosen above.
        when {
            videoPid >= 0 -> { refPid = videoPid; refTipo = videoTipo }
            audioPid >= 0 -> { refPid = audioPid; refTipo = audioTipo }
        }
        // Every audio track that is not the reference, not converted and not dropped waits in the
        // queue.
        audiosCola = (audios.filter { it != refPid && it != pidConv && it !in quitar }).toSet()
    }

    /** Inicio de carga util de un paquete, o -1 si no lleva. */
    private fun carga(bs: ByteArray, off: Int): Int {
        // adaptation_field_control: bit 0 means a payload is present and bit 1 means an adaptation
        // field is present. For example, 0x30 gives c = 3 and a payload at off + 5 + the field
        // length.
        val c = unsignedByte(bs, off + 3) shr 4 and 0x3
        if (c and 1 == 0) return -1
        return if (c and 2 != 0) off + 5 + unsignedByte(bs, off + 4) else off + 4
    }

    private fun unsignedByte(bs: ByteArray, i: Int) = bs[i].toInt() and 0xFF

    private fun avanzar(dts: Long, pts: Long, clave: Boolean) {
        val actual = act
        if (actual == null) {
            // Before the first segment exists, it opens at the first key frame or after 301
            // headers with none; queued audio older than that point is thrown away.
            if (clave || ++sinClave > 300) {
                abrir(dts)
                volcar(pts, false)
            }
            return
        }
        // Masking to 33 bits survives the PTS wrap: iniT 0x1FFFFFF00 and dts 0x100 give 0x200
        // ticks, about 0.0057 s.
        val seg = (dts - iniT and 0x1FFFFFFFFL) / 90000.0
        // A jump of more than 30 s counts as a discontinuity: the whole queue is flushed, the
        // segment is closed with the last duration (or 4.0), and a new one opens.
        if (seg > 30) {
            volcarTodo()
            cerrar(if (ultSeg > 0) ultSeg else 4.0)
            salto = true
            abrir(dts)
            return
        }
        // && binds tighter than ||. With minSeg 2, a key frame at 1.5 s does not cut, while any
        // header at 5.8 s or later does, as does a buffer over 24 MiB. Queued audio up to pts goes
        // into the old segment first.
        if (clave && seg >= minSeg || seg >= maxSeg || actual.size() > 24 * 1024 * 1024) {
            volcar(pts, true)
            cerrar(seg)
            abrir(dts)
        } else {
            ultSeg = seg
            volcar(pts, true)
        }
    }

    private fun cabeza(bs: ByteArray, off: Int) {
        // random_access_indicator: an adaptation field is present, its length is nonzero and flag
        // 0x40 is set.
        val valla = (unsignedByte(bs, off + 3) shr 4 and 0x2) != 0 && unsignedByte(bs, off + 4) > 0 &&
                unsignedByte(bs, off + 5) and 0x40 != 0
        val carga = carga(bs, off)
        if (carga < 0 || carga + 14 > off + 188) return
        if (unsignedByte(bs, carga) != 0 || unsignedByte(bs, carga + 1) != 0 || unsignedByte(bs, carga + 2) != 1) return
        val tipo = unsignedByte(bs, carga + 7) shr 6
        // PTS_DTS_flags must be 2 (PTS only) or 3 (PTS and DTS); the DTS follows the PTS at +14.
        if (tipo < 2) return
        val pts = tiempo(bs, carga + 9)
        val dts = if (tipo == 3) tiempo(bs, carga + 14) else pts
        // Scans from the end of the PES header to the end of the packet.
        val clave = valla || hayClave(bs, carga + 9 + unsignedByte(bs, carga + 8), off + 188)
        avanzar(dts, pts, clave)
    }

    // Joins the 33-bit timestamp spread over 5 bytes and drops the marker bits.
    private fun tiempo(bs: ByteArray, o: Int): Long =
        ((bs[o].toLong() and 0xEL) shl 29) or
                (unsignedByte(bs, o + 1).toLong() shl 22) or
                ((bs[o + 2].toLong() and 0xFEL) shl 14) or
                (unsignedByte(bs, o + 3).toLong() shl 7) or
                (unsignedByte(bs, o + 4).toLong() shr 1)

    private fun hayClave(bs: ByteArray, desde: Int, hasta: Int): Boolean {
        var o = desde
        while (o + 3 < hasta) {
            if (bs[o].toInt() == 0 && bs[o + 1].toInt() == 0 && bs[o + 2].toInt() == 1) {
                val b = unsignedByte(bs, o + 3)
                when (refTipo) {
                    // H.264 NAL 5 (IDR) or 7 (SPS); HEVC NAL 16 to 21 (IRAP) or 32 to 33 (VPS and
                    // SPS).
                    0x1B -> { val nal = b and 0x1F; if (nal == 5 || nal == 7) return true }
                    0x24 -> { val nal = (b shr 1) and 0x3F; if (nal in 16..21 || nal in 32..33) return true }
                    // MPEG-2: "sequence header" (00 00 01 B3), la portada de un GOP.
                    0x02, 0x01 -> if (b == 0xB3) return true
                    else -> return true
                }
            }
            o++
        }
        // Para los codecs en que no se reconoce la clave se da por buena.
        return refTipo != 0x1B && refTipo != 0x24 && refTipo != 0x02 && refTipo != 0x01
    }

    private fun abrir(dts: Long) {
        iniT = dts
        ultSeg = 0.0
        sinClave = 0
        // Starts with a 2 MiB buffer; the PAT and PMT are written first so that each segment can
        // be decoded on its own.
        val nueva = ByteArrayOutputStream(2 * 1024 * 1024)
        pat?.let { nueva.write(it) }
        pmt?.let { nueva.write(it) }
        act = nueva
    }

    private fun cerrar(seg: Double) {
        val actual = act ?: return
        act = null
        hechoEn = ahora()
        if (seg > mayor) mayor = seg
        // Con ritmo, pasadas las primeras, cada pieza se hace visible cuando
        // termina de verse la anterior.
        val seVe = if (ritmo && siguiente >= iniciales)
            maxOf(hechoEn, ultimoSeVe + ultimoDura) else hechoEn
        ultimoSeVe = seVe

        var contenido = actual.toByteArray()
        // For H.264 under pacing, the content goes through idr; its counters then add tags to
        // descripcion.
        if (ritmo && refTipo == 0x1B) contenido = idr.conParametros(contenido, refPid)
        if (ritmo && refTipo == 0x1B && AIdr.toca(siguiente, iniciales, salto)) {
            contenido = idr.arreglar(contenido, refPid)
        }
        if (idr.convertidas > 0 && !descripcion.contains(" (imagen a IDR)")) descripcion += " (imagen a IDR)"
        if (idr.parametros > 0 && !descripcion.contains(" (con SPS)")) descripcion += " (con SPS)"

        trozos.addLast(Trozo(siguiente++, contenido, seg, salto, seVe))
        ultimoDura = (seg * 1000).toLong()
        salto = false
        // Evicted pieces that carried a discontinuity are counted in saltosFuera.
        while (trozos.size > ventana) trozos.removeFirst().let { if (it.salto) saltosFuera++ }
        // Las primeras piezas se muestran en el momento.
        if (ritmo) trozos.take(iniciales).forEach { if (it.seVe > hechoEn) it.seVe = hechoEn }
    }

    /**
     * Los audios se acumulan aparte hasta que avanza el reloj de video.
     */
    private fun encolar(bs: ByteArray, off: Int, pid: Int, inicio: Boolean) {
        // A new PES start pushes the previous block of that PID into the queue. Packets arriving
        // before a PES with a PTS has started on that PID are not stored.
        if (inicio) {
            abiertos.remove(pid)?.let { aCola(it) }
            val carga = carga(bs, off)
            if (carga < 0 || carga + 14 > off + 188) return
            if (unsignedByte(bs, carga) != 0 || unsignedByte(bs, carga + 1) != 0 ||
                unsignedByte(bs, carga + 2) != 1 || unsignedByte(bs, carga + 7) shr 6 < 2) return
            abiertos[pid] = Bloque(tiempo(bs, carga + 9), ByteArrayOutputStream(1024))
        }
        abiertos[pid]?.datos?.write(bs, off, 188)
    }

    private fun aCola(bloque: Bloque) {
        cola.add(bloque)
        colaBytes += bloque.datos.size()
        // Si la cola crece demasiado se vuelca al trozo actual.
        if (colaBytes > 8 * 1024 * 1024) volcarTodo()
    }

    // Moves every block earlier than hasta out of the queue. The blocks are written into the
    // segment only when enActual is true and a segment exists; otherwise they are discarded.
    private fun volcar(hasta: Long, enActual: Boolean) {
        val actual = act
        val it = cola.iterator()
        while (it.hasNext()) {
            val bloque = it.next()
            if (!antes(bloque.pts, hasta)) continue
            if (enActual && actual != null) bloque.datos.writeTo(actual)
            colaBytes -= bloque.datos.size()
            it.remove()
        }
    }

    /** Si pts va antes que ref en el reloj de 33 bits, teniendo en cuenta la vuelta. */
    private fun antes(pts: Long, ref: Long): Boolean {
        // Example: pts 0x1FFFFFF00 and ref 0x100 give dif 0x200, so the block counts as earlier.
        // Equal times give 0, so that block stays queued.
        val dif = ref - pts and 0x1FFFFFFFFL
        return dif != 0L && dif < (1L shl 32)
    }

    // When no segment is open, the queued blocks are cleared without being written anywhere.
    private fun volcarTodo() {
        val actual = act
        cola.forEach { b -> if (actual != null) b.datos.writeTo(actual) }
        cola.clear(); colaBytes = 0
    }

    /**
     * Acumula los PES del audio que se convierte y los entrega al conversor
     * al completarse.
     */
    private fun acumular(bs: ByteArray, off: Int, inicio: Boolean) {
        var carga = carga(bs, off)
        // Packets without a payload are ignored.
        if (carga < 0 || carga >= off + 188) return
        if (inicio) {
            soltarPes()
            if (carga + 14 > off + 188 || unsignedByte(bs, carga) != 0 || unsignedByte(bs, carga + 1) != 0 ||
                unsignedByte(bs, carga + 2) != 1 || unsignedByte(bs, carga + 7) shr 6 < 2) return
            pesPts = tiempo(bs, carga + 9)
            val cabecera = unsignedByte(bs, carga + 8)
            val total = unsignedByte(bs, carga + 4) shl 8 or unsignedByte(bs, carga + 5)
            // total 0 = sin limite: el PES se cierra con el inicio del siguiente.
            pesFalta = if (total > 0) total - 3 - cabecera else -1
            carga += 9 + cabecera
            pesBuf = ByteArrayOutputStream(4096)
        }
        val buf = pesBuf ?: return
        val hasta = off + 188
        // Writes the whole rest of the packet, and the countdown may go below zero before the PES
        // is handed over.
        buf.write(bs, carga, hasta - carga)
        if (pesFalta >= 0) {
            pesFalta -= hasta - carga
            if (pesFalta <= 0) soltarPes()
        }
    }

    private fun soltarPes() {
        val buf = pesBuf ?: return
        pesBuf = null
        // Each callback from the converter goes to meterAac with its PTS.
        conv?.pes(pesPts, buf.toByteArray()) { pts, acc -> meterAac(pts, acc) }
    }

    private fun meterAac(pts: Long, acc: ByteArray) {
        // Si el audio convertido es la referencia, su tiempo hace avanzar los trozos.
        if (pidConv == refPid) avanzar(pts, pts, true)
        val pes = ByteArrayOutputStream(acc.size + 400)
        val largoPes = acc.size + 8
        val aparte = ByteArray(14 + acc.size)
        // The audio PES header uses stream id 0xC0 and PTS only (flags 0x80, header length 5), so
        // its length is the AAC size plus 8. The marker bits are set in bytes 9 to 13.
        aparte[2] = 1; aparte[3] = 0xC0.toByte()
        aparte[4] = (largoPes shr 8).toByte(); aparte[5] = largoPes.toByte()
        aparte[6] = 0x80.toByte(); aparte[7] = 0x80.toByte(); aparte[8] = 5
        aparte[9] = (0x21L or (pts shr 29 and 0xE)).toByte()
        aparte[10] = (pts shr 22).toByte()
        aparte[11] = (1L or (pts shr 14 and 0xFE)).toByte()
        aparte[12] = (pts shr 7).toByte()
        aparte[13] = (1L or (pts shl 1 and 0xFE)).toByte()
        System.arraycopy(acc, 0, aparte, 14, acc.size)
        var enviado = 0
        while (enviado < aparte.size) {
            val paquete = ByteArray(188) { 0xFF.toByte() }
            paquete[0] = 0x47
            paquete[1] = ((if (enviado == 0) 0x40 else 0) or (pidConv shr 8)).toByte()
            paquete[2] = pidConv.toByte()
            val resto = aparte.size - enviado
            // Full packets carry 184 bytes. The last one is padded with an adaptation field of
            // 0xFF stuffing: 300 bytes of AAC give 314 bytes, split 184 + 130 with adapt 53. With
            // 183 bytes left, adapt is 0 and there is no flags byte.
            if (resto >= 184) {
                paquete[3] = (0x10 or ccConv).toByte()
                System.arraycopy(aparte, enviado, paquete, 4, 184)
                enviado += 184
            } else {
                val adapt = 183 - resto
                paquete[3] = (0x30 or ccConv).toByte()
                paquete[4] = adapt.toByte()
                if (adapt > 0) paquete[5] = 0
                System.arraycopy(aparte, enviado, paquete, 188 - resto, resto)
                enviado += resto
            }
            ccConv = (ccConv + 1) and 0xF
            pes.write(paquete)
        }
        aCola(Bloque(pts, pes))
        // When the converted audio is the reference, it flushes the whole queue at once, this
        // block included.
        if (pidConv == refPid) volcarTodo()
    }

    // Rewrites a copy of the PMT: dropped entries are removed, and the converted entry becomes
    // type 0x0F with an empty descriptor loop. Only sections that fit in one packet are rewritten;
    // anything else is returned unchanged.
    private fun sinAudios(bs: ByteArray, off: Int): ByteArray {
        val s = bs.copyOfRange(off, off + 188)
        if (quitar.isEmpty() && pidConv < 0) return s
        val carga = carga(s, 0)
        if (carga < 0 || carga >= 188) return s
        val tabla = carga + 1 + unsignedByte(s, carga)
        if (tabla + 12 > 188 || unsignedByte(s, tabla) != 2) return s
        // Despite its name, secLen is the index where the CRC starts.
        val secLen = tabla + 3 + (unsignedByte(s, tabla + 1) and 0xF shl 8 or unsignedByte(s, tabla + 2)) - 4
        if (secLen > 188 - 4) return s
        var escribe = tabla + 12 + (unsignedByte(s, tabla + 10) and 0xF shl 8 or unsignedByte(s, tabla + 11))
        var o = escribe
        while (o + 5 <= secLen) {
            val epid = (unsignedByte(s, o + 1) and 0x1F shl 8) or unsignedByte(s, o + 2)
            val largo = 5 + ((unsignedByte(s, o + 3) and 0xF shl 8) or unsignedByte(s, o + 4))
            if (epid == pidConv) {
                // Se declara como AAC (0x0F) sin descriptores.
                System.arraycopy(s, o, s, escribe, 3)
                s[escribe] = 0x0F
                s[escribe + 3] = 0xF0.toByte(); s[escribe + 4] = 0
                escribe += 5
            } else if (epid !in quitar) {
                System.arraycopy(s, o, s, escribe, largo)
                escribe += largo
            }
            o += largo
        }
        // section_length runs from tabla + 3 up to the end of the 4-byte CRC, which is escribe + 4
        // − (tabla + 3).
        val secLenNuevo = escribe - tabla + 1
        s[tabla + 1] = (s[tabla + 1].toInt() and 0xF0 or (secLenNuevo shr 8 and 0xF)).toByte()
        s[tabla + 2] = secLenNuevo.toByte()
        // Se recalcula el CRC de la seccion.
        var crc = -1
        var i = tabla
        while (i < escribe) {
            crc = crc xor (s[i].toInt() and 0xFF shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x4C11DB7 else crc shl 1 }
            i++
        }
        for (k in 0..3) s[escribe + k] = (crc ushr (24 - 8 * k)).toByte()
        s.fill(0xFF.toByte(), escribe + 4)
        return s
    }

    /** Cierra el trozo en curso y marca una discontinuidad. */
    @Synchronized
    fun corte() {
        if (soltado) return
        // Because act is now null, the next segment opens only at a key frame. Pending audio and
        // the partial PES are dropped and the converter is reset.
        cerrar(if (ultSeg > 0) ultSeg else 2.0)
        salto = true
        sinClave = 0
        pesBuf = null
        cola.clear(); colaBytes = 0; abiertos.clear()
        conv?.reiniciar()
    }

    @Synchronized
    fun lista(): String {
        // Visible solo a partir de su momento de emision.
        val ahoraActual = ahora()
        // Only pieces whose seVe has passed are listed, at most enLista of them.
        val visibles = trozos.filter { it.seVe <= ahoraActual }
        val recientes = visibles.takeLast(enLista)
        // Saltos anteriores a la ventana expuesta mas los ya caducados.
        val primero = recientes.firstOrNull()?.n ?: 0L
        // Discontinuities before the first listed piece, both still held and already evicted, give
        // DISCONTINUITY-SEQUENCE. With nothing listed, only saltosFuera counts.
        val saltos = trozos.count { it.n < primero && it.salto } + saltosFuera
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
        // At least 6: a mayor of 5.8 gives 6, and 7.2 gives 8.
        sb.append("#EXT-X-TARGETDURATION:${maxOf(6, ceil(mayor).toInt())}\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:${recientes.firstOrNull()?.n ?: 0L}\n")
        sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:$saltos\n")
        recientes.forEach { t ->
            if (t.salto) sb.append("#EXT-X-DISCONTINUITY\n")
            // Locale.ROOT keeps a dot as the decimal separator.
            sb.append("#EXTINF:${"%.3f".format(Locale.ROOT, t.seg)},\ntrozo_${t.n}.ts\n")
        }
        return sb.toString()
    }

    @Synchronized
    fun trozo(numero: Long): ByteArray? = trozos.firstOrNull { it.n == numero }?.datos

    /** Milisegundos desde que se cerro el ultimo trozo. */
    fun msDesdeElUltimo(): Long = ahora() - hechoEn

    @Synchronized
    fun listos() = trozos.size

    @Synchronized
    fun ultimo() = siguiente - 1

    @Synchronized
    fun soltar() {
        soltado = true
        pesBuf = null
        try {
            conv?.cerrar()
        } catch (e: Exception) {
            // se ignora al cerrar
        }
        conv = null
    }
}
