package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream

/**
 * Convierte en IDR el primer fotograma de vídeo H.264 de un segmento MPEG-TS,
 * reescribiendo la cabecera de sus slices I, e inyecta SPS/PPS delante del primer
 * PES cuando no los trae.
 *
 * Técnica: por cada slice I, leemos la cabecera del slice (bit a bit) y la reescribimos
 * como IDR con idr_pic_id = 0 y dec_ref_pic_marking a cero; el resto de la cabecera
 * y los datos del slice se copian tal cual.
 */
class AIdr {
    class Sps(
        val fn: Int, // log2_max_frame_num
        val poc: Int, // pic_order_cnt_type
        val lp: Int, // log2_max_pic_order_cnt_lsb
        val dz: Boolean, // delta_pic_order_always_zero_flag
        val fmo: Boolean, // frame_mbs_only_flag
    )

    class Pps(
        val sps: Int, // seq_parameter_set_id
        val cabac: Boolean, // entropy_coding_mode_flag
        val bot: Boolean, // bottom_field_pic_order_in_frame_present_flag
        val dbk: Boolean, // deblocking_filter_control_present_flag
        val red: Boolean, // redundant_pic_cnt_present_flag
    )

    private val spsMap = HashMap<Int, Sps>()
    private val ppsMap = HashMap<Int, Pps>()

    /** Últimos SPS/PPS crudos vistos. */
    private var rawSps: ByteArray? = null
    private var rawPps: ByteArray? = null

    companion object {
        /** Indica si toca reparar: si se fuerza, dentro de los primeros [totalMp4Segs] o uno de cada tres. */
        fun toca(id: Long, totalMp4Segs: Int, hayCambioSps: Boolean): Boolean =
            hayCambioSps || id < totalMp4Segs || id % 3 == 0L
    }

    class Lee(val b: ByteArray) {
        var p = 0
        fun u1(): Int {
            // Bits are read most significant first. Reading past the array throws, and the public
            // entry points catch that and return the input unchanged.
            val bit = (b[p shr 3].toInt() shr (7 - (p and 7))) and 1
            p++
            return bit
        }
        fun u(n: Int): Int {
            var value = 0
            repeat(n) { value = (value shl 1) or u1() }
            return value
        }
        fun ue(): Int {
            var zeros = 0
            while (u1() == 0) {
                // More than 31 leading zeros cannot fit in an Int, so the code is rejected instead
                // of overflowing.
                if (++zeros > 31) throw IllegalStateException() // código Exp-Golomb inválido
            }
            // Bits 00100 give zeros = 2, so (1 shl 2) - 1 + 0 = 3.
            return (1 shl zeros) - 1 + u(zeros)
        }
        fun se(): Int {
            val code = ue()
            // Codes 1, 2, 3, 4 map to 1, -1, 2, -2.
            return if (code and 1 == 1) (code + 1) / 2 else -(code / 2)
        }
    }

    class Pone {
        private val bits = ArrayList<Int>(128)

        /** Copia los bits [from, to) del lector sin mover su posición. */
        fun copia(reader: Lee, from: Int, to: Int) {
            val resume = reader.p
            reader.p = from
            repeat(to - from) { bits.add(reader.u1()) }
            reader.p = resume
        }

        fun u(value: Int, n: Int) {
            for (i in n - 1 downTo 0) bits.add((value shr i) and 1)
        }

        fun ue(value: Int) {
            val plusOne = value + 1
            // Value 3 gives plusOne = 4 and zeros = 2, so the output is 00 followed by 100.
            val zeros = 31 - Integer.numberOfLeadingZeros(plusOne)
            u(0, zeros)
            u(plusOne, zeros + 1)
        }

        /** Completa con unos hasta el siguiente byte (alineación de los datos CABAC). */
        fun alinear() {
            // The padding bits are ones because that is the value of cabac_alignment_one_bit.
            while (bits.size % 8 != 0) bits.add(1)
        }

        fun bytes(): ByteArray {
            val result = ByteArray((bits.size + 7) / 8)
            for (i in bits.indices) {
                if (bits[i] == 1) result[i shr 3] = (result[i shr 3].toInt() or (0x80 shr (i and 7))).toByte()
            }
            return result
        }

        /** Bits escritos seguidos de los de [original] desde [readerPosition] hasta el bit de parada incluido. */
        fun conResto(original: ByteArray, readerPosition: Int): ByteArray? {
            var lastNonZero = original.size - 1
            while (lastNonZero >= 0 && original[lastNonZero].toInt() == 0) lastNonZero--
            if (lastNonZero < 0) return null
            // A last non-zero byte 0x80 at index 4 has 7 trailing zeros, so the stop bit is bit
            // 4*8+7-7 = 32. The zero bytes after it are dropped.
            val lastBitIndex = lastNonZero * 8 + 7 - Integer.numberOfTrailingZeros(original[lastNonZero].toInt() and 0xff)
            if (lastBitIndex < readerPosition) return null
            val tail = lastBitIndex - readerPosition + 1
            val result = ByteArray((bits.size + tail + 7) / 8)
            for (i in bits.indices) {
                if (bits[i] == 1) result[i shr 3] = (result[i shr 3].toInt() or (0x80 shr (i and 7))).toByte()
            }
            for (i in 0 until tail) {
                val position = readerPosition + i
                val bit = (original[position shr 3].toInt() shr (7 - (position and 7))) and 1
                if (bit == 1) {
                    val destination = bits.size + i
                    result[destination shr 3] = (result[destination shr 3].toInt() or (0x80 shr (destination and 7))).toByte()
                }
            }
            return result
        }
    }

    /** Segmentos en los que se convirtió el primer fotograma. */
    var convertidas = 0
        private set

    /** Segmentos a los que se inyectaron SPS/PPS. */
    var parametros = 0
        private set

    private fun findNalUnits(annexB: ByteArray, start: Int): List<Pair<Int, Int>> {
        val starts = ArrayList<Int>()
        var i = start
        while (i + 2 < annexB.size) {
            if (annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 && annexB[i + 2].toInt() == 1) {
                starts.add(i + 3)
                i += 3
            } else i++
        }
        return starts.mapIndexed { index, begin ->
            var end = if (index + 1 < starts.size) starts[index + 1] - 3 else annexB.size
            // Zero bytes just before the next start code are trimmed, which covers the leading
            // zero of a 4-byte start code. The last NAL keeps everything up to the end of the
            // array.
            while (end > begin && index + 1 < starts.size && annexB[end - 1].toInt() == 0) end--
            Pair(begin, end)
        }
    }

    private fun readSps(rbsp: ByteArray) {
        val reader = Lee(removeEscapes(rbsp, 1))
        val profile = reader.u(8)
        reader.u(16) // constraint flags + level_idc
        val spsId = reader.ue() // seq_parameter_set_id
        if (profile in setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
            val chroma = reader.ue()
            if (chroma == 3) reader.u1()
            reader.ue()
            reader.ue() // bits de muestra
            reader.u1() // qpprime_y_zero_transform_bypass
            if (reader.u1() == 1) { // scaling matrix (no la tocamos)
                repeat(if (chroma != 3) 8 else 12) {
                    if (reader.u1() == 1) {
                        val size = if (it < 6) 16 else 64
                        var last = 8
                        var next = 8
                        repeat(size) {
                            if (next != 0) next = (last + reader.se() + 256) % 256
                            last = if (next == 0) last else next
                        }
                    }
                }
            }
        }
        val log2FrameNum = reader.ue() + 4
        val pocType = reader.ue()
        var log2PocLsb = 0
        var noDelta = false
        when (pocType) {
            0 -> log2PocLsb = reader.ue() + 4
            1 -> {
                noDelta = reader.u1() == 1
                reader.se() // offset_for_non_ref_pic
                reader.se() // offset_for_top_to_bottom
                repeat(reader.ue()) { reader.se() }
            }
        }
        reader.ue() // num_ref_frames
        reader.u1() // gaps_in_frame_num_allowed
        reader.ue() // mbs de ancho
        reader.ue() // map_units
        val frameMbsOnly = reader.u1() == 1
        spsMap[spsId] =
            Sps(log2FrameNum, pocType, log2PocLsb, noDelta, frameMbsOnly)
    }

    private fun readPps(rbsp: ByteArray) {
        val reader = Lee(removeEscapes(rbsp, 1))
        val ppsId = reader.ue()
        val spsId = reader.ue()
        val cabac = reader.u1() == 1
        val bottomFieldPicOrder = reader.u1() == 1
        if (reader.ue() != 0) return // varios slice groups: no se soporta
        reader.ue() // num_ref_idx_l0
        reader.ue() // num_ref_idx_l1
        reader.u1() // weighted pred
        reader.u(2) // weighted bipred
        reader.se() // QP
        reader.se() // qs
        reader.se() // chroma QP offset
        val deblocking = reader.u1() == 1
        reader.u1() // constrained intra
        val redundant = reader.u1() == 1
        ppsMap[ppsId] = Pps(spsId, cabac, bottomFieldPicOrder, deblocking, redundant)
    }

    /** Convierte un slice I en slice IDR y devuelve [NAL nuevo, field_pic_flag]. */
    private fun rewriteSlice(nal: ByteArray): Pair<ByteArray, Boolean>? {
        if (nal[0].toInt() shr 5 and 3 == 0) return null // nal_ref_idc = 0: no es de referencia
        val rbsp = removeEscapes(nal, 1)
        val reader = Lee(rbsp)
        val writer = Pone()
        val startA = reader.p
        reader.ue() // first_mb_in_slice
        val type = reader.ue()
        // slice_type % 5 == 2 accepts both 2 and 7.
        if (type % 5 != 2) return null // no es un slice I
        val ppsId = reader.ue()
        val pps = ppsMap[ppsId] ?: return null
        val sps = spsMap[pps.sps] ?: return null
        reader.u(sps.fn) // frame_num
        var bottomField = false
        if (!sps.fmo) {
            // This bit is field_pic_flag. Because of that, the value returned as the second
            // element is field_pic_flag, not bottom_field_flag.
            bottomField = reader.u1() == 1
            if (bottomField) reader.u1()
        }
        // This copies first_mb_in_slice, slice_type, pps_id, frame_num and the field flags
        // unchanged. idr_pic_id must follow them directly, before the picture-order fields.
        writer.copia(reader, startA, reader.p)
        writer.ue(0) // idr_pic_id = 0

        val startB = reader.p
        if (sps.poc == 0) { // pic_order_cnt_type 0
            reader.u(sps.lp) // pic_order_cnt_lsb
            if (pps.bot && !bottomField) reader.se()
        } else if (sps.poc == 1 && !sps.dz) {
            reader.se() // delta_pic_order_cnt[0]
            if (pps.bot && !bottomField) reader.se()
        }
        if (pps.red) reader.ue()
        writer.copia(reader, startB, reader.p)

        // The original marking operations are only parsed so they can be skipped. Operations 1, 2,
        // 3, 4 and 6 carry one ue value, and operation 3 carries a second one.
        if (reader.u1() == 1) { // adaptive_ref_pic_marking_mode_flag (se descarta)
            while (true) {
                val operation = reader.ue()
                if (operation == 0) break
                if (operation == 1 || operation == 2 || operation == 3 || operation == 4 || operation == 6) {
                    reader.ue()
                }
                if (operation == 3) reader.ue()
            }
        }
        // An IDR's dec_ref_pic_marking has just two flags, no_output_of_prior_pics and
        // long_term_reference, and both are written as 0.
        writer.u(0, 2) // dec_ref_pic_marking: no_output_prior=0, long_term_reference=0
        val startC = reader.p
        reader.se() // slice_qp_delta
        if (pps.dbk) {
            // When disable_deblocking_filter_idc is 1, the slice carries no alpha/beta offsets.
            if (reader.ue() != 1) { // disable_deblocking_filter_idc != 1
                reader.se() // alpha
                reader.se() // beta
            }
        }
        writer.copia(reader, startC, reader.p)
        // In CABAC, slice_data starts on a byte boundary. The original alignment bits are skipped,
        // the new header is padded with ones, and the rest is copied whole bytes from reader.p / 8
        // onward.
        val rewritten: ByteArray = if (pps.cabac) {
            // CABAC: los datos van alineados al siguiente byte; se saltan los bits de alineación y se pega el resto original
            while (reader.p % 8 != 0) reader.p++
            writer.alinear()
            val headerBytes = writer.bytes()
            ByteArray(headerBytes.size + rbsp.size - reader.p / 8).also { result ->
                System.arraycopy(headerBytes, 0, result, 0, headerBytes.size)
                System.arraycopy(rbsp, reader.p / 8, result, headerBytes.size, rbsp.size - reader.p / 8)
            }
        } else {
            // In CAVLC, slice data is spliced bit by bit up to and including the stop bit. If no
            // stop bit is found, the slice is not converted.
            writer.conResto(rbsp, reader.p) ?: return null
        }
        // The forbidden bit is cleared, nal_ref_idc (0x60) is kept, and nal_unit_type is set to 5.
        val headerByte = byteArrayOf(((nal[0].toInt() and 0x60) or 5).toByte())
        return Pair(headerByte + addEscapes(rewritten), bottomField)
    }

    /** Quita los bytes de prevención de emulación a partir de [offset]. */
    private fun removeEscapes(nal: ByteArray, offset: Int): ByteArray {
        val rbsp = ByteArray(nal.size - offset)
        var length = 0
        var zeros = 0
        for (index in offset until nal.size) {
            val value = nal[index].toInt() and 0xff
            // The sequence 00 00 03 drops the 03 and resets the zero count, so 00 00 03 00 becomes
            // 00 00 00.
            if (zeros >= 2 && value == 3) {
                zeros = 0
            } else {
                rbsp[length++] = nal[index]
                zeros = if (value == 0) zeros + 1 else 0
            }
        }
        return rbsp.copyOf(length)
    }

    /** Añade bytes de prevención de emulación (0x03) tras dos ceros seguidos de un byte <= 3. */
    private fun addEscapes(rbsp: ByteArray): ByteArray {
        val escaped = ByteArrayOutputStream(rbsp.size / 64 + rbsp.size + 8)
        var zeros = 0
        for (b in rbsp) {
            val value = b.toInt() and 0xff
            // 00 00 01 becomes 00 00 03 01. The count restarts after the inserted 03.
            if (zeros >= 2 && value <= 3) {
                escaped.write(3)
                zeros = 0
            }
            escaped.write(value)
            zeros = if (value == 0) zeros + 1 else 0
        }
        return escaped.toByteArray()
    }

    /** Convierte los slices I de un PES en IDR; null si ya trae un IDR o no se pudo convertir. */
    private fun convert(access: ByteArray): ByteArray? {
        // Byte 8 of the PES header is PES_header_data_length. A value of 5 means the payload
        // starts at byte 14.
        val start = (access[8].toInt() and 0xff) + 9
        val nals = findNalUnits(access, start)
        for ((begin, end) in nals) {
            // Parameter sets are parsed before any slice is rewritten. The maps keep entries from
            // earlier calls, so a segment without its own SPS/PPS can still use them.
            when (access[begin].toInt() and 0x1f) {
                // A PES that already contains an IDR is left untouched.
                5 -> return null
                7 -> readSps(access.copyOfRange(begin, end))
                8 -> readPps(access.copyOfRange(begin, end))
            }
        }
        val converted = ByteArrayOutputStream(access.size + 16)
        var copied = start
        var slices = 0
        var failed = 0
        var anyField = false
        for ((begin, end) in nals) {
            if (access[begin].toInt() and 0x1f == 1) {
                val slice = rewriteSlice(access.copyOfRange(begin, end))
                if (slice == null) {
                    failed++
                    continue
                }
                converted.write(access, copied, begin - copied)
                converted.write(slice.first)
                slices++
                anyField = anyField || slice.second
                copied = end
            }
        }
        // The PES is not converted when no slice was converted. It is also not converted when some
        // slice failed and none of the converted slices was a field picture.
        if (slices == 0 || (failed > 0 && !anyField)) return null
        converted.write(access, copied, access.size - copied)
        val header = access.copyOf(start)
        // A PES_packet_length of 0 means unspecified. This is needed because the payload size
        // changed.
        header[4] = 0
        header[5] = 0
        return header + converted.toByteArray()
    }

    /**
     * Convierte en IDR el primer PES de vídeo y lo reempaqueta; descarta los PES
     * con PTS anterior al suyo y copia el resto.
     */
    private fun rewrite(data: ByteArray, videoPid: Int): ByteArray? {
        if (data.size % 188 != 0) return null
        val output = ByteArrayOutputStream(data.size + 1024)
        var pes: ArrayList<Int>? = null
        var convertedFirst = false
        var lastNonIdrPts = -1L

        fun flushPes(): Boolean {
            val current = pes ?: return true
            val access = joinPayload(data, current)
            val pts = readPts(access)
            // Only the first video PES is attempted. If it cannot be converted or has no PTS, the
            // whole segment is returned unchanged.
            if (!convertedFirst) {
                convertedFirst = true
                val converted = convert(access) ?: return false
                if (pts == null) return false
                lastNonIdrPts = pts
                packetize(output, converted, data, current[0], videoPid)
                convertidas++
                return true
            }
            // PES con PTS anterior al del fotograma convertido: se descarta
            if (pts != null && pts != lastNonIdrPts && (lastNonIdrPts - pts) and 0x1FFFFFFFFL < 1L shl 32) return true
            for (p in current) writePacket(output, data, p)
            return true
        }

        var i = 0
        while (i < data.size) {
            if (data[i].toInt() != 0x47) return null
            val pid = ((data[i + 1].toInt() and 0x1f) shl 8) or (data[i + 2].toInt() and 0xff)
            if (pid != videoPid) { // otros pids, sin modificar
                output.write(data, i, 188)
            } else {
                // payload_unit_start_indicator (0x40) starts a new PES. Video packets seen before
                // the first start are not added to any PES.
                if (data[i + 1].toInt() and 0x40 != 0) {
                    if (!flushPes()) return null
                    pes = arrayListOf(i)
                } else {
                    pes?.add(i)
                }
            }
            i += 188
        }
        if (!flushPes()) return null
        // Output is produced only when a conversion happened in this call or an earlier one.
        if (convertidas == 0 || lastNonIdrPts < 0) return null
        return output.toByteArray()
    }

    // Junta el payload de los paquetes TS indicados.
    private fun joinPayload(data: ByteArray, pes: List<Int>): ByteArray {
        val joined = ByteArrayOutputStream(pes.size * 184)
        for (packet in pes) {
            // When adaptation_field_control has 0x20 set, the adaptation field takes its length
            // byte plus that many bytes.
            val adaptationLength = if (data[packet + 3].toInt() and 0x20 != 0) 1 + (data[packet + 4].toInt() and 0xff) else 0
            val payloadOffset = 4 + adaptationLength
            if (payloadOffset < 188) joined.write(data, packet + payloadOffset, 188 - payloadOffset)
        }
        return joined.toByteArray()
    }

    /** Lee el PTS de la cabecera PES. */
    private fun readPts(access: ByteArray): Long? {
        if (access.size < 14 || access[0].toInt() != 0 || access[1].toInt() != 0 || access[2].toInt() != 1) return null
        // PTS_DTS_flags are the top two bits of byte 7, and a value of 2 or more means a PTS is
        // present.
        if ((access[7].toInt() and 0xff) shr 6 < 2) return null
        // The 33-bit PTS is spread over bytes 9 to 13 with marker bits, which are masked off and
        // shifted out.
        return (((access[9].toLong() and 0xe) shr 1) shl 30) or
            (access[10].toLong() and 0xff shl 22) or
            ((access[11].toLong() and 0xfe) shr 1 shl 15) or
            (access[12].toLong() and 0xff shl 7) or
            (access[13].toLong() and 0xfe shr 1)
    }

    /** Fragmenta el access unit en paquetes TS del pid de vídeo; el último lleva stuffing. */
    private fun packetize(output: ByteArrayOutputStream, annexB: ByteArray, sample: ByteArray, templateStart: Int, videoPid: Int) {
        var inserted = false
        var remaining = 0
        while (remaining < annexB.size) {
            var adaptation = ByteArray(0)
            // Only the first output packet reuses the original first packet's adaptation field,
            // including any PCR it carries.
            if (!inserted && sample[templateStart + 3].toInt() and 0x20 != 0) {
                // campo de adaptación del primer paquete original
                val length = 1 + (sample[templateStart + 4].toInt() and 0xff)
                adaptation = sample.copyOfRange(templateStart + 4, templateStart + 4 + length)
            }
            val room = 184 - adaptation.size
            val remainingData = annexB.size - remaining
            val taken = if (remainingData < room) {
                val stuffing = room - remainingData
                // Stuffing goes in the last packet. With 10 bytes left and no adaptation field,
                // stuffing is 174: a length byte of 173, a flags byte of 0 and 172 bytes of 0xff.
                // A stuffing of 1 needs only a zero length byte.
                adaptation = when {
                    adaptation.isNotEmpty() -> {
                        adaptation.copyOfRange(0, 1).map { (it.toInt() + stuffing).toByte() }.toByteArray() +
                            adaptation.copyOfRange(1, adaptation.size) + ByteArray(stuffing) { 0xff.toByte() }
                    }
                    stuffing == 1 -> byteArrayOf(0)
                    else -> byteArrayOf((stuffing - 1).toByte(), 0) + ByteArray(stuffing - 2) { 0xff.toByte() }
                }
                remainingData
            } else room
            val packet = ByteArray(188)
            packet[0] = 0x47
            packet[1] = ((if (inserted) 0 else 0x40) or (videoPid shr 8)).toByte()
            packet[2] = videoPid.toByte()
            // 0x30 means adaptation field plus payload, and 0x10 means payload only.
            packet[3] = ((if (adaptation.isNotEmpty()) 0x30 else 0x10) or (continuityCounter and 0xf)).toByte()
            continuityCounter = (continuityCounter + 1) and 0xf
            var position = 4
            adaptation.copyInto(packet, position)
            position += adaptation.size
            annexB.copyInto(packet, position, remaining, remaining + taken)
            output.write(packet)
            remaining += taken
            inserted = true
        }
    }

    private fun writePacket(output: ByteArrayOutputStream, data: ByteArray, packet: Int) {
        val copy = data.copyOfRange(packet, packet + 188)
        copy[3] = ((copy[3].toInt() and 0xf0) or (continuityCounter and 0xf)).toByte()
        continuityCounter = (continuityCounter + 1) and 0xf
        output.write(copy)
    }

    /**
     * There is a single counter per instance, shared by packetize and writePacket and kept across
     * calls. Every emitted video packet is renumbered so the sequence stays continuous after the
     * packet count changes. Other PIDs keep their counters.
     */
    private var continuityCounter = 0

    /** Convierte en IDR el primer fotograma del segmento; devuelve [data] sin cambios si no puede. */
    fun arreglar(data: ByteArray, videoPid: Int): ByteArray = try {
        rewrite(data, videoPid) ?: data
    } catch (e: Exception) {
        data // Nunca empeoramos un segmento así
    }

    // Rescate con cabeceras
    // ---------------------------------------------------------------------------

    /**
     * Inyecta el último SPS/PPS visto delante del primer PES de vídeo si este no
     * trae ambos; devuelve [data] sin cambios si no hace falta o no se puede.
     */
    fun conParametros(data: ByteArray, videoPid: Int): ByteArray = try {
        insertParameters(data, videoPid) ?: data
    } catch (e: Exception) {
        data // No empeoramos un segmento así
    }

    /** Indica si el vídeo del segmento trae slices no IDR pero ningún IDR. */
    fun sinIdr(data: ByteArray, videoPid: Int): Boolean {
        try {
            val pes = ArrayList<Int>()
            var i = 0
            // A trailing partial packet is ignored. Any exception counts as "not missing an IDR".
            while (i + 188 <= data.size) {
                val pid = ((data[i + 1].toInt() and 0x1f) shl 8) or (data[i + 2].toInt() and 0xff)
                if (data[i].toInt() == 0x47 && pid == videoPid) pes.add(i)
                i += 188
            }
            val access = joinPayload(data, pes)
            var hasIdr = false
            var hasSlice = false
            var j = 0
            while (j + 3 < access.size) {
                if (access[j].toInt() == 0 && access[j + 1].toInt() == 0 && access[j + 2].toInt() == 1) {
                    val nalType = access[j + 3].toInt() and 0x1f
                    if (nalType == 5) hasIdr = true
                    if (nalType == 1) hasSlice = true
                    j += 3
                } else j++
            }
            return hasSlice && !hasIdr
        } catch (e: Exception) {
            return false
        }
    }

    private fun insertParameters(data: ByteArray, videoPid: Int): ByteArray? {
        if (data.size % 188 != 0) return null
        // 1) Agrupar el payload de PES de video (paquetes consecutivos).
        val pesList = ArrayList<ArrayList<Int>>()
        var i = 0
        while (i < data.size) {
            if (data[i].toInt() != 0x47) return null
            val pid = ((data[i + 1].toInt() and 0x1f) shl 8) or (data[i + 2].toInt() and 0xff)
            if (pid == videoPid) {
                if (data[i + 1].toInt() and 0x40 != 0) pesList.add(arrayListOf(i))
                else pesList.lastOrNull()?.add(i)
            }
            i += 188
        }
        if (pesList.isEmpty()) return null

        // Se guardan los SPS/PPS crudos para usarlos tal cual por si hay que inyectarlos.
        val presps = rawSps
        val pprs = rawPps
        for (pes in pesList) {
            val access = joinPayload(data, pes)
            if (access.size > 9) for (nal in findNalUnits(access, (access[8].toInt() and 0xff) + 9)) {
                val type = access[nal.first].toInt() and 0x1f
                if (type == 7) rawSps = access.copyOfRange(nal.first, nal.second)
                else if (type == 8) rawPps = access.copyOfRange(nal.first, nal.second)
            }
        }

        // 2) Analizar el primer PES para ver si ya trae SPS y PPS.
        val first = pesList[0]
        val aunit = joinPayload(data, first)
        if (aunit.size < 9 || aunit[0].toInt() != 0 || aunit[1].toInt() != 0 || aunit[2].toInt() != 1) return null
        val nals = findNalUnits(aunit, (aunit[8].toInt() and 0xff) + 9)
        var hasSPS = false
        var hasPPS = false
        for (nal in nals) {
            val type = aunit[nal.first].toInt() and 0x1f
            if (type == 7) hasSPS = true
            if (type == 8) hasPPS = true
            // Only parameter sets that appear before the first slice count.
            if (type == 1 || type == 5) break
        }
        // Ya tiene SPS y PPS delante: no hay que tocar el segmento
        if (hasSPS && hasPPS) return null
        // Sin SPS/PPS guardados no hay nada que inyectar
        val sps = presps ?: rawSps ?: return null
        val pps = pprs ?: rawPps ?: return null
        // 3) Inyectar SPS/PPS al inicio del primer PES, tras el access unit delimiter si lo trae.
        var insertAt = (aunit[8].toInt() and 0xff) + 9
        // After an access unit delimiter, insertion happens at the 00 00 01 of the second NAL, 3
        // bytes before its payload.
        if (nals.size > 1 && (aunit[nals[0].first].toInt() and 0x1f) == 9) insertAt = nals[1].first - 3
        val start = byteArrayOf(0, 0, 1)
        val patched = aunit.copyOf(insertAt) + start + sps + start + pps + aunit.copyOfRange(insertAt, aunit.size)
        patched[4] = 0; patched[5] = 0 // Longitud PES sin especificar
        // 4) Reconstruir packetizando 188 octetos.
        val replaced = first.toHashSet()
        val out = ByteArrayOutputStream(data.size + 376)
        var p = 0
        while (p < data.size) {
            val pid = ((data[p + 1].toInt() and 0x1f) shl 8) or (data[p + 2].toInt() and 0xff)
            // The whole first PES is emitted again from the position of its first packet, and its
            // other packets are skipped below.
            if (p == first[0]) packetize(out, patched, data, p, videoPid)
            else if (p in replaced) { } // PES viejo: sustituido
            else if (pid == videoPid) writePacket(out, data, p) // resto del vídeo, con el contador de continuidad renumerado
            else out.write(data, p, 188) // otros pids tal cual
            p += 188
        }
        parametros++
        return out.toByteArray()
    }

}
