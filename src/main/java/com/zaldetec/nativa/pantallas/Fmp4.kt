package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Empaquetador fMP4 (ISO Base Media) "a mano": produce el init (ftyp + moov) y un moof/mdat por
 * segmento.
 *
 *  - Vídeo HEVC: stsd hvc1/hvcC (o dvh1 + dvcC con Dolby Vision); muestras como longitud (u32) + NAL.
 *  - Vídeo AV1: stsd av01/av1C + colr; muestras como OBUs sin delimitadores temporales.
 *  - Audio AAC: stsd mp4a/esds; audio Dolby: stsd ac-3/dac3 o ec-3/dec3.
 */
class Fmp4(
    /** Datos del códec de vídeo: parámetros HEVC en Annex-B, o el av1C / OBUs de secuencia (si [av1]). */
    csd: ByteArray,
    private val ancho: Int,
    private val alto: Int,
    /** Perfil de codificación Dolby Vision. */
    private val perfilDv: Int? = null,
    /** Nivel Dolby Vision. 6 por defecto. */
    private val nivelDv: Int = 6,
    /** Audio: frecuencia de muestreo y canales; `null` si la pista no tiene audio. */
    private val audio: Pair<Int, Int>? = null,
    /** true si el origen es Dolby Vision perfil 7: las RPU se convierten a 8.1 y las NAL 63 se descartan. */
    private val de7: Boolean = false,
    /** true si el códec es AV1. */
    private val av1: Boolean = false,
    /** Trama AC-3/E-AC-3 de la que se deriva la caja dac3/dec3. Si no es null, se usa en vez de esds. */
    private val dolby: ByteArray? = null,
    /** AudioSpecificConfig. Si no es null, se usa en vez del derivado de [audio]. */
    private val ascAac: ByteArray? = null,
) {
    // AV1 no usa Annex-B: el extradata (AV1C) y las muestras llegan como obus sueltos.
    private val nals = if (av1) emptyList<ByteArray>() else nalsDe(csd)
    private val vps = nals.filter { tipo(it) == 32 }
    private val sps = nals.filter { tipo(it) == 33 }
    private val pps = nals.filter { tipo(it) == 34 }
    private val csdAv1 = if (av1) csd else ByteArray(0)
    /**
     * Any parse failure leaves secuencia null, which makes vale false.
     */
    private val secuencia: SecAv1? = if (!av1) null else try {
        // Si viene como av1C (marcador 0x81), se saltan sus 4 bytes de cabecera
        // para encontrar el OBU de secuencia (tipo 1).
        val obus = (if (csd.size >= 4 && csd[0] == 0x81.toByte()) csd.copyOfRange(4, csd.size) else csd)
        obusDe(obus).firstOrNull { it.tipo == 1 }?.let {
            // carga..fin is the body without header; ini..fin is the whole OBU.
            leerSecuencia(obus.copyOfRange(it.carga, it.fin), obus.copyOfRange(it.ini, it.fin), it.conTam)
        }
    } catch (e: Exception) { null }

    // Matriz de transformación identidad (mvhd/tkhd).
    private val MATRIZ = datos { intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x4000_0000).forEach { writeInt(it) } }

    /** Muestras RPU de DV7 NO convertibles a 8.1 (descartadas). */
    @Volatile
    var rpuSinConvertir: Int = 0
        private set

    /** Si es true, los segmentos con audio se parten en trozos de [PEDAZO] imágenes. */
    var trocear: Boolean = false

    // Caja ISO-BMFF: tamaño (u32) + tipo + contenido.
    private fun caja(tipo: String, vararg partes: ByteArray): ByteArray {
        // The size includes the 8-byte header; types must be 4 ASCII characters, since writeBytes
        // keeps one byte per char.
        val tam = 8 + partes.sumOf { it.size }
        val out = ByteArrayOutputStream(tam)
        val d = DataOutputStream(out)
        d.writeInt(tam)
        d.writeBytes(tipo)
        for (p in partes) out.write(p)
        return out.toByteArray()
    }

    // Caja completa: versión (1 byte) + flags (3 bytes) delante del contenido.
    private fun llena(tipo: String, version: Int, flags: Int, vararg partes: ByteArray): ByteArray =
        caja(tipo, byteArrayOf(version.toByte(), (flags shr 16).toByte(), (flags shr 8).toByte(), flags.toByte()), *partes)

    private fun datos(escribir: DataOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).escribir()
        return out.toByteArray()
    }

    // HEVC: NALs de Annex-B → longitud u32 BE + NAL; AV1: OBUs sin delimitadores temporales.
    private fun muestra(bs: ByteArray): ByteArray {
        if (av1) return muestraAv1(bs)
        return datos {
            for (n in nalsDe(bs)) {
                val t = tipo(n)
                if (t in 32..35) continue      // parámetros van en el init, no en las muestras
                if (de7 && t == 63) continue   // NAL 63 fuera en DV7
                val out = if (de7 && t == 62) {
                    // RPU: convertir a 8.1; si no se puede, se descarta.
                    val r = RpuDv.INSTANCE.a81(n)
                    if (r == null) { rpuSinConvertir++; continue }
                    r
                } else n
                // 4-byte big-endian length, matching lengthSizeMinusOne 3 in hvcC.
                writeInt(out.size)
                write(out)
            }
        }
    }

    // AV1: se quitan los OBUs delimitadores temporales (tipo 2); si no se pueden leer, la muestra va tal cual.
    private fun muestraAv1(bs: ByteArray): ByteArray {
        val obus = try { obusDe(bs) } catch (e: Exception) { return bs }
        // Returns the input array itself when there is nothing to remove.
        if (obus.none { it.tipo == 2 }) return bs
        return datos { for (o in obus) if (o.tipo != 2) write(bs, o.ini, o.fin - o.ini) }
    }

    // --- AV1: cabecera de secuencia → av1C y colr del init. ---
    class SecAv1(
        val perfil: Int, val nivel: Int, val tier: Int, val bits: Int, val mono: Int,
        val sx: Int, val sy: Int, val csp: Int, val cp: Int, val tc: Int, val mc: Int, val rango: Int,
        val obu: ByteArray,   // OBU de secuencia CON su cabecera de OBU y campo de tamaño
    )

    // Bit reader (MSB-first).
    class Bits(private val d: ByteArray, private var p: Int = 0) {
        fun saltar(n: Int) { p += n }
        /**
         * Reading past the end throws; the callers catch it.
         */
        fun u(n: Int): Int { var v = 0; repeat(n) { v = (v shl 1) or ((d[p shr 3].toInt() shr (7 - (p and 7))) and 1); p++ }; return v }
        // Exp-Golomb sin signo.
        fun ue(): Int { var z = 0; while (u(1) == 0) { z++; if (z > 31) error("ue roto") }; return (1 shl z) - 1 + u(z) }
    }

    // Parseamos el Sequence Header OBU (es pequeño).
    private fun leerSecuencia(cuerpo: ByteArray, msd: ByteArray, conTam: Boolean): SecAv1 {
        // uvlc(): solo hay que saltarlo.
        fun uvlc(b: Bits) { var z = 0; while (b.u(1) == 0) { z++; if (z > 31) error("uvlc roto") }; b.saltar(z) }

        val b = Bits(cuerpo)
        val perfil = b.u(3)
        b.u(1)
        val parActiva = b.u(1) == 1   // reduced_still_picture_header
        var nivel = 0; var tier = 0
        // With the reduced header there is one operating point and only its level is present.
        if (parActiva) { nivel = b.u(5) } else {
            var modelo = false; var retardoLen = 0
            if (b.u(1) == 1) {
                // Skips num_units_in_display_tick and time_scale (32 bits each);
                // equal_picture_interval adds a uvlc.
                b.saltar(64); if (b.u(1) == 1) uvlc(b)
                modelo = b.u(1) == 1
                // buffer_delay_length_minus_1, then 42 bits: num_units_in_decoding_tick (32) and
                // two 5-bit length fields.
                if (modelo) { retardoLen = b.u(5) + 1; b.saltar(42) }
            }
            val dispEq = b.u(1) == 1
            val codLen = b.u(5) + 1
            for (i in 0 until codLen) {
                // operating_point_idc is 12 bits; seq_tier exists only for levels above 7.
                b.saltar(12); val lv = b.u(5); val tm = if (lv > 7) b.u(1) else 0
                // Only operating point 0 feeds av1C and the codec string.
                if (i == 0) { nivel = lv; tier = tm }
                // Decoder and encoder buffer delays (retardoLen bits each) plus
                // low_delay_mode_flag.
                if (modelo && b.u(1) == 1) b.saltar(retardoLen * 2 + 1)
                if (dispEq && b.u(1) == 1) b.saltar(4)
            }
        }
        // Reads the width and height bit counts, then skips both maximum frame dimension fields.
        val dW = b.u(4) + 1; b.saltar(b.u(4) + 1 + dW)
        // delta_frame_id_length_minus_2 (4 bits) and additional_frame_id_length_minus_1 (3 bits).
        if (!parActiva && b.u(1) == 1) b.saltar(7)
        // use_128x128_superblock, enable_filter_intra and enable_intra_edge_filter.
        b.saltar(3)
        if (!parActiva) {
            b.saltar(4)
            val ordHint = b.u(1) == 1
            if (ordHint) b.saltar(2)
            // seq_choose_screen_content_tools selects 2; if the value is above 0 and
            // seq_choose_integer_mv is 0, seq_force_integer_mv follows.
            if ((if (b.u(1) == 1) 2 else b.u(1)) > 0 && b.u(1) == 0) b.u(1)
            if (ordHint) b.saltar(3)
        }
        // enable_superres, enable_cdef and enable_restoration.
        b.saltar(3)
        val cbi = b.u(1) == 1
        val prof2plus = perfil == 2 && cbi
        // twelve_bit only exists in profile 2 with high_bitdepth.
        val bits = if (prof2plus) (if (b.u(1) == 1) 12 else 10) else if (cbi) 10 else 8
        // Profile 1 carries no mono_chrome bit and is never monochrome.
        val mono = if (perfil == 1) 0 else b.u(1)
        // 2 is the unspecified value used when no colour description is present.
        var cp = 2; var tc = 2; var mc = 2
        if (b.u(1) == 1) { cp = b.u(8); tc = b.u(8); mc = b.u(8) }
        val rango: Int; val sx: Int; val sy: Int; var csp = 0
        when {
            mono == 1 -> { rango = b.u(1); sx = 1; sy = 1 }
            // sRGB carries no range bit: full range, 4:4:4.
            cp == 1 && tc == 13 && mc == 0 -> { rango = 1; sx = 0; sy = 0 }   // sRGB
            else -> {
                rango = b.u(1)
                when (perfil) {
                    0 -> { sx = 1; sy = 1 }   // 4:2:0
                    1 -> { sx = 0; sy = 0 }
                    else -> if (bits == 12) { sx = b.u(1); sy = if (sx == 1) b.u(1) else 0 } else { sx = 1; sy = 0 }
                }
                // chroma_sample_position only exists for 4:2:0.
                if (sx == 1 && sy == 1) csp = b.u(2)
            }
        }

        val obu = if (conTam) msd else {
            // OBU de secuencia COMPLETO = cabecera (con bit de tamaño) + leb128 + cuerpo.
            val len = ByteArrayOutputStream()
            // LEB128 of the body size; e.g. 300 gives 0xAC 0x02.
            run { var v = cuerpo.size; do { var x = v and 0x7F; v = v ushr 7; if (v != 0) x = x or 0x80; len.write(x) } while (v != 0) }
            // Sets has_size_field in the first header byte and keeps the extension byte, if any,
            // between header and size.
            byteArrayOf((msd[0].toInt() or 0x02).toByte()) + msd.copyOfRange(1, msd.size - cuerpo.size) + len.toByteArray() + cuerpo
        }
        return SecAv1(perfil, nivel, tier, bits, mono, sx, sy, csp, cp, tc, mc, rango, obu)
    }

    // AV1 codec string (ISO-BMFF AV1 codec configuration); solo con PQ (16) o HLG (18).
    val codecsAv1: String?
        get() {
            val s = secuencia?.takeIf { it.tc == 16 || it.tc == 18 } ?: return null
            // Example: profile 0, level 8, Main tier, 10-bit 4:2:0, csp 0, cp 9, tc 16, mc 9,
            // limited range gives "av01.0.08M.10.0.110.09.16.09.0".
            return "av01.%d.%02d%s.%02d.%d.%d%d%d.%02d.%02d.%02d.%d".format(
                Locale.ROOT, s.perfil, s.nivel, if (s.tier == 1) "H" else "M", s.bits, s.mono, s.sx, s.sy, s.csp, s.cp, s.tc, s.mc, s.rango,
            )
        }

    // AV1C: si el extradata ya es un av1C (marcador 0x81) se usa tal cual; si no, se construye desde la secuencia.
    private fun av1C(bs: ByteArray): ByteArray {
        if (bs.size >= 4 && bs[0] == 0x81.toByte()) return caja("av1C", bs)
        val s = secuencia!!
        // seq_profile goes in the top 3 bits, seq_level_idx_0 in the low 5.
        val byte1 = (s.perfil shl 5) or s.nivel
        // byte2: tier/high_bitdepth/twelve_bit/mono/sub_x/sub_y/chroma_sample_position.
        val byte2 = (s.tier shl 7) or ((if (s.bits > 8) 1 else 0) shl 6) or ((if (s.bits == 12) 1 else 0) shl 5) or (s.mono shl 4) or (s.sx shl 3) or (s.sy shl 2) or s.csp
        // 0x81 is the marker bit plus version 1; the fourth byte 0 means no
        // initial_presentation_delay.
        return caja("av1C", byteArrayOf(0x81.toByte(), byte1.toByte(), byte2.toByte(), 0) + s.obu)
    }

    // colr nclx con los datos de color de la secuencia AV1.
    private fun colr(): ByteArray {
        val s = secuencia!!
        // The full-range flag takes the top bit; the low 7 bits are reserved.
        return caja("colr", "nclx".toByteArray(), datos { writeShort(s.cp); writeShort(s.tc); writeShort(s.mc); writeByte(s.rango shl 7) })
    }

    // dvcC (perfil ≤ 7) o dvvC: configuración Dolby Vision.
    private fun dvcC(p: Int, nivel: Int): ByteArray {
        return caja(if (p <= 7) "dvcC" else "dvvC", datos {
            writeByte(1); writeByte(0)                       // versión mayor/menor
            // 7-bit profile, 6-bit level, then rpu_present 1, el_present 0, bl_present 1 (binary
            // 101).
            writeShort(((p and 0x7F) shl 9) or ((nivel and 0x3F) shl 3) or 5)      // perfil · nivel · rpu/bl presentes
            // The upper 4 bits hold the base-layer compatibility id: 0x10 is 1, 0x40 is 4. The 19
            // zero bytes fill the record to 24 bytes.
            writeByte(when {
                p == 8 -> 0x10
                p == 10 && secuencia?.tc == 18 -> 0x40   // hybrid-log-gamma
                p == 10 -> 0x10
                else -> 0
            }); write(ByteArray(19))
        })       // reservado
    }

    // esds para AAC: AudioSpecificConfig + descriptores.
    private fun esds(sr: Int, canales: Int): ByteArray {
        // Unknown sample rates fall back to index 3 (48000). Example: 48000 Hz stereo gives
        // AudioSpecificConfig bytes 0x11 0x90.
        val sri = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(sr).let { if (it < 0) 3 else it }
        // AudioSpecificConfig LC: objeto 2 · índice de frecuencia · canales.
        val asc = ascAac ?: byteArrayOf(((2 shl 3) or (sri shr 1)).toByte(), (((sri and 1) shl 7) or (canales shl 3)).toByte())
        // DecoderConfigDescriptor (tag=0x04).
        val dcd = byteArrayOf(0x04, (13 + 2 + asc.size).toByte(), 0x40, 0x15) +
            ByteArray(3) /*buffer_size_db*/ + ByteArray(8) /*max/avg_bitrate*/
        // DecoderSpecificInfo (tag=0x05) con AudioSpecificConfig.
        val dsi = byteArrayOf(0x05, asc.size.toByte()) + asc
        // Contenido del ES_Descriptor: ES_ID=2, flags=0.
        val ss = datos { writeShort(0x0002); writeByte(0x00) } + dcd + dsi
        // ES_Descriptor (tag=0x03); SLConfigDescriptor (tag=0x06) al final.
        val esd = byteArrayOf(0x03, (ss.size + 3).toByte()) + ss + byteArrayOf(0x06, 0x01, 0x02)
        // Descriptor lengths are single bytes, so each descriptor must stay under 128 bytes. 0x40
        // is the AAC object type and 0x15 an audio stream.
        return llena("esds", 0, 0, esd)          // mp4a/esds ISO-BMFF
    }

    // Campos del SPS de HEVC que pide el hvcC.
    class Sps(val ptl: ByteArray, val subCapas: Int, val anidado: Boolean, val croma: Int, val bitsL: Int, val bitsC: Int)

    private fun leerSps(nal: ByteArray): Sps {
        val d = rbsp(nal)
        /**
         * Starts after the 2-byte NAL header.
         */
        val b = Bits(d, 16)                 // tras la cabecera NAL
        b.u(4)                              // sps_video_parameter_set_id
        val subMenos1 = b.u(3)
        val anidado = b.u(1) == 1
        /**
         * The 2-byte NAL header and 1 byte of ids and sub-layer count come before the 12-byte
         * general profile_tier_level.
         */
        val ptl = d.copyOfRange(3, 15)      // profile_tier_level general (12 bytes)
        b.saltar(96)
        val perfilSub = BooleanArray(subMenos1)
        val nivelSub = BooleanArray(subMenos1)
        for (i in 0 until subMenos1) { perfilSub[i] = b.u(1) == 1; nivelSub[i] = b.u(1) == 1 }
        /**
         * With sub-layers, reserved 2-bit fields pad the flag list up to 8 entries.
         */
        if (subMenos1 > 0) for (i in subMenos1 until 8) b.u(2)
        for (i in 0 until subMenos1) {
            // 88 bits of sub-layer profile and 8 bits of sub-layer level.
            if (perfilSub[i]) b.saltar(88)
            if (nivelSub[i]) b.saltar(8)
        }
        b.ue()                              // sps_seq_parameter_set_id
        val croma = b.ue()
        /**
         * separate_colour_plane_flag only exists for 4:4:4.
         */
        if (croma == 3) b.u(1)
        b.ue(); b.ue()                      // ancho, alto
        if (b.u(1) == 1) { b.ue(); b.ue(); b.ue(); b.ue() }   // ventana de conformidad
        /**
         * bit_depth_luma_minus8; hvcC stores the same minus-8 value.
         */
        val bitsL = b.ue()
        val bitsC = b.ue()
        return Sps(ptl, subMenos1 + 1, anidado, croma, bitsL, bitsC)
    }

    // hvcC desde el VPS/SPS/PPS reales (Annex-B).
    private fun hvcC(): ByteArray {
        val s = leerSps(sps.first())
        return caja("hvcC", datos {
            writeByte(1)                                     // versión
            // The general PTL is copied as profile byte, 4 compatibility bytes, 6 constraint bytes
            // and level byte, the order hvcC stores them in.
            write(s.ptl, 0, 1); write(s.ptl, 1, 4); write(s.ptl, 5, 6); write(s.ptl, 11, 1)   // PTL 12 bytes
            writeShort(0xF000)                               // min_spatial_segmentation = 0
            writeByte(0xFC)                                  // parallelism = 0
            writeByte(0xFC or (s.croma and 3))
            writeByte(0xF8 or (s.bitsL and 7))               // bit_depth_luma − 8
            writeByte(0xF8 or (s.bitsC and 7))
            writeShort(0)                                    // avg_framerate
            // Temporal layer count, temporalIdNested, and lengthSizeMinusOne 3, which matches the
            // 4-byte lengths written by muestra.
            writeByte(((s.subCapas and 7) shl 3) or (if (s.anidado) 4 else 0) or 3)   // lengthSizeMinusOne = 3
            val arrays = listOf(32 to vps, 33 to sps, 34 to pps).filter { it.second.isNotEmpty() }
            writeByte(arrays.size)
            for ((tipo, lista) in arrays) { writeByte(0x80 or tipo); writeShort(lista.size); for (n in lista) { writeShort(n.size); write(n) } }
        })
    }

    // duracionTotalMs: duración total para mvhd/mehd; 0 si no se conoce.
    fun init(duracionTotalMs: Long = 0): ByteArray {
        // trex (Track FRagment EXtends) — dentro de mvex, uno por pista.
        fun trex(trackId: Int): ByteArray = llena("trex", 0, 0, datos {
            writeInt(trackId)           // track_id
            writeInt(1)                 // default_sample_description_index
            writeInt(0)                 // default_sample_duration
            writeInt(0)                 // default_sample_size
            writeInt(0)                 // default_sample_flags
        })

        val ftyp = caja("ftyp", "iso5".toByteArray(), datos { writeInt(0x00000200); write("iso5iso6mp41".toByteArray()) /* compatible_brands */ })
        // next_track_ID must exceed the ids in use: 1 for video, 2 for audio.
        val nPistas = if (audio != null) 3 else 2     // next_track_ID
        // mvhd uses timescale 1000, so the duration is in ms, clamped to 32 bits.
        val durMvhd = duracionTotalMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        val mvhd = llena("mvhd", 0, 0, datos { writeInt(0); writeInt(0); writeInt(1000); writeInt(durMvhd); writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10)); write(MATRIZ); write(ByteArray(24)); writeInt(nPistas) })
        // mehd (movie extends header): solo si se conoce la duración.
        val mehd = if (durMvhd > 0) llena("mehd", 0, 0, datos { writeInt(durMvhd) }) else ByteArray(0)
        // trex defaults are all zero, so each trun carries its own durations, sizes and flags.
        val mvex = caja("mvex", mehd, trex(1), if (audio != null) trex(2) else ByteArray(0))
        return ftyp + caja("moov", mvhd, trak(1, ESCALA_VIDEO, true), if (audio != null) trak(2, audio.first, false) else ByteArray(0), mvex)
    }

    // --- Muestras de entrada de cada segmento ---
    class V(val dts: Long, val pts: Long, val clave: Boolean, val datos: ByteArray)
    class A(val t: Long, val datos: ByteArray)

    val vale: Boolean get() = if (av1) secuencia != null else (sps.isNotEmpty() && pps.isNotEmpty())

    val dolbyVale: Boolean get() = dolby == null || cajaDolby(dolby) != null

    fun segmento(secuencia: Int, video: List<V>, audio: List<A>): ByteArray {
        // Muestras ya en formato MP4 (HEVC → longitud u32 BE + NAL; AV1 → OBUs).
        val nals = video.map { muestra(it.datos) }
        val darsASeg  = audio.map { it.datos }
        // Duración por muestra: hasta el dts de la siguiente; la última dura la media del segmento.
        val durs = LongArray(video.size) { i -> if (i + 1 < video.size) video[i + 1].dts - video[i].dts else 0L }
        // Example at 90 kHz: dts 0, 3750, 7500 give 3750 for the last frame; a lone frame also
        // gets 3750, which is 1/24 s.
        val durUlt = if (video.size > 1) ((video.last().dts - video.first().dts) / (video.size - 1)).coerceAtLeast(1L) else 3750L
        if (durs.isNotEmpty()) durs[durs.lastIndex] = durUlt
        // Non-increasing dts would give zero or negative durations, so they are forced to 1.
        for (i in durs.indices) if (durs[i] <= 0) durs[i] = 1

        // Con trocear, se parte en sub-<moof+mdat> de runs de PEDAZO imgs. A cada run va el audio
        // anterior al inicio de vídeo del run siguiente. Al final se concatenan.
        if (trocear && video.size > PEDAZO && this.audio != null) {
            // Each run holds PEDAZO consecutive frame indices; the last one can be shorter.
            val runs = video.indices.chunked(PEDAZO)
            val capacidad = nals.sumOf { it.size } + darsASeg.sumOf { it.size } + runs.size * 4096
            val resultado = ByteArrayOutputStream(capacidad)
            var ai = 0
            // Each run gets mfhd sequence secuencia*256 + r, which keeps increasing across
            // segments while a segment has at most 256 runs (3072 frames).
            for (r in runs.indices) {
                // Converts the next run's first video dts from 90 kHz to audio ticks; e.g. 48000
                // Hz and dts 180000 give 96000. Audio before that point goes into this run, and
                // the last run takes the rest.
                val fin = if (r + 1 < runs.size) this.audio.first.toLong() * video[runs[r + 1].first()].dts / ESCALA_VIDEO else Long.MAX_VALUE
                var aj = ai
                while (aj < audio.size && audio[aj].t < fin) aj++
                resultado.write(pieza(secuencia * 256 + r,
                    runs[r].map { video[it] },
                    runs[r].map { nals[it] },
                    LongArray(runs[r].size) { durs[runs[r][it]] },
                    audio.subList(ai, aj),
                    darsASeg.subList(ai, aj)))
                ai = aj
            }
            return resultado.toByteArray()
        }
        return pieza(if (trocear) secuencia * 256 else secuencia, video, nals, durs, audio, darsASeg)
    }

    // Un fragmento = un moof + un mdat con el vídeo primero y el audio después.
    @Throws(IOException::class)
    private fun pieza(
        secuencia: Int,
        video: List<V>,
        nals: List<ByteArray>,
        durs: LongArray,
        audio: List<A>,
        dArrays: List<ByteArray>,
    ): ByteArray {
        // origenMdat/origenAudio: data_offset de los trun de vídeo y audio.
        fun moof(origenMdat: Int, origenAudio: Int): ByteArray {
            val mfhd = llena("mfhd", 0, 0, datos { writeInt(secuencia) })
            val trafs = ArrayList<ByteArray>()
            if (video.isNotEmpty()) {
                // trun de vídeo: duración, tamaño, flags y pts-dts por muestra; tfdt no negativo.
                trafs.add(caja("traf", llena("tfhd", 0, 0x020000, datos { writeInt(1) }),
                                       llena("tfdt", 1, 0, datos { writeLong(video.first().dts.coerceAtLeast(0)) }),
                                       llena("trun", 0, 0x0F01, datos {
                                           // trun flags 0x0F01: data offset plus per-sample
                                           // duration, size, flags and composition offset, in the
                                           // order written here.
                                           writeInt(video.size); writeInt(origenMdat)
                                           for (i in video.indices) { writeInt(durs[i].toInt()); writeInt(nals[i].size)
                                               // Sample flags: 0x02000000 marks a sync sample that
                                               // depends on no other; 0x01010000 marks one that
                                               // depends on others and sets the non-sync bit.
                                               writeInt(if (video[i].clave) 0x02000000 else 0x01010000)
                                               // trun version 0 stores unsigned composition
                                               // offsets, so a pts earlier than its dts is written
                                               // as 0.
                                               writeInt((video[i].pts - video[i].dts).coerceAtLeast(0).toInt()) }
                                       })))
            }
            if (audio.isNotEmpty() && this.audio != null) {
                // trun de audio: duración y tamaño por muestra.
                trafs.add(caja("traf", llena("tfhd", 0, 0x020000, datos { writeInt(2) }),
                                       llena("tfdt", 1, 0, datos { writeLong(audio.first().t.coerceAtLeast(0)) }),
                                       llena("trun", 0, 0x0301, datos {
                                           // trun flags 0x0301: data offset plus per-sample
                                           // duration and size.
                                           writeInt(audio.size); writeInt(origenAudio)
                                           for (s in dArrays) {
                                               // Durations are in the audio track's timescale, the
                                               // sample rate: 1024 per AAC frame, or the count read
                                               // from each Dolby frame.
                                               val dur = if (dolby != null) muestrasDolby(s) else 1024
                                               writeInt(dur); writeInt(s.size)
                                           }
                                       })))
            }
            return caja("moof", mfhd, *trafs.toTypedArray())
        }

        val tamVideo = nals.sumOf { it.size }
        val tamAudio = dArrays.sumOf { it.size }
        // The mdat size counts its own 8-byte header.
        val tamMdat  = 8 + tamVideo + tamAudio

        // Dos pasadas: la primera solo da el tamaño del moof; la segunda lleva los offsets reales.
        val moofProv = moof(0, 8)
        // data_offset counts from the start of the moof (tfhd flag 0x020000), so the video begins
        // after the whole moof plus the 8-byte mdat header.
        val origenMdat   = moofProv.size + 8
        val origenAudio  = origenMdat + tamVideo

        val moofBytes = moof(origenMdat, origenAudio)

        // mdat: vídeo primero, audio después
        val mdat = datos {
            writeInt(tamMdat)
            write("mdat".toByteArray())
            for (n in nals)       write(n)
            for (a in dArrays) write(a)
        }
        return moofBytes + mdat
    }

    // Pista completa: tkhd + mdia (mdhd, hdlr, minf con stsd y tablas vacías de fMP4).
    private fun trak(trackId: Int, escala: Int, vid: Boolean): ByteArray {
        // Flags 0x3 mean track enabled and in movie. Audio gets alternate_group 1 and volume 1.0;
        // width and height are 16.16 fixed point.
        val tkhd = llena("tkhd", 0, 0x3, datos { writeInt(0); writeInt(0); writeInt(trackId); writeInt(0); writeInt(0); writeLong(0); writeShort(0); writeShort(if (vid) 0 else 1); writeShort(if (vid) 0 else 0x0100); writeShort(0); write(MATRIZ); writeInt(if (vid) ancho shl 16 else 0); writeInt(if (vid) alto shl 16 else 0) })
        // mdhd: timescale de la pista, idioma "und".
        val mdhd = llena("mdhd", 0, 0, datos { writeInt(0); writeInt(0); writeInt(escala); writeInt(0); writeShort(0x55C4); writeShort(0) })
        val hdlr = llena("hdlr", 0, 0, datos { writeInt(0); writeBytes(if (vid) "vide" else "soun"); writeInt(0); writeInt(0); writeInt(0); writeBytes(if (vid) "VideoHandler" else "SoundHandler"); writeByte(0) })
        val entrada = if (vid && av1) {
            // VisualSampleEntry: 72 dpi resolution, frame_count 1, empty compressor name, depth
            // 24, pre_defined -1.
            val av01 = datos { write(ByteArray(6)); writeShort(1); writeShort(0); writeShort(0); write(ByteArray(12)); writeShort(ancho); writeShort(alto); writeInt(0x00480000); writeInt(0x00480000); writeInt(0); writeShort(1); write(ByteArray(32)); writeShort(24); writeShort(0xFFFF) }
            caja("av01", av01, av1C(csdAv1), colr(), if (perfilDv == 10) dvcC(10, nivelDv) else ByteArray(0))
        } else if (vid) {
            // Any other perfilDv gets plain hvc1 with no Dolby Vision box.
            val dv8 = perfilDv == 5 || perfilDv == 8   // dvh1 = DV + HEVC (perfil 5 / 8)
            val udv = if (dv8) "dvh1" else "hvc1"
            val hvc = datos { write(ByteArray(6)); writeShort(1); writeShort(0); writeShort(0); write(ByteArray(12)); writeShort(ancho); writeShort(alto); writeInt(0x00480000); writeInt(0x00480000); writeInt(0); writeShort(1); write(ByteArray(32)); writeShort(24); writeShort(0xFFFF) }
            // dv8 implies perfilDv is non-null.
            val aparte = if (dv8) dvcC(perfilDv!!, nivelDv) else ByteArray(0)
            caja(udv, hvc, hvcC(), aparte)
        } else {
            // The audio trak is only built when audio is non-null.
            val (sr, k) = audio!!
            // Tipo de entrada de audio; stsd lleva sampleRate + canales + caja de config (esds/dec3/dac3).
            val mime = when {
                dolby != null && esEac3(dolby) -> "ec-3"   // Dolby Digital+
                dolby != null -> "ac-3"                   // Dolby Digital
                else -> "mp4a"
            }
            // The sample rate is 16.16 fixed point; rates of 65536 and above do not fit and are
            // written as 0.
            val mp4a = datos { write(ByteArray(6)); writeShort(1); write(ByteArray(8)); writeShort(k); writeShort(16); writeShort(0); writeShort(0); writeInt(if (sr < 65536) sr shl 16 else 0) }
            // If the Dolby frame cannot be parsed, the entry has no config box; dolbyVale reports
            // this.
            val cfg = if (dolby != null) cajaDolby(dolby) ?: ByteArray(0) else esds(sr, k)
            caja(mime, mp4a, cfg)
        }
        val stbl = caja(
            "stbl",
            llena("stsd", 0, 0, datos { writeInt(1) }, entrada),
            llena("stts", 0, 0, datos { writeInt(0) }),
            llena("stsc", 0, 0, datos { writeInt(0) }),
            llena("stsz", 0, 0, datos { writeInt(0); writeInt(0) }),
            llena("stco", 0, 0, datos { writeInt(0) }))
        return caja("trak", tkhd, caja("mdia", mdhd, hdlr, caja("minf",
            if (vid) llena("vmhd", 0, 1, ByteArray(8)) else llena("smhd", 0, 0, ByteArray(4)),
            caja("dinf", llena("dref", 0, 0, datos { writeInt(1) }, llena("url ", 0, 1))), stbl)))
    }

    companion object {
        private const val PISTA_V = 1; private const val PISTA_A = 2
        // timescale de la pista de vídeo.
        const val ESCALA_VIDEO = 90000
        // Imágenes por trozo cuando se trocea el segmento.
        const val PEDAZO = 12

        // Bit reader (MSB-first) para las tramas Dolby.
        class Bits(val d: ByteArray, var p: Int) {
            fun u(n: Int): Int { var v = 0; repeat(n) { v = (v shl 1) or ((d[p shr 3].toInt() shr (7 - (p and 7))) and 1); p++ }; return v }
        }

        // OBU AV1: tipo, inicio de cabecera, inicio de carga, fin y si lleva campo de tamaño.
        class Obu(val tipo: Int, val ini: Int, val carga: Int, val fin: Int, val conTam: Boolean)

        // Caja dec3/dac3 derivada de la trama Dolby; null si no se puede leer.
        private fun cajaDolby(bs: ByteArray): ByteArray? {
            val eac3 = esEac3(bs)
            val cfg = (if (eac3) dec3(bs) else dac3(bs)) ?: return null
            val out = ByteArrayOutputStream()
            val d = DataOutputStream(out)
            d.writeInt(cfg.size + 8)
            d.writeBytes(if (eac3) "dec3" else "dac3")
            d.write(cfg)
            return out.toByteArray()
        }

        // Empaqueta pares (valor, nº de bits) MSB primero; el último byte se rellena con ceros.
        private fun empaquetar(campos: List<Pair<Int, Int>>): ByteArray {
            // Example: 24 bits give 3 bytes, 13 bits give 2.
            val out = ByteArray((campos.sumOf { it.second } + 7) / 8)
            var p = 0
            for ((v, n) in campos) {
                for (k in n - 1 downTo 0) {
                    if (((v shr k) and 1) != 0) out[p shr 3] = (out[p shr 3].toInt() or (0x80 ushr (p and 7))).toByte()
                    p++
                }
            }
            return out
        }

        // Palabra de sincronía AC-3 (0x0B77) con cabecera suficiente.
        private fun sincro(bs: ByteArray, i: Int): Boolean =
            i + 6 <= bs.size && bs[i].toInt() == 0x0B && bs[i + 1].toInt() == 0x77

        // dac3 (AC-3): fscod, bsid, bsmod, acmod, lfeon y bit_rate_code de la trama.
        fun dac3(bs: ByteArray): ByteArray? {
            try {
                // bsid sits at byte 5 in both AC-3 and E-AC-3 headers, so esEac3 can tell them
                // apart before parsing.
                if (sincro(bs, 0) && !esEac3(bs)) {
                    // Skips the syncword and crc1 (16 bits each).
                    val b = Bits(bs, 32)          // sincronía + crc1
                    val fscod = b.u(2)
                    val frmsizecod = b.u(6)
                    val bsid = b.u(5)
                    val bsmod = b.u(3)
                    val acmod = b.u(3)
                    // cmixlev with 3 front channels; surmixlev with surround channels; dsurmod in
                    // 2/0 mode.
                    if ((acmod and 1) != 0 && acmod != 1) b.u(2)
                    if ((acmod and 4) != 0) b.u(2)
                    if (acmod == 2) b.u(2)
                    val lfeon = b.u(1)
                    // fscod 3 is reserved and a bsid above 10 is not AC-3.
                    if (fscod != 3 && bsid <= 10) {
                        // bit_rate_code is frmsizecod>>1; the fields total 24 bits, 3 bytes.
                        return empaquetar(listOf(fscod to 2, bsid to 5, bsmod to 3, acmod to 3, lfeon to 1, (frmsizecod shr 1) to 5, 0 to 5))
                    }
                }
            } catch (e: Exception) {}
            return null
        }

        // dec3 (E-AC-3): recorre las tramas; la EC3SpecificBox admite como máximo 8 substreams independientes.
        fun dec3(bs: ByteArray): ByteArray? {
            class Sub(val fscod: Int, val bsid: Int, val acmod: Int, val lfeon: Int) {
                var dep = 0
                var loc = 0
            }
            try {
                val subs = ArrayList<Sub>()
                var kbps = 0L
                var p = 0
                while (sincro(bs, p) && esEac3(bs, p)) {
                    // Starts after the 16-bit syncword.
                    val b = Bits(bs, p * 8 + 16)
                    val strmtyp = b.u(2)
                    b.u(3)                                  // substreamid
                    val frmsiz = b.u(11)
                    val fscod = b.u(2)
                    val sr: Int
                    val bloques: Int
                    if (fscod == 3) {
                        // fscod 3 means the reduced rates from fscod2, always with 6 blocks.
                        sr = intArrayOf(24000, 22050, 16000, 0)[b.u(2)]
                        bloques = 6
                    } else {
                        sr = intArrayOf(48000, 44100, 32000)[fscod]
                        // numblkscod 0..3 gives 1, 2, 3 or 6 blocks of 256 samples.
                        bloques = intArrayOf(1, 2, 3, 6)[b.u(2)]
                    }
                    val acmod = b.u(3)
                    val lfeon = b.u(1)
                    val bsid = b.u(5)
                    b.u(5)                                  // dialnorm
                    if (b.u(1) == 1) b.u(8)                 // compr
                    if (acmod == 0) {
                        b.u(5)
                        if (b.u(1) == 1) b.u(8)
                    }
                    // frmsiz is the frame size in 16-bit words minus 1; 767 gives 1536 bytes.
                    val tam = (frmsiz + 1) * 2
                    if (strmtyp == 1) {
                        // Substream dependiente: cuenta para el último independiente.
                        val sub = subs.lastOrNull() ?: break
                        sub.dep++
                        if (b.u(1) == 1) {
                            val chanmap = b.u(16)
                            val pos = intArrayOf(5, 6, 7, 8, 9, 10, 11, 12, 14)
                            for (k in 0 until 9) {
                                if (((chanmap shr (15 - pos[k])) and 1) != 0) sub.loc = sub.loc or (1 shl k)
                            }
                        }
                    } else {
                        subs.add(Sub(fscod, bsid, acmod, lfeon))
                    }
                    // bytes*8*rate/samples; e.g. 1536 bytes at 48000 Hz with 6 blocks gives 384
                    // kbps, summed over every frame walked.
                    if (sr > 0) kbps += tam.toLong() * 8 * sr / (bloques * 256) / 1000
                    p += tam
                }
                if (subs.isEmpty()) return null
                val campos = ArrayList<Pair<Int, Int>>()
                // data_rate has 13 bits.
                campos.add(kbps.coerceIn(0L, 8191L).toInt() to 13)
                // num_ind_sub is the count minus 1; only 8 fit.
                campos.add((minOf(subs.size, 8) - 1) to 3)
                for (sub in subs.take(8)) {
                    campos.add(sub.fscod to 2)
                    campos.add(sub.bsid to 5)
                    // Reserved, asvc and bsmod fields, all written as 0.
                    campos.add(0 to 1)
                    campos.add(0 to 1)
                    campos.add(0 to 3)
                    campos.add(sub.acmod to 3)
                    campos.add(sub.lfeon to 1)
                    campos.add(0 to 3)
                    // num_dep_sub has 4 bits; chan_loc follows only when it is above 0, otherwise
                    // a reserved bit.
                    campos.add(minOf(sub.dep, 15) to 4)
                    campos.add(if (sub.dep > 0) sub.loc to 9 else 0 to 1)
                }
                return empaquetar(campos)
            } catch (e: Exception) {
                return null
            }
        }

        // E-AC-3 si el bsid está entre 11 y 16.
        fun esEac3(bs: ByteArray, i: Int = 0): Boolean =
            sincro(bs, i) && ((bs[i + 5].toInt() and 0xFF) shr 3) in 11..16

        // Muestras por trama: 1536 en AC-3; en E-AC-3, 256 por bloque.
        fun muestrasDolby(bs: ByteArray): Int {
            try {
                if (!esEac3(bs)) return 1536
                val b = Bits(bs, 32)
                // fscod 3 implies 6 blocks, 1536 samples.
                if (b.u(2) == 3) return 1536
                return intArrayOf(1, 2, 3, 6)[b.u(2)] * 256
            } catch (e: Exception) {
                return 1536
            }
        }

        // Annex-B → NALs sin códigos de inicio; sin códigos de inicio, los datos son una sola NAL.
        fun nalsDe(bs: ByteArray): List<ByteArray> {
            val cargas = ArrayList<Int>()
            val inicios = ArrayList<Int>()
            var i = 0
            while (i + 3 <= bs.size) {
                if (bs[i].toInt() == 0 && bs[i + 1].toInt() == 0 && bs[i + 2].toInt() == 1) {
                    // A zero before 00 00 01 belongs to a 4-byte start code, so it marks where the
                    // previous NAL ends.
                    inicios.add(if (i > 0 && bs[i - 1].toInt() == 0) i - 1 else i)
                    cargas.add(i + 3)
                    i += 3
                    continue
                }
                i++
            }
            if (cargas.isEmpty()) return if (bs.isEmpty()) emptyList() else listOf(bs)
            // Trailing zeros are trimmed only from NALs followed by another start code; the last
            // NAL keeps them.
            return cargas.indices.map { k ->
                var fin = if (k + 1 < cargas.size) inicios[k + 1] else bs.size
                // Los ceros antes del siguiente código de inicio no son de la NAL.
                while (fin > cargas[k] && bs[fin - 1].toInt() == 0 && k + 1 < cargas.size) fin--
                bs.copyOfRange(cargas[k], fin)
            }.filter { it.isNotEmpty() }
        }

        // Parte los datos en OBUs; el tamaño va en LEB128 si la cabecera lo indica, si no llega hasta el final.
        fun obusDe(d: ByteArray): List<Obu> {
            val r = mutableListOf<Obu>()
            var p = 0
            while (p < d.size) {
                val inicio = p
                val h = d[p].toInt() and 0xFF
                if (h and 0x80 != 0) error("OBU rota")      // bit prohibido
                val tam = (h shr 1) and 1 == 1
                val tipo = (h shr 3) and 0xF
                // Bit 2 flags an extension header, which adds one byte.
                p += 1 + ((h shr 2) and 1)                    // cabecera de extensión
                val len = if (tam) {
                    var len = 0L; var s = 0
                    while (true) {
                        // The LEB128 size is limited to 8 bytes; e.g. 0x85 0x01 decodes to 5 +
                        // 1*128 = 133.
                        if (p >= d.size || s >= 56) error("OBU rota")
                        val c = d[p].toInt() and 0xFF; p++
                        len = len or ((c and 0x7F).toLong() shl s); s += 7
                        if (c and 0x80 == 0) break
                    }
                    len
                } else (d.size - p).toLong()
                val fin = p + len
                // A size past the end throws, which leaves secuencia null or lets the AV1 sample
                // pass through unchanged.
                if (fin > d.size) error("OBU rota")
                r.add(Obu(tipo, inicio, p, fin.toInt(), tam))
                p = fin.toInt()
            }
            return r
        }

        // Quita los bytes de prevención de emulación (00 00 03).
        fun rbsp(bs: ByteArray): ByteArray {
            val out = ByteArrayOutputStream(bs.size)
            var ceros = 0
            for (b in bs) {
                val v = b.toInt() and 0xFF
                // A 0x03 after two zeros is dropped and resets the count; e.g. 00 00 03 01 becomes
                // 00 00 01.
                if (ceros < 2 || v != 3) {
                    out.write(v)
                    if (v == 0) {
                        ceros++
                        continue
                    }
                }
                ceros = 0
            }
            return out.toByteArray()
        }

        // Tipo de NAL HEVC; -1 si está vacía.
        fun tipo(bs: ByteArray): Int {
            if (bs.isEmpty()) return -1
            // The HEVC nal_unit_type is bits 1-6 of the first header byte; 32, 33 and 34 are VPS,
            // SPS and PPS.
            return (bs[0].toInt() shr 1) and 0x3F
        }
    }
}
