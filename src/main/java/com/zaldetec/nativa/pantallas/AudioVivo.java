package com.zaldetec.nativa.pantallas;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.ffmpeg.PuenteFfmpeg;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.extractor.Ac3Util;
import androidx.media3.extractor.MpegAudioUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;


/**
 audio AC-3/E-AC-3 o MP3: se decodifica con FFmpeg y se vuelve a codificar a AAC con
 el codificador del móvil; sale en ADTS
*/
final class AudioVivo implements AudioAparte {

    /**
     * what trama() reads from one frame header. Frames marked saltar are stepped over without
     * decoding.
     */
    public static final class Trama {
        private final int tam;
        private final int canales;
        private final int tasa;
        private final int muestras;
        private final String mime;
        private final boolean saltar;

        public final int getTam() {
            return tam;
        }

        public final int getCanales() {
            return canales;
        }

        public final int getTasa() {
            return tasa;
        }

        public final String getMime() {
            return mime;
        }

        public final boolean getSaltar() {
            return saltar;
        }

        public final int getMuestras() {
            return muestras;
        }

        public Trama(int tam, int muestras, int tasa, int canales, String mime, boolean saltar) {
            this.tam = tam;
            this.muestras = muestras;
            this.tasa = tasa;
            this.canales = canales;
            this.mime = mime;
            this.saltar = saltar;
        }
    }
    @Nullable
    private SimpleDecoder decod;
    @Nullable
    private MediaCodec codif;
    @Nullable
    private Function2 sal;
    /**
     * bytes after the last whole frame of the previous piece; they go in front of the next piece.
     */
    private byte[] resto = new byte[0];
    private int tasa = 48000;
    /** canales con los que se codifica: 6 si entran 6 y el codificador lo admite,
        2 si no */
    private int canalesSal = 2;
    /**
     * pts of the first AAC frame out of the encoder; -1 until then and after reiniciar.
     */
    private long aacPrimero = -1L;
    /**
     * AAC frames sent since aacPrimero; the output clock is rebuilt from this count.
     */
    private long aacTramas;
    /**
     * µs time for the next decoded frame; -1 means it is taken from the next piece.
     */
    private long esperado = -1L;
    /**
     * only the first failure is logged; reiniciar does not clear this, so it logs once per
     * instance.
     */
    private boolean dicho;

    /** mete un trozo de audio; sale por `sal` en AAC (ADTS), ya a tiempo de vídeo */
    @Override
    public void pes(long ticks90k, @NonNull byte[] carga, @NonNull Function2<? super Long, ? super byte[], kotlin.Unit> sal) {
        this.sal = sal;
        try {
            // multiplying before dividing keeps precision: 90 000 ticks give 1 000 000 µs, 1 tick
            // gives 11 µs.
            long micros = ticks90k * 100 / 9; // de 90 kHz a µs
            // esperado follows the decoded frames, not the piece, so drift under one second is
            // decoded on the running clock.
            if (this.esperado >= 0 && Math.abs(micros - this.esperado) > 1_000_000L) {
                reiniciar(); // salto de más de un segundo: se empieza de cero
            }
            if (this.esperado < 0) this.esperado = micros;
            // lo que sobró del trozo anterior va delante, salvo que haya crecido más de 512 KiB
            byte[] todo = this.resto.length > 512 * 1024 ? carga : ArraysKt.plus(this.resto, carga);
            int i = 0;
            // the last 64 bytes are not scanned in this pass, so header reads stay in bounds; they
            // carry over in resto.
            while (i <= todo.length - 64) {
                Trama t = trama(todo, i);
                if (t == null) {
                    i++; // sin cabecera válida: avanza de uno en uno hasta la siguiente
                } else if (i + t.getTam() > todo.length) {
                    break; // trama partida que llega en el siguiente trozo: se queda
                } else {
                    if (t.getSaltar()) {
                        // se salta sin decodificar
                    } else {
                        // each frame is stamped with esperado before the advance. For example,
                        // 1536 samples at 48 000 Hz add 32 000 µs, and 1152 at 44 100 Hz add 26
                        // 122 µs.
                        aDecodificar(t, ArraysKt.copyOfRange(todo, i, i + t.getTam()), this.esperado);
                        // el reloj avanza lo que dura la trama
                        this.esperado += ((long) t.getMuestras()) * 1000000 / t.getTasa();
                    }
                    i += t.getTam();
                }
            }
            // a partial frame or the unscanned tail waits here for the next piece.
            this.resto = ArraysKt.copyOfRange(todo, i, todo.length);
            // drains PCM and AAC even when no frame was queued in this piece.
            sacarPcm();
        } catch (Exception e) {
            if (!this.dicho) {
                this.dicho = true;
                VerKt.apuntar("Puente: el audio no se convierte (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
            }
            // any failure drops all state, so the next piece builds a new decoder and encoder.
            reiniciar();
        }
    }

    /** tras un salto o un corte: suelta lo que estaba a medias y empieza de cero */
    @Override
    public void reiniciar() {
        // each release has its own try, so a failing decoder still lets the encoder go; the fields
        // are nulled anyway.
        try {
            SimpleDecoder decodificador = this.decod;
            if (decodificador != null) decodificador.release();
        } catch (Exception ignored) {
        }
        this.decod = null;
        try {
            MediaCodec codificador = this.codif;
            if (codificador != null) codificador.stop();
            MediaCodec codificador2 = this.codif;
            if (codificador2 != null) codificador2.release();
        } catch (Exception ignored2) {
        }
        this.codif = null;
        // tasa and canalesSal are kept; they are overwritten when the encoder is built again.
        this.aacPrimero = -1L;
        this.aacTramas = 0L;
        this.esperado = -1L;
        this.resto = new byte[0];
    }

    @Override
    public void cerrar() {
        reiniciar();
    }

    @Nullable
    private final Trama trama(@NonNull byte[] buf, int i) {
        int b0 = buf[i] & 0xFF;
        int b1 = buf[i + 1] & 0xFF;
        // 0x0B 0x77 is the AC-3/E-AC-3 sync word.
        if (b0 == 0x0B && b1 == 0x77) {
            Ac3Util.SyncFrameInfo h;
            try {
                // the header parse sees at most 128 bytes from i.
                byte[] cabecera = ArraysKt.copyOfRange(buf, i, Math.min(i + 128, buf.length));
                h = Ac3Util.parseAc3SyncframeInfo(new ParsableBitArray(cabecera, cabecera.length));
            } catch (Exception unused) {
                return null;
            }
            if (h.channelCount <= 0 || h.frameSize <= 0 || h.mimeType == null) return null;
            return new Trama(h.frameSize, h.sampleCount, h.sampleRate, h.channelCount,
                    Objects.requireNonNull((String) h.mimeType), h.streamType == Ac3Util.SyncFrameInfo.STREAM_TYPE_TYPE1);
        }
        // MPEG audio sync: 0xFF, then the top three bits of the next byte set.
        if (b0 != 255 || (b1 & 0xE0) != 0xE0) return null;
        MpegAudioUtil.Header h2 = new MpegAudioUtil.Header();
        // i+3 is in range because the scan stops 64 bytes before the end.
        int word = ((buf[i] & 0xFF) << 24) | ((buf[i + 1] & 0xFF) << 16)
                | ((buf[i + 2] & 0xFF) << 8) | (int) (buf[i + 3] & 0xFF);
        if (!h2.setForHeaderData(word) || h2.frameSize <= 0 || h2.mimeType == null) return null;
        return new Trama(h2.frameSize, h2.samplesPerFrame, h2.sampleRate, h2.channels,
                Objects.requireNonNull((String) h2.mimeType), false);
    }

    /** mete una trama en el decodificador (que se crea a la primera) y saca el PCM que haya */
    private final void aDecodificar(Trama t, byte[] trama, long micros) throws DecoderException, InterruptedException {
        // the decoder is made from the first frame it sees; later frames keep that format until
        // reiniciar.
        SimpleDecoder decodificador = this.decod;
        if (decodificador == null) {
            PuenteFfmpeg puenteFfmpeg = PuenteFfmpeg.INSTANCE;
            Format formato = new Format.Builder().setSampleMimeType(MimeTypes.normalizeMimeType(t.getMime()))
                    .setChannelCount(t.getCanales()).setSampleRate(t.getTasa()).build();
            decodificador = puenteFfmpeg.decodificador(formato);
            this.decod = decodificador;
        }
        SimpleDecoder d = decodificador;
        DecoderInputBuffer inputBuffer = (DecoderInputBuffer) d.dequeueInputBuffer();
        // with no free input, the output is drained so the decoder can free one, waiting 2 ms
        // between tries. This blocks the caller.
        while (inputBuffer == null) {
            sacarPcm();
            Thread.sleep(2L);
            inputBuffer = (DecoderInputBuffer) d.dequeueInputBuffer();
        }
        DecoderInputBuffer inBuf = inputBuffer;
        // the input buffer may be smaller than the frame, so it is grown before the put.
        inBuf.ensureSpaceForWrite(trama.length);
        ByteBuffer data = inBuf.data;
        data.put(trama);
        // this time comes back on the PCM output and becomes the encoder's input time.
        inBuf.timeUs = micros;
        inBuf.flip();
        d.queueInputBuffer(inBuf);
        sacarPcm();
    }

    /** saca todo el PCM que haya salido y lo pasa al codificador */
    private final void sacarPcm() throws DecoderException {
        SimpleDecoder decodificador = this.decod;
        if (decodificador == null) return;
        while (true) {
            SimpleDecoderOutputBuffer siguiente = (SimpleDecoderOutputBuffer) decodificador.dequeueOutputBuffer();
            SimpleDecoderOutputBuffer salida = siguiente;
            if (salida == null) break;
            SimpleDecoderOutputBuffer out = salida;
            // the channel count is read from the decoder for each output, not from the frame
            // header.
            int ch = PuenteFfmpeg.INSTANCE.canales(decodificador);
            Buffer buffer = out.data;
            int largo = buffer.remaining();
            // PCM is copied out before release, since the buffer goes back to the decoder.
            byte[] pcm = new byte[largo];
            ByteBuffer byteBuffer = out.data;
            byteBuffer.get(pcm);
            long timeUs = out.timeUs;
            out.release();
            aCodificar(pcm, timeUs, ch);
        }
        // also drains the encoder when there was no new PCM.
        MediaCodec codificador = this.codif;
        if (codificador != null) sacarAac(codificador);
    }

    /** el PCM (16 bits) al codificador, que se crea con el primero (la tasa la da FFmpeg) */
    private final void aCodificar(byte[] pcm, long micros, int ch) {
        MediaCodec codificador = this.codif;
        if (codificador != null && this.canalesSal != 2 && ch != this.canalesSal) {
            // la salida del decodificador ya no trae esos canales: se rehace el codificador
            sacarAac(codificador);
            try {
                codificador.stop();
                codificador.release();
            } catch (Exception ignored) {
            }
            this.codif = null;
            codificador = null;
        }
        if (codificador == null) {
            // the rate comes from FFmpeg on the first PCM and fixes tasa for timing and ADTS.
            codificador = codificador(ch, PuenteFfmpeg.INSTANCE.tasa(this.decod));
        }
        MediaCodec c = codificador;
        // mono also goes through aEstereo, which copies channel 0 to both sides.
        byte[] onda = ch != this.canalesSal ? aEstereo(pcm, ch) : pcm; // si no coinciden los canales, a estéreo
        int i = 0;
        while (i < onda.length) {
            // waits up to 10 ms for a slot. On timeout it drains output and retries, so the loop
            // ends only when all PCM is queued.
            int indice = c.dequeueInputBuffer(10000L);
            if (indice >= 0) {
                ByteBuffer entrada = c.getInputBuffer(indice);
                entrada.clear();
                int len = Math.min(entrada.remaining(), onda.length - i);
                entrada.put(onda, i, len);
                // micros plus the bytes already queued as time. At 48 000 Hz stereo, i = 19 200
                // bytes is 4 800 samples, or +100 000 µs.
                c.queueInputBuffer(indice, 0, len,
                        (((long) i) / (this.canalesSal * 2)) * 1000000 / this.tasa + micros, 0);
                i += len;
            }
            sacarAac(c);
        }
    }

    /** mezcla a estéreo: el centro (canal 2) a los dos lados, el canal 4 a la izquierda
        y el 5 a la derecha */
    private final byte[] aEstereo(byte[] pcm, int ch) {
        ByteBuffer pcm2 = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // 16-bit interleaved frames; a trailing partial frame is dropped.
        int muestras = pcm.length / (ch * 2);
        ByteBuffer salida = ByteBuffer.allocate(muestras * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int m = 0; m < muestras; m++) {
            short[] s = new short[ch];
            for (int c = 0; c < ch; c++) s[c] = pcm2.getShort();
            // 0.707 is about −3 dB for the centre.
            float centro = ch > 2 ? s[2] * 0.707f : 0.0f;
            float patillas = ch > 4 ? s[4] * 0.5f : 0.0f;
            float subgrave = ch > 5 ? s[5] * 0.5f : 0.0f;
            float izq = s[0] + centro + patillas;
            float der = (ch > 1 ? s[1] : s[0]) + centro + subgrave;
            // clamped before the cast, so loud sums saturate instead of wrapping. For example, 30
            // 000 plus a centre of 7 070 gives 32 767.
            salida.putShort((short) RangesKt.coerceIn(izq, -32768.0f, 32767.0f));
            salida.putShort((short) RangesKt.coerceIn(der, -32768.0f, 32767.0f));
        }
        byte[] array = salida.array();
        return array;
    }

    /** el codificador AAC-LC: se crea al primer uso, con 6 canales si entran 6 y,
        si no se puede, con 2 */
    @Nullable
    private final MediaCodec codificador(int ch, int tasa) {
        MediaCodec existente = this.codif;
        if (existente != null) return existente;
        this.tasa = tasa;
        // candidates in order are 6 or 2, then 2 as fallback; with other than 6 input channels,
        // stereo is tried twice.
        List<Integer> opciones = kotlin.collections.CollectionsKt.listOf(new Integer[]{Integer.valueOf(ch == 6 ? 6 : 2), 2});
        for (Integer opcion : opciones) {
            int it = opcion.intValue();
            MediaCodec c = null;
            try {
                MediaFormat formato = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.tasa, it);
                formato.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                formato.setInteger(MediaFormat.KEY_BIT_RATE, it == 6 ? 384_000 : 192_000);
                formato.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024);
                c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                c.configure(formato, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                c.start();
                // changes only on success, so a failed attempt leaves the previous value.
                this.canalesSal = it;
                this.codif = c;
                VerKt.apuntar("Puente: audio a AAC, " + it + " canales a " + this.tasa + " Hz (de " + ch + ")");
                return c;
            } catch (Exception e) {
                if (c != null) c.release();
                VerKt.apuntar("Puente: AAC de " + it + " canales, no (" + e.getMessage() + ")");
            }
        }
        throw new IllegalStateException("sin codificador AAC");
    }

    /** saca las tramas AAC listas y las pasa por `sal` en ADTS, con el tiempo en 90 kHz */
    private final void sacarAac(MediaCodec codificador) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int indice = codificador.dequeueOutputBuffer(info, 0L);
            if (indice < 0) return;
            // empty buffers are also discarded and do not count as frames.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size == 0) {
                codificador.releaseOutputBuffer(indice, false); // la CSD no se manda
                continue;
            }
            ByteBuffer salida = codificador.getOutputBuffer(indice);
            byte[] trama = new byte[info.size];
            salida.position(info.offset);
            salida.get(trama);
            codificador.releaseOutputBuffer(indice, false);
            // the first AAC pts anchors the clock; later encoder pts are ignored.
            if (this.aacPrimero < 0) {
                this.aacPrimero = info.presentationTimeUs;
            }
            // each AAC-LC frame is 1024 samples, so at 48 000 Hz frame n is at aacPrimero + n × 21
            // 333 µs.
            long micros = this.aacPrimero + ((this.aacTramas * 1024 * 1000000) / this.tasa);
            this.aacTramas++;
            Function2 function2 = this.sal;
            if (function2 != null) {
                // µs back to 90 kHz (1 000 000 µs gives 90 000), wrapped to 33 bits, the width of
                // an MPEG PTS.
                function2.invoke(Long.valueOf(((micros * 9) / 100) & 8589934591L), adts(trama));
            }
        }
    }

    /** pone la cabecera ADTS (AAC-LC, MPEG-4, sin CRC) delante de la trama AAC */
    private final byte[] adts(byte[] trama) {
        int[] frecuencias = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350};
        // index into the ADTS rate table; a missing rate gives −1 and also becomes 3.
        int rejilla = ArraysKt.indexOf(frecuencias, this.tasa);
        if (rejilla < 3) rejilla = 3; // 48 kHz si no está o cae por encima
        int largo = trama.length + 7;
        byte[] cabecera = new byte[7];
        cabecera[0] = (byte) 0xFF;
        cabecera[1] = (byte) 0xF1; // syncword + MPEG-4 + sin CRC
        // profile 1 is AAC-LC (object type minus one); the top bit of the 3-bit channel
        // configuration goes here.
        cabecera[2] = (byte) ((1 << 6) | (rejilla << 2) | (this.canalesSal >> 2));
        // the 13-bit length counts the 7 header bytes and is split over bytes 3 to 5; a 300-byte
        // frame gives 307.
        cabecera[3] = (byte) (((this.canalesSal & 3) << 6) | (largo >> 11));
        cabecera[4] = (byte) ((largo >> 3) & 0xFF);
        cabecera[5] = (byte) (((largo & 7) << 5) | 0x1F); // llenado del búfer 0x7FF: tasa variable
        // end of the buffer fullness, then 0 in the low two bits: one raw data block per frame.
        cabecera[6] = (byte) 0xFC;
        return ArraysKt.plus(cabecera, trama);
    }
}
