/*
 * Works out from the leading bytes whether the data is FLV, ASF, an MPEG transport stream (188- or
 * 192-byte packets) or an MPEG program stream, and hands it to a reader for that format that gets
 * the picture size and the audio tracks. Each reader gathers raw stream bytes (PES payloads, codec
 * configuration records, header objects) and passes them to shared decoders: imagenDeFlujo,
 * spsH264 and spsHevc for dimensions, and canalesDe with its per-codec helpers for channel counts.
 * The slicing helper de clamps its range, but direct byte reads and the Bits reader can throw.
 * Those exceptions and Raro are caught per tag or candidate, or in leer, which turns any
 * RuntimeException into null. No state is kept between calls, and each reader works on its own
 * local buffers.
 */
package com.zaldetec.nativa.addons

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.TreeMap

/**
 * Lee de los primeros bytes de un .flv, .asf/.wmv, .ts/.m2ts o .mpg el ancho y el alto del vídeo
 * y las pistas de audio: idioma, códec y canales.
 */
object CabecerasDeMas {

    /**
     * Thrown by the AMF reader and by the Exp-Golomb reader on malformed or too deeply nested
     * data; flv and imagenDeFlujo catch it locally, and leer catches it as a RuntimeException.
     */
    class Raro : RuntimeException()

    // Cuánto se guarda como mucho de cada flujo antes de mirarlo.
    private const val TOPE_DE_FLUJO = 1 shl 18
    /**
     * Channel count indexed by the 3-bit acmod of an AC-3 or E-AC-3 frame; canalesAc3 adds one
     * when the LFE bit is set.
     */
    private val POR_ACMOD = intArrayOf(2, 1, 2, 3, 3, 4, 4, 5)
    /**
     * Channel count indexed by the DTS core amode; canalesDts returns 0 for amode 16 and above
     * instead of indexing.
     */
    private val POR_AMODE_DTS = intArrayOf(1, 2, 2, 2, 2, 3, 3, 4, 4, 5, 6, 6, 6, 7, 8, 8)
    /**
     * The fourth byte after this start code says what follows; mpg and imagenDeFlujo search for
     * it.
     */
    private val TRES = intArrayOf(0x00, 0x00, 0x01) // código de inicio 00 00 01
    /**
     * spsH264 reads the extra chroma, bit-depth and scaling-list fields only when profile_idc is
     * in this set.
     */
    private val PERFILES_ALTOS =
        setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135) // su SPS trae chroma_format_idc
    private val VACIO = ByteArray(0)
    // Tipos de flujo de vídeo de la PMT de un .ts.
    private val VIDEOS_DE_TS = mapOf(
        1 to "mpeg2", 2 to "mpeg2",
        27 to "h264",
        36 to "hevc",
    )
    // GUIDs de ASF con los bytes en el orden en que van en el archivo.
    private val ASF = "3026b2758e66cf11a6d900aa0062ce6c".hex()
    /**
     * Searched for anywhere in the header to find each stream properties object; the stream type
     * GUID sits 24 bytes after the object's start.
     */
    private val ASF_FLUJO = "9107dcb7b7a9cf118ee600c00c205365".hex()
    private val ASF_AUDIO = "409e69f84d5bcf11a8fd00805f5c442b".hex()
    private val ASF_VIDEO = "c0ef19bc4d5bcf11a8fd00805f5c442b".hex()
    // Códec de cada formato de sonido de las etiquetas de audio del flv.
    private val AUDIOS_DE_FLV = mapOf(
        0 to "PCM", 1 to "ADPCM", 2 to "MPEG", 3 to "PCM", 4 to "NELLYMOSER",
        5 to "NELLYMOSER", 6 to "NELLYMOSER", 10 to "AAC", 11 to "SPEEX", 14 to "MPEG",
    )

    /** Ancho y alto del vídeo (0 si no se supo) y las pistas de audio como (idioma, códec, canales). */
    class Datos(val ancho: Int, val alto: Int, val audios: List<Triple<String, String, String>>)

    // --- api ----------------------------------------------------------------------------------

    /** Devuelve null si no reconoce el formato o no saca nada de él. */
    fun leer(bytes: ByteArray, codecs: Map<Int, String> = emptyMap()): Datos? {
        // Any RuntimeException raised while parsing, including index errors from truncated input
        // and Raro, yields null instead of propagating.
        return try {
            when {
                // flv reads a 32-bit header offset at byte 5, so more than 13 bytes are required
                // before it is tried.
                bytes.size > 13 && bytes.u(0) == 'F'.code && bytes.u(1) == 'L'.code && bytes.u(2) == 'V'.code ->
                    flv(bytes)
                // ASF is recognised only by its header GUID at offset 0; the codecs map is used
                // only by asf, to name audio format tags.
                bytes.size >= 16 && bytes.es(0, ASF) -> asf(bytes, codecs)
                // .ts con paquetes de 188 bytes; el m2ts los lleva de 192, con 4 bytes delante.
                bytes.size > 376 && bytes.u(0) == 0x47 && bytes.u(188) == 0x47 ->
                    ts(bytes, 188, 0)
                // With 192-byte packets the sync byte sits at offset 4 of each packet, so both
                // checks are shifted by 4.
                bytes.size > 392 && bytes.u(4) == 0x47 && bytes.u(196) == 0x47 ->
                    ts(bytes, 192, 4)
                // Program stream: a start code followed by either a pack header (0xBA) or a video
                // sequence header (0xB3).
                bytes.size >= 4 && bytes.u(0) == 0 && bytes.u(1) == 0 && bytes.u(2) == 1 &&
                        (bytes.u(3) == 0xBA || bytes.u(3) == 0xB3) -> mpg(bytes)
                else -> null
            }
        } catch (e: RuntimeException) { null }
    }

    // --- .ts ----------------------------------------------------------------------------------

    /**
     * Recompone la PAT y la PMT a partir de los paquetes y junta por PID la carga de cada flujo
     * elemental de la PMT, desde el primer comienzo de PES, para mirarla al final.
     */
    private fun ts(bytes: ByteArray, packetSize: Int, start: Int): Datos? {
        // Partial PAT/PMT sections keyed by PID, replaced whenever a packet starts a new section.
        val tracks = HashMap<Int, ByteArrayOutputStream>()
        // PES payload gathered for every PID listed in the PMT, audio as well as video.
        val videos = HashMap<Int, ByteArrayOutputStream>()
        // PIDs that have shown a PES start; continuation packets that come before it are dropped
        // because they begin partway through a packet.
        val iniciadas = HashSet<Int>()
        // Stays -1 until the first complete PAT names a PMT PID; later PATs are ignored.
        var pmtPid = -1
        // Entries of the first complete PMT as (stream type, elementary PID, descriptors by tag);
        // later PMTs are ignored.
        var programas: ArrayList<Triple<Int, Int, Map<Int, ByteArray>>>? = null
        // Set when the program-level registration reads HDMV; audioDeTs then trusts several stream
        // types it would otherwise doubt.
        var hdmv = false
        var p = start
        // Each packet is read as 188 bytes even in 192-byte mode; starting at offset 4 and
        // stepping by packetSize skips the 4-byte prefixes.
        while (p + 188 <= bytes.size) {
            if (bytes.u(p) != 0x47) {
                // se perdió la sincronía: se busca el siguiente byte de sincronía
                p = bytes.buscaUno(0x47, p + 1)
                if (p < 0) break
                // If no second sync byte follows one packet later, p moves past this one so the
                // next round searches again; a candidate whose follower lies beyond the data is
                // accepted.
                if (p + packetSize < bytes.size && bytes.u(p + packetSize) != 0x47) p++
                continue
            }
            // The PID is the low 5 bits of byte 1 plus byte 2; e.g. 0x41 0x00 gives PID 0x100 with
            // the start flag set.
            val primera = bytes.u(p + 1); val pid = ((primera and 0x1F) shl 8) or bytes.u(p + 2)
            val cabeza = (primera and 0x40) != 0 // empieza una sección o un PES
            var q = p + 4
            val af = bytes.u(p + 3)
            // An adaptation field is skipped by its length byte plus that many bytes.
            if (af and 0x20 != 0) q += bytes.u(q) + 1
            // A packet is used only if it carries payload and that payload starts inside the
            // packet.
            if (af and 0x10 != 0 && q < p + 188) {
                val borde = p + 188; val dentro = bytes.de(q, borde)
                if (pid == 0 || pid == pmtPid) { // PAT o PMT
                    // A section start carries a pointer field, so its first byte plus that many
                    // bytes are skipped to reach the table id.
                    if (cabeza) tracks[pid] = ByteArrayOutputStream().apply { write(dentro.de(dentro.u(0) + 1)) }
                    else tracks[pid]?.write(dentro)
                    val b = tracks[pid]?.toByteArray()
                    // The section is complete once the buffer holds section_length plus the 3
                    // bytes before it; extra trailing bytes are allowed.
                    if (b != null && b.size >= 3 && b.size >= (((b.u(1) and 0x0F) shl 8) or b.u(2)) + 3) {
                        // With fin, a stream entry is read only while its 5-byte header ends
                        // before the section's last four bytes.
                        val largo = ((b.u(1) and 0x0F) shl 8) or b.u(2); val fin = largo - 1
                        if (pid == 0 && b.u(0) == 0 && pmtPid < 0) {
                            // Program entries are 4 bytes each from offset 8; only the first
                            // non-zero program number is taken, so a multi-program stream yields
                            // one program.
                            for (i in 8 until largo - 4 step 4) {
                                if (((b.u(i) shl 8) or b.u(i + 1)) == 0) continue // el programa 0 es la red, no una PMT
                                pmtPid = ((b.u(i + 2) and 0x1F) shl 8) or b.u(i + 3); break
                            }
                        } else if (pid == pmtPid && b.u(0) == 2 && programas == null) {
                            // program_info_length (12 bits at bytes 10-11) marks where the program
                            // descriptors end and the stream loop begins.
                            val d = 12 + (((b.u(10) and 0x0F) shl 8) or b.u(11))
                            hdmv = registro(b.de(12, d).descriptores()) == "HDMV"
                            val ps = ArrayList<Triple<Int, Int, Map<Int, ByteArray>>>()
                            programas = ps; var s = d
                            while (s + 5 <= fin) {
                                val len = ((b.u(s + 3) and 0x0F) shl 8) or b.u(s + 4)
                                // Each entry holds a type byte, a 13-bit PID and a 12-bit
                                // descriptor length; e.g. 1B E1 00 F0 00 gives type 27, PID 0x100
                                // and no descriptors.
                                ps.add(Triple(b.u(s), ((b.u(s + 1) and 0x1F) shl 8) or b.u(s + 2),
                                    b.de(s + 5, s + 5 + len).descriptores()))
                                s += 5 + len
                            }
                        }
                        // With the finished buffer removed, later packets of this PID without the
                        // start flag are ignored until a new section begins.
                        tracks.remove(pid) // sección completa
                    }
                } else if (programas != null && programas.any { it.second == pid }) {
                    val cola = videos.getOrPut(pid) { ByteArrayOutputStream() }
                    // The cap is checked before writing, so a buffer can exceed TOPE_DE_FLUJO
                    // (262144 bytes) by one payload.
                    if (cola.size() < TOPE_DE_FLUJO) {
                        if (cabeza) {
                            iniciadas.add(pid)
                            // Only the payload after the PES header is kept; cargaPes gives
                            // nothing if the first 9 bytes are incomplete or lack a start code.
                            cola.write(cargaPes(dentro))
                        } else if (pid in iniciadas) {
                            cola.write(dentro)
                        }
                    }
                }
            }
            p += packetSize
        }
        // Without a parsed PMT that lists at least one stream there is nothing to report.
        val progs = programas?.takeIf { it.isNotEmpty() } ?: return null
        var w = 0; var h = 0
        val audios = ArrayList<Triple<String, String, String>>()
        for ((tipo, pid, desc) in progs) {
            // A stream that never started a PES gets an empty buffer, which gives no size and zero
            // channels.
            val cola = videos[pid]?.toByteArray() ?: VACIO
            val categoria = VIDEOS_DE_TS[tipo]
            if (categoria != null) {
                // Only the first video stream that yields a size is used; the stream type limits
                // imagenDeFlujo to that codec's headers.
                if (w == 0) imagenDeFlujo(cola, categoria).also { w = it.first; h = it.second }
                continue
            }
            // A stream counts as HDMV when the program or the stream itself carries that
            // registration.
            val (codec, confiable) = audioDeTs(tipo, desc, hdmv || registro(desc) == "HDMV")
            if (codec == null) continue
            // Of the DTS stream types, only 0x82 and 6 get a channel count; the others report 0,
            // which enTexto shows as an empty string.
            val canal = if (codec == "DTS" && tipo != 0x82 && tipo != 6) 0 else canalesDe(codec, cola)
            // A stream whose type alone is not trusted is dropped unless its payload confirms the
            // codec: a DTS core header with a known amode, a readable E-AC-3 header, or the TrueHD
            // sync bytes.
            if (!confiable) {
                // sin confirmación de la PMT, el flujo mismo tiene que parecerlo
                if (codec == "DTS" && canalesDts(cola) == 0) continue
                if (codec == "EAC3" && canal == 0) continue
                if (codec == "TRUEHD" && cola.busca(intArrayOf(0xF8, 0x72, 0x6F, 0xBA)) < 0) continue
            }
            // Tag 0x0A is the ISO 639 language descriptor; its first three bytes give the code,
            // and otherwise "und" is used.
            val lengua = desc[0x0A]
            audios.add(Triple(if (lengua != null && lengua.size >= 3) idioma(lengua.de(0, 3)) else "und",
                codec, enTexto(canal)))
        }
        if (w == 0 && audios.isEmpty()) return null
        return Datos(w, h, audios)
    }

    // Códec de un flujo de la PMT, y si el tipo basta para fiarse de él.
    private fun audioDeTs(tipo: Int, desc: Map<Int, ByteArray>, hdmv: Boolean): Pair<String?, Boolean> {
        // Registration text of this stream alone, compared below with the AC-3, EAC3, DTS and Opus
        // tags.
        val reg = registro(desc)
        // Branches are tried in order, so for type 6 an AC-3 match wins over E-AC-3, DTS and AAC;
        // the Boolean says whether the type is enough to trust the codec.
        return when {
            tipo == 0x03 || tipo == 0x04 -> "MPEG" to true
            tipo == 0x0F || tipo == 0x11 -> "AAC" to true
            tipo == 0x81 -> "AC3" to true
            tipo == 0x87 -> "EAC3" to true
            tipo == 0x84 || tipo == 0xA1 -> "EAC3" to hdmv
            tipo == 0x82 || tipo == 0x85 || tipo == 0x86 || tipo == 0xA2 -> "DTS" to (hdmv || reg.startsWith("DTS"))
            tipo == 0x83 -> "TRUEHD" to hdmv
            // Type 0x80 is PCM only in HDMV streams; otherwise no codec is returned and ts skips
            // the stream.
            tipo == 0x80 -> if (hdmv) "PCM" to true else null to false
            tipo == 0x06 && (0x6A in desc || reg == "AC-3") -> "AC3" to true
            tipo == 0x06 && (0x7A in desc || reg == "EAC3") -> "EAC3" to true
            tipo == 0x06 && (0x7B in desc || reg.startsWith("DTS")) -> "DTS" to true
            tipo == 0x06 && 0x7C in desc -> "AAC" to true
            tipo == 0x06 && reg == "Opus" -> "OPUS" to true
            else -> null to false
        }
    }

    // --- canales ------------------------------------------------------------------------------

    // Canales de AC-3 y E-AC-3 según su cabecera de trama.
    private fun canalesAc3(data: ByteArray): Int {
        // Each 0x0B77 sync word is tried in turn until one gives a usable header.
        val marca = intArrayOf(0x0B, 0x77)
        var p = 0
        while (true) {
            val i = data.busca(marca, p)
            if (i < 0 || i + 8 > data.size) return 0
            // bsid is the top 5 bits of the sixth byte from the sync word; up to 10 uses the AC-3
            // layout, 11 to 16 the E-AC-3 one, and higher values are skipped.
            val bsid = data.u(i + 5) shr 3
            try {
                // Bits covers up to 8 bytes after the sync word; reading past them throws
                // IndexOutOfBoundsException, which ends the search with 0.
                val bits = Bits(data.de(i + 2, i + 10))
                if (bsid <= 10) { // AC-3
                    // Skips the 16-bit CRC, reads the sample-rate and frame-size codes, then skips
                    // bsid and bsmod to reach acmod.
                    bits.u(16); val fscod = bits.i(2); val frmsiz = bits.i(6); bits.u(8)
                    // Sample-rate code 3 or a frame-size code of 38 or more is taken as a false
                    // sync, and the search goes on.
                    if (fscod != 3 && frmsiz < 38) {
                        val acmod = bits.i(3)
                        // The 2-bit mix and surround fields exist only for some acmod values and
                        // must be skipped before the LFE bit.
                        if ((acmod and 1) != 0 && acmod != 1) bits.u(2) // cmixlev
                        if (acmod and 4 != 0) bits.u(2)                 // surmixlev
                        if (acmod == 2) bits.u(2)                       // dsurmod
                        return POR_ACMOD[acmod] + bits.i(1)             // más uno si hay lfe
                    }
                } else if (bsid <= 16) { // E-AC-3
                    // Skips the 20 E-AC-3 header bits that come before acmod.
                    bits.u(16); bits.u(2); bits.u(2)
                    val acmod = bits.i(3); return POR_ACMOD[acmod] + bits.i(1)
                }
            } catch (e: IndexOutOfBoundsException) { return 0 }
            // Resumes the search just past this sync word.
            p = i + 2
        }
    }

    /**
     * Codecs without a reader here, such as PCM, TRUEHD and OPUS, give 0.
     */
    private fun canalesDe(codec: String, data: ByteArray): Int = when (codec) {
        "MPEG" -> canalesMpeg(data)
        "AC3", "EAC3" -> canalesAc3(data)
        "AAC" -> canalesAac(data)
        "DTS" -> canalesDts(data)
        else -> 0
    }

    // Canales del AAC en la cabecera ADTS; la trama vale si la siguiente empieza también por sincronía.
    private fun canalesAac(data: ByteArray): Int {
        var p = 0
        while (true) {
            val i = data.buscaUno(0xFF, p)
            // The 7-byte fixed ADTS header must fit after the candidate; running out ends with 0.
            if (i < 0 || i + 7 > data.size) return 0
            p = i + 1
            // The second byte must finish the 12-bit sync with layer 0; mask 0xF6 ignores the
            // version and protection bits.
            if ((data.u(i + 1) and 0xF6) != 0xF0) continue
            // Sampling-frequency indexes of 13 and above are rejected.
            val rate = (data.u(i + 2) shr 2) and 0xF; if (rate >= 13) continue
            // Channel configuration is 3 bits: the low bit of byte 2 and the top two bits of byte
            // 3.
            val chan = ((data.u(i + 2) and 1) shl 2) or (data.u(i + 3) shr 6)
            // 13-bit frame length; e.g. bytes 3 to 5 of 0x01, 0x40, 0x20 give 2048 + 512 + 1 =
            // 2561.
            val flen = ((data.u(i + 3) and 3) shl 11) or (data.u(i + 4) shl 3) or (data.u(i + 5) shr 5)
            if (chan == 0 || flen < 7) continue
            // When the next frame starts inside the data its sync must match; a frame that reaches
            // the end is accepted unchecked.
            if (i + flen + 1 < data.size && (data.u(i + flen) != 0xFF || (data.u(i + flen + 1) and 0xF6) != 0xF0)) continue
            // Configuration 7 is reported as 8 channels, which enTexto shows as 7.1.
            return if (chan == 7) 8 else chan
        }
    }

    // Canales del DTS según la cabecera de trama del núcleo.
    private fun canalesDts(data: ByteArray): Int {
        // Only the first core sync word is examined; no later frame is tried.
        val i = data.busca(intArrayOf(0x7F, 0xFE, 0x80, 0x01))
        if (i < 0 || i + 12 > data.size) return 0
        // Skips 28 bits of the frame header after the sync word to reach the 6-bit amode.
        val js = Bits(data.de(i + 4, i + 12)); js.u(28)
        val amode = js.i(6)
        // 19 bits are skipped to reach the 2-bit LFE field, and a non-zero value there adds one
        // channel.
        js.u(19)
        if (amode >= 16) return 0
        return POR_AMODE_DTS[amode] + if (js.u(2) != 0L) 1 else 0
    }

    // Canales del audio MPEG según la primera cabecera de trama que parezca válida.
    private fun canalesMpeg(data: ByteArray): Int {
        var p = 0
        while (true) {
            // Each 0xFF byte is a candidate frame start; a rejected one moves the search on by a
            // single byte.
            p = data.buscaUno(0xFF, p)
            if (p < 0 || p + 4 > data.size) return 0
            // sa is byte 2, with the bitrate index in its top nibble and the sample-rate index in
            // bits 2-3; md is the channel mode in the top two bits of byte 3.
            val sa = data.u(p + 2); val ba = sa shr 4; val md = data.u(p + 3) shr 6
            if ((data.u(p + 1) and 0xE0) != 0xE0       // sincronía
                || ((data.u(p + 1) shr 1) and 3) == 0  // capa reservada
                || ba == 0 || ba == 15 || (sa shr 2 and 3) == 3) { p++; continue }
            // The first header that passes is accepted without checking a following frame; every
            // mode except 3 counts as two channels.
            return if (md == 3) 1 else 2 // modo 3: mono
        }
    }

    /**
     * First four bytes of descriptor 0x05 as Latin-1 text; de clamps, so a shorter descriptor
     * gives fewer characters.
     */
    private fun registro(desc: Map<Int, ByteArray>): String =
        String((desc[0x05] ?: VACIO).de(0, 4), Charsets.ISO_8859_1)

    // --- .asf ---------------------------------------------------------------------------------

    // Recorre los objetos de propiedades de flujo de la cabecera ASF.
    private fun asf(bytes: ByteArray, codecs: Map<Int, String>): Datos? {
        // The header object's 64-bit size sits at offset 16; when its high half is 0 the search is
        // limited to that size, otherwise to the whole array.
        val fin = if (bytes.size >= 24 && bytes.le32(20) == 0L)
            minOf(bytes.size.toLong(), bytes.le32(16)).toInt() else bytes.size
        var w = 0L; var h = 0L
        val audios = TreeMap<Int, Triple<String, String, String>>() // por número de flujo
        var p = 16
        while (true) {
            // Each GUID match must lie entirely before fin, but the fields after it are read from
            // the full array.
            p = bytes.busca(ASF_FLUJO, p, fin)
            if (p < 0 || p + 78 > bytes.size) break
            // The stream number is the low 7 bits of the flags at offset 72 of the object.
            val id = bytes.u(p + 72) and 0x7F
            // Only the first video stream sets the size, from little-endian 32-bit values at
            // offsets 78 and 82.
            if (bytes.es(p + 24, ASF_VIDEO) && w == 0L && p + 86 <= bytes.size) {
                w = bytes.le32(p + 78); h = bytes.le32(p + 82)
            } else if (bytes.es(p + 24, ASF_AUDIO) && p + 82 <= bytes.size) {
                // For audio, the format tag and channel count are little-endian 16-bit values at
                // offsets 78 and 80.
                val fmt = bytes.le16(p + 78); val canales = bytes.le16(p + 80)
                // An unmapped format tag is shown in hex; e.g. 0x161 becomes "0x0161".
                val codec = codecs[fmt] ?: "0x%04X".format(fmt)
                // A repeated stream number keeps its first entry, and the TreeMap lists tracks by
                // ascending stream number.
                if (id !in audios) {
                    // Mapped names lose every "A_" and everything from the first slash; e.g.
                    // "A_ABC/2" becomes "ABC".
                    audios[id] = Triple("und", codec.replace("A_", "").substringBefore('/'), enTexto(canales))
                }
            }
            // Moves past this GUID so the next search finds the following object.
            p += 16
        }
        // A width or height outside 16 to 16384 discards both.
        if (w !in 16L until 16385L || h !in 16L until 16385L) { w = 0L; h = 0L }
        if (w == 0L && audios.isEmpty()) return null
        return Datos(w.toInt(), h.toInt(), audios.values.toList())
    }

    /**
     * Zero gives an empty string, common layouts get their usual names, and any other count, e.g.
     * 3, gives "3 canales".
     */
    private fun enTexto(canales: Int) = when (canales) {
        0 -> ""
        1 -> "1.0"; 2 -> "2.0"; 6 -> "5.1"; 7 -> "6.1"; 8 -> "7.1"
        else -> "$canales canales"
    }

    // Código de idioma de tres letras, en minúsculas; el español queda como "spa".
    private fun idioma(d: ByteArray): String {
        // Decoded as Latin-1, trimmed of NULs and spaces at both ends and lowercased; e.g. "ENG"
        // gives "eng", and a digit or symbol gives "und".
        val primero = String(d, Charsets.ISO_8859_1).trim('\u0000', ' ').lowercase()
        if (primero.isEmpty() || primero.any { !it.isLetter() }) return "und"
        return when (primero) { "es", "esp", "spa" -> "spa"; else -> primero }
    }

    // --- .flv ---------------------------------------------------------------------------------

    private fun flv(bytes: ByteArray): Datos? {
        // AMF0 numbers arrive as Double; any other value, NaN or infinity gives 0.
        fun numero(o: Any?): Int = (o as? Double)?.takeIf { it.isFinite() }?.toInt() ?: 0

        var w = 0; var h = 0
        var audioCodec = ""; var audioCanales = 0; var audioVisto = false
        // Byte 5 holds the header size, and adding 4 skips the first previous-tag-size field; the
        // clamp keeps the offset within Int, and the loop condition then ends the scan.
        var p = (bytes.be32(5) + 4).coerceAtMost(0x3FFFFFFFL).toInt()
        var entradas = 0
        // At most 400 tags are examined.
        while (p + 11 <= bytes.size && entradas++ < 400) {
            // Each 11-byte tag header has the type in the low 5 bits of its first byte and a
            // 24-bit data size after it.
            val tipo = bytes.u(p) and 0x1F
            val len = (bytes.u(p + 1) shl 16) or (bytes.u(p + 2) shl 8) or bytes.u(p + 3)
            val datos = p + 11
            val fin = minOf(bytes.size, datos + len)
            // The script tag holds a name string and then a value; only an onMetaData map supplies
            // width and height.
            if (tipo == 18 && w == 0) { // script: onMetaData
                try {
                    val jov = amf(bytes, datos)
                    if (jov.first == "onMetaData") (amf(bytes, jov.second).first as? Map<*, *>)?.let {
                        w = numero(it["width"]); h = numero(it["height"])
                    }
                } catch (e: IndexOutOfBoundsException) {
                } catch (e: Raro) {
                }
            } else if (tipo == 8 && !audioVisto && fin > datos) { // audio
                try {
                    // The high nibble of the first data byte is the sound format, and its low bit
                    // selects stereo or mono.
                    val formato = bytes.u(datos) shr 4
                    audioCodec = AUDIOS_DE_FLV[formato] ?: "FLV$formato"
                    audioCanales = if (bytes.u(datos) and 1 != 0) 2 else 1
                    // For AAC, only a sequence header (packet type 0) is read, taking bits 3-6 of
                    // the second AudioSpecificConfig byte as the channel configuration; any other
                    // AAC packet leaves 0.
                    if (audioCodec == "AAC") audioCanales = if (fin >= p + 15 && bytes.u(p + 12) == 0)
                        (bytes.u(p + 14) shr 3) and 15 else 0
                    if (audioCanales == 7) audioCanales = 8
                } catch (e: IndexOutOfBoundsException) {
                } catch (e: Raro) {
                }
                // Only the first audio tag is examined, whatever it contained.
                audioVisto = true
            } else {
                try {
                    // vídeo AVC: el SPS de la configuración del decodificador
                    if (tipo == 9 && w == 0 && fin >= p + 27 && (bytes.u(datos) and 0x0F) == 7 && bytes.u(p + 12) == 0) {
                        // The decoder configuration record holds the SPS count at p+21 and the
                        // first SPS length at p+22..p+23; slicing from p+25 drops the SPS's
                        // one-byte NAL header.
                        val ntb = (bytes.u(p + 22) shl 8) or bytes.u(p + 23)
                        if (bytes.u(p + 21) and 0x1F != 0 && ntb > 4)
                            spsH264(bytes.de(p + 25, p + 24 + ntb)).let { (sw, sh) ->
                                if (vale(sw, sh)) { w = sw; h = sh }
                            }
                    }
                } catch (e: IndexOutOfBoundsException) {
                } catch (e: Raro) {
                }
            }
            // The scan stops as soon as both a size and an audio tag are known.
            if (w != 0 && audioVisto) break
            // The next tag follows the 11-byte header, len data bytes and a 4-byte
            // previous-tag-size field.
            p += len + 15
        }
        if (!vale(w, h)) { w = 0; h = 0 }
        if (w == 0 && !audioVisto) return null
        return Datos(w, h, if (audioVisto) listOf(Triple("und", audioCodec, enTexto(audioCanales))) else emptyList())
    }

    // Un valor AMF0 en pos; devuelve el valor y dónde sigue.
    private fun amf(data: ByteArray, pos: Int, prof: Int = 0): Pair<Any?, Int> {
        val tipo = data.u(pos); var p = pos + 1
        return when (tipo) {
            0 -> { // número
                data.u(pos + 8)
                // A big-endian double from the 8 bytes after the type byte.
                Pair(ByteBuffer.wrap(data, p, 8).double, pos + 9)
            }
            1 -> Pair(data.u(p) != 0, pos + 2) // booleano
            2 -> { // cadena
                // A 16-bit big-endian length and then that many UTF-8 bytes; de clamps an overlong
                // length, but the returned position still counts the full length.
                val largo = (data.u(p) shl 8) or data.u(pos + 2)
                val fin = pos + 3 + largo
                Pair(String(data.de(pos + 3, fin), Charsets.UTF_8), fin)
            }
            3, 8 -> { // objeto o array asociativo
                // An ECMA array skips its 4-byte count and is then read like an object.
                if (tipo == 8) p = pos + 5
                val mapa = HashMap<String, Any?>()
                // Pairs are read until an empty key followed by end marker 9; at depth 4 or more
                // the loop never runs, and Raro is thrown.
                while (prof < 4) {
                    val largo = (data.u(p) shl 8) or data.u(p + 1)
                    val clave = p + 2
                    if (largo == 0 && data.u(clave) == 9) return Pair(mapa, p + 3)
                    val nombre = String(data.de(clave, clave + largo), Charsets.UTF_8)
                    val (valor, sig) = amf(data, clave + largo, prof + 1)
                    p = sig
                    mapa[nombre] = valor
                }
                throw Raro()
            }
            5, 6 -> Pair(null, p) // null, undefined
            10 -> { // array estricto
                val n = data.be32(p)
                var q = pos + 5
                val lista = ArrayList<Any?>()
                // At most 10000 elements are read, whatever the declared count. Elements nested
                // 4 deep or more throw Raro, as with objects.
                if (n > 0 && prof >= 4) throw Raro()
                repeat(minOf(n, 10000L).toInt()) {
                    val (valor, sig) = amf(data, q, prof + 1)
                    q = sig
                    lista.add(valor)
                }
                Pair(lista, q)
            }
            // A date's 8-byte number and 2-byte zone are skipped, and its value is dropped.
            11 -> Pair(null, pos + 11) // fecha
            // A long string is skipped by its 32-bit length, clamped to Int; its text is not read.
            12 -> Pair(null, (pos + 5 + data.be32(p)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) // cadena larga
            else -> throw Raro()
        }
    }

    // --- .mpg ---------------------------------------------------------------------------------

    private fun mpg(bytes: ByteArray): Datos? {
        // Holds at most one sequence header plus the PES payloads of every video stream id, all in
        // one buffer.
        val video = ByteArrayOutputStream()
        // Keys are id*256 for MPEG audio and 0xBD*256+substream for private streams, so private
        // tracks sort first; e.g. 0xBD80 (48512) comes before 0xC000 (49152).
        val pistas = TreeMap<Int, Pair<String, ByteArrayOutputStream>>()
        var p = 0
        while (true) {
            val i = bytes.busca(TRES, p)
            if (i < 0 || i + 6 > bytes.size) break
            val id = bytes.u(i + 3)
            // Start codes below 0xBB, such as pack headers, carry no length and are stepped over
            // by four bytes; from 0xBB up a 16-bit length follows.
            if (id < 0xBB) {
                // The 16 bytes from a sequence header are kept only while no video has been
                // buffered.
                if (id == 0xB3 && video.size() == 0) video.write(bytes.de(i, i + 16)) // cabecera de secuencia
                p = i + 4
            } else {
                val largo = (bytes.u(i + 4) shl 8) or bytes.u(i + 5)
                // de clamps, so a packet running past the end gives a shorter slice.
                val pes = bytes.de(i, i + 6 + largo)
                if (id in 0xE0 until 0xF0) {
                    if (video.size() < TOPE_DE_FLUJO) video.write(cargaPes(pes))
                } else if (id in 0xC0 until 0xE0) {
                    val cola = pistas.getOrPut(id * 256) { Pair("MPEG", ByteArrayOutputStream()) }.second
                    if (cola.size() < TOPE_DE_FLUJO) cola.write(cargaPes(pes))
                } else if (id == 0xBD) { // private stream 1: el subflujo va en el primer byte
                    val carga = cargaPes(pes)
                    if (carga.size > 4) {
                        // The first payload byte is the substream number, and its range selects
                        // the codec; it and the next three bytes are dropped before buffering.
                        val sub = carga.u(0)
                        val codec = when (sub) {
                            in 0x80 until 0x88 -> "AC3"
                            in 0x88 until 0x90 -> "DTS"
                            in 0xA0 until 0xA8 -> "PCM"
                            in 0xC0 until 0xC8 -> "EAC3"
                            else -> null
                        }
                        if (codec != null) {
                            val cola = pistas.getOrPut(id * 256 + sub) { Pair(codec, ByteArrayOutputStream()) }.second
                            if (cola.size() < TOPE_DE_FLUJO) cola.write(carga.de(4))
                        }
                    }
                }
                // Jumps over the whole packet; a zero length moves on by just the six header
                // bytes.
                p = i + largo + 6
            }
        }
        // Without a stream type, MPEG-2, H.264 or HEVC headers may all supply the size.
        val (w, h) = imagenDeFlujo(video.toByteArray())
        val audios = pistas.values.map { (codec, cola) ->
            Triple("und", codec, enTexto(canalesDe(codec, cola.toByteArray())))
        }
        if (w == 0 && audios.isEmpty()) return null
        return Datos(w, h, audios)
    }

    // La carga de un PES, con cabecera de MPEG-2 o de MPEG-1.
    private fun cargaPes(pes: ByteArray): ByteArray {
        // A start code and at least 9 bytes are needed, otherwise there is no payload.
        if (pes.size < 9 || pes.u(0) != 0 || pes.u(1) != 0 || pes.u(2) != 1) return VACIO
        // MPEG-2 header: '10' in the top bits of byte 6, with payload after 9 bytes plus the
        // header data length in byte 8.
        if ((pes.u(6) and 0xC0) == 0x80) return pes.de(pes.u(8) + 9)
        // MPEG-1 header: stuffing, an optional 2-byte buffer field, then timestamps.
        var i = 6
        while (i < pes.size && pes.u(i) == 0xFF) i++ // relleno
        if (i < pes.size && (pes.u(i) and 0xC0) == 0x40) i += 2 // STD buffer
        // e.g. a 0x21 byte after stuffing means a 5-byte PTS and 0x31 a PTS and DTS (10 bytes);
        // anything else skips one byte.
        i += when {
            i < pes.size && (pes.u(i) and 0xF0) == 0x20 -> 5  // PTS
            i < pes.size && (pes.u(i) and 0xF0) == 0x30 -> 10 // PTS y DTS
            else -> 1
        }
        // de clamps, so a header that reaches past the end gives an empty payload.
        return pes.de(i)
    }

    // --- vídeo --------------------------------------------------------------------------------

    // Ancho y alto de la primera cabecera de secuencia o SPS válida del flujo.
    private fun imagenDeFlujo(datos: ByteArray, tipo: String? = null): Pair<Int, Int> {
        var p = 0
        while (true) {
            val i = datos.busca(TRES, p)
            // The start code plus five bytes must fit; the first candidate with a size from 16 to
            // 16384 wins, otherwise the result is (0, 0).
            if (i < 0 || i + 8 > datos.size) return Pair(0, 0)
            // The next search starts right after this start code, so a rejected candidate does not
            // end the search.
            p = i + 3
            val nal = datos.u(p)
            try {
                // An H.264 SPS is accepted with any nal_ref_idc; for HEVC the header bytes must be
                // 0x42 or 0x43 then 1, and the SPS body starts after them.
                val imagen = when {
                    // MPEG-2 sequence header with 12-bit width and height; e.g. 2D 02 40 gives 720
                    // by 576.
                    nal == 0xB3 && (tipo == "mpeg2" || tipo == null) ->
                        Pair((datos.u(i + 4) shl 4) or (datos.u(i + 5) shr 4),
                            ((datos.u(i + 5) and 0xF) shl 8) or datos.u(i + 6))
                    (nal and 0x9F) == 7 && (tipo == "h264" || tipo == null) -> spsH264(datos.de(i + 4))
                    (nal and 0xFE) == 0x42 && datos.u(i + 4) == 1 && (tipo == "hevc" || tipo == null) ->
                        spsHevc(datos.de(i + 5))
                    else -> null
                }
                // Exceptions from truncated or malformed headers only skip this candidate.
                if (imagen != null && vale(imagen.first, imagen.second)) return imagen
            } catch (e: IndexOutOfBoundsException) {
            } catch (e: Raro) {
            }
        }
    }

    // Ancho y alto de un SPS de H.264, ya recortados.
    private fun spsH264(sps: ByteArray): Pair<Int, Int> {
        // Reads at most the first 512 bytes, with emulation-prevention bytes removed; the input
        // starts after the NAL header byte.
        val b = Bits(sps.de(0, 512).sinRelleno())
        // profile_idc, then 16 bits of constraint flags and level, then the SPS id.
        val pmid = b.i(8); b.u(16); b.ue()
        // Chroma format 1 is assumed for profiles that do not signal it.
        var fmt = 1L
        if (pmid in PERFILES_ALTOS) {
            fmt = b.ue()
            if (fmt == 3L) b.u(1)
            b.ue(); b.ue(); b.u(1)
            // 8 scaling lists, or 12 for chroma format 3, with 16 entries in the first six and 64
            // in the rest; they are walked only to keep the bit position right.
            if (b.u(1) != 0L) for (i in 0 until (if (fmt == 3L) 12 else 8)) if (b.u(1) != 0L) {
                var ultimo = 8L; var sig = 8L
                for (j in 0 until (if (i < 6) 16 else 64)) {
                    if (sig != 0L) sig = (ultimo + b.se() + 256) % 256
                    ultimo = if (sig == 0L) ultimo else sig
                }
            }
        }
        b.ue() // log2_max_frame_num
        val cp = b.ue()
        // Picture order count type 0 has one field and type 1 a variable list of offsets; other
        // types have none.
        if (cp == 0L) b.ue() else if (cp == 1L) {
            b.u(1); b.se(); b.se()
            var n = b.ue()
            while (n-- > 0L) b.se()
        }
        // Skips max_num_ref_frames and the gaps flag.
        b.ue(); b.u(1)
        var an = (b.ue() + 1) * 16L; val filas = b.ue() + 1
        // eso is 1 when only frames are coded and 2 otherwise, since map units then span two
        // macroblock rows.
        val bif = b.u(1); val eso = 2 - bif
        if (bif == 0L) b.u(1)
        b.u(1)
        var al = filas * eso * 16L
        if (b.u(1) != 0L) { // recorte
            val izq = b.ue(); val der = b.ue(); val arb = b.ue(); val aba = b.ue()
            // e.g. 68 map units with frames only and bottom crop 4 at format 1 give 68*16 - 4*2 =
            // 1080.
            val hx = if (fmt == 1L || fmt == 2L) 2L else 1L
            val hy = if (fmt == 1L) 2L else 1L
            an -= (izq + der) * hx; al -= (arb + aba) * hy * eso
        }
        // Clamped so large values cannot overflow Int; vale rejects them later.
        return Pair(an.coerceIn(-1L, 1000000L).toInt(), al.coerceIn(-1L, 1000000L).toInt())
    }

    // Ancho y alto de un SPS de HEVC, ya recortados.
    private fun spsHevc(sps: ByteArray): Pair<Int, Int> {
        // The input starts after the 2-byte NAL header; only the first 512 unescaped bytes are
        // read.
        val b = Bits(sps.de(0, 512).sinRelleno())
        // VPS id, then the sub-layer count minus one and the nesting flag.
        b.u(4)
        val capas = b.i(3)
        b.u(1)
        // 96 bits of general profile fields and general level.
        b.u(96) // profile_tier_level general
        val subcapas = (0 until capas).map { Pair(b.u(1), b.u(1)) }
        // The sub-layer flags are padded to 8 pairs with 2 reserved bits per missing pair; e.g. 1
        // sub-layer leaves 14 bits.
        if (capas > 0) b.u((8 - capas) * 2)
        for ((perfil, nivel) in subcapas) {
            if (perfil != 0L) b.u(88)
            if (nivel != 0L) b.u(8)
        }
        b.ue()
        val fmt = b.ue()
        if (fmt == 3L) b.u(1)
        // Width and height are given directly in luma samples.
        var an = b.ue(); var al = b.ue()
        if (b.u(1) != 0L) { // ventana de conformidad
            val izq = b.ue(); val der = b.ue(); val arb = b.ue(); val aba = b.ue()
            // Offsets are in chroma units, doubled horizontally for formats 1 and 2 and vertically
            // for format 1; e.g. height 1088 with bottom offset 4 at format 1 gives 1080.
            an -= (izq + der) * (if (fmt == 1L || fmt == 2L) 2 else 1)
            al -= (arb + aba) * (if (fmt == 1L) 2 else 1)
        }
        return Pair(an.coerceIn(-1L, 1000000L).toInt(), al.coerceIn(-1L, 1000000L).toInt())
    }

    /**
     * Size range that every reader accepts, 16 to 16384 inclusive on both axes.
     */
    private fun vale(ancho: Int, alto: Int) = ancho in 16 until 16385 && alto in 16 until 16385

    // --- bytes --------------------------------------------------------------------------------

    private fun ByteArray.u(i: Int): Int = this[i].toInt() and 0xFF

    /**
     * Both ends are clamped; e.g. de(5, 2) on 10 bytes gives an empty array and de(8) gives the
     * last 2.
     */
    private fun ByteArray.de(desde: Int, hasta: Int = size): ByteArray {
        val ini = desde.coerceIn(0, size)
        return copyOfRange(ini, hasta.coerceIn(ini, size))
    }

    private fun ByteArray.es(i: Int, patron: IntArray): Boolean {
        // A pattern that would run past the end never matches.
        if (patron.size + i > size) return false
        for (k in patron.indices) if (u(i + k) != patron[k]) return false
        return true
    }

    private fun ByteArray.busca(patron: IntArray, desde: Int = 0, hasta: Int = size): Int {
        // A match must end before min(hasta, size); if the range is shorter than the pattern the
        // loop is empty and -1 is returned.
        val ultimo = minOf(hasta, size) - patron.size
        for (p in maxOf(0, desde)..ultimo) {
            var k = 0
            while (k < patron.size && u(p + k) == patron[k]) k++
            if (k == patron.size) return p
        }
        return -1
    }

    private fun ByteArray.buscaUno(valor: Int, desde: Int): Int {
        for (p in maxOf(0, desde) until size) if (u(p) == valor) return p
        return -1
    }

    private fun ByteArray.le16(i: Int): Int = (u(i + 1) shl 8) or u(i)

    /**
     * Unsigned little-endian 32 bits as a Long, so values above Int.MAX_VALUE stay positive.
     */
    private fun ByteArray.le32(i: Int): Long = (le16(i + 2).toLong() shl 16) or le16(i).toLong()

    /**
     * Unsigned big-endian 32 bits as a Long.
     */
    private fun ByteArray.be32(i: Int): Long =
        (u(i).toLong() shl 24) or ((u(i + 1) shl 16) or (u(i + 2) shl 8)).toLong() or u(i + 3).toLong()

    // Descriptores (etiqueta, largo, datos); de cada etiqueta vale la primera.
    private fun ByteArray.descriptores(): Map<Int, ByteArray> {
        val mapa = HashMap<Int, ByteArray>()
        var i = 0
        // A descriptor is a tag byte, a length byte and that many data bytes; because de clamps, a
        // last descriptor cut short keeps what bytes remain.
        while (i + 2 <= size) {
            val largo = u(i + 1)
            if (u(i) !in mapa) mapa[u(i)] = de(i + 2, i + 2 + largo)
            i += largo + 2
        }
        return mapa
    }

    // Quita los bytes 03 de prevención tras dos ceros.
    private fun ByteArray.sinRelleno(): ByteArray {
        val salida = ByteArrayOutputStream(size)
        var ceros = 0
        for (byte in this) {
            val v = byte.toInt() and 0xFF
            // A 03 after two zeros is dropped and the count restarts; e.g. 00 00 03 01 becomes 00
            // 00 01.
            if (ceros >= 2 && v == 3) { ceros = 0; continue }
            salida.write(v)
            if (v == 0) ceros++ else ceros = 0
        }
        return salida.toByteArray()
    }

    /**
     * Two hex digits per byte, in string order.
     */
    private fun String.hex(): IntArray = IntArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16) }

    /** Lector de bits, del más significativo al menos. */
    class Bits(private val d: ByteArray) {
        /**
         * Bit position from the start of d; it only advances.
         */
        private var pos = 0
        /**
         * Reading past the array throws IndexOutOfBoundsException; for n over 64 only the last 64
         * bits remain, which matters only where the value is used.
         */
        fun u(n: Int): Long { var s = 0L
            repeat(n) { val i = pos; pos++; s = (s shl 1) or ((d[i shr 3].toInt() ushr (7 - (i and 7))) and 1).toLong() }
            return s }
        fun i(n: Int) = u(n).toInt()
        // Exp-Golomb sin signo
        fun ue(): Long { var n = 0
            // More than 32 leading zero bits are taken as malformed and throw Raro.
            while (u(1) == 0L) { n++; if (n > 32) throw Raro() }
            // e.g. bits 00111 hold two zeros and then 11, giving 4 - 1 + 3 = 6.
            return (1L shl n) - 1 + (if (n > 0) u(n) else 0L) }
        // Exp-Golomb con signo
        fun se(): Long { val k = ue(); return if (k and 1L == 1L) (k + 1) / 2 else -(k / 2) }
    }
}
