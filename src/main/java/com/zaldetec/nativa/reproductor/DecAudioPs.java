/*
 * A media3 SimpleDecoder that runs audio through the native decoder in FfmpegVideo and emits float
 * PCM. The constructor opens a native handle from the format's first two initialization entries
 * and throws if it gets zero. decode sends each input, reads channel count and rate back through
 * the shared info array, copies the PCM out and advances its own timestamp clock. release closes
 * the handle. canales and frecuencia are volatile because the renderer reads them through
 * getOutputFormat while decoding runs on the decoder thread.
 */
package com.zaldetec.nativa.reproductor;

import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.DecoderOutputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DecAudioPs extends SimpleDecoder {

    private final long decoderHandle;
    /**
     * Filled by nAudDescodificar: index 0 is read as channels and index 1 as sample rate after
     * each decode that yields bytes.
     */
    private final int[] info;
    private final String nombre;
    private volatile int canales;
    private volatile int frecuencia;
    /**
     * Microsecond timestamp where the next output buffer starts; -1 means no clock yet, so the
     * next buffer takes the input timestamp.
     */
    private long relojUs;
    /**
     * Input timestamp of the previously decoded buffer, starting at Long.MIN_VALUE before any
     * input.
     */
    private long ultimaEntradaUs;

    public static void $r8$lambda$eG0mb4sHX0m8joJgG_IJmiOUDZI(DecAudioPs ps, SimpleDecoderOutputBuffer buffer) {
        createOutputBuffer$lambda$0(ps, buffer);
    }

    private static final DecoderInputBuffer[] crearEntradas() {
        // Sixteen input and sixteen output buffers cap how many can be in flight between renderer
        // and decoder.
        DecoderInputBuffer[] entradas = new DecoderInputBuffer[16];

        for (int i = 0; i < entradas.length; i++) {
            // Mode 2 makes the buffer allocate direct ByteBuffers when it grows.
            entradas[i] = new DecoderInputBuffer(2, 0);
        }

        return entradas;
    }

    public DecAudioPs(Format formato) throws DecoderException {
        super(crearEntradas(), new SimpleDecoderOutputBuffer[16]);
        FfmpegVideo video = FfmpegVideo.INSTANCE;
        List<byte[]> datosIniciales = formato.initializationData;
        // getOrNull allows a missing first entry, but get(1) throws IndexOutOfBoundsException with
        // fewer than two entries.
        byte[] primero = CollectionsKt.getOrNull(datosIniciales, 0);
        byte[] segundo = datosIniciales.get(1);
        long handle = video.nAudAbrir(primero, segundo);
        this.decoderHandle = handle;
        this.info = new int[2];
        String codecs;
        if (formato.codecs == null) {
            codecs = "?";
        } else {
            codecs = formato.codecs;
        }

        this.nombre = codecs;
        int cuentaCanales = formato.channelCount;
        int canalesIniciales;
        if (cuentaCanales >= 1) {
            canalesIniciales = cuentaCanales;
        } else {
            canalesIniciales = 1;
        }

        this.canales = canalesIniciales;
        Integer muestreo = formato.sampleRate;
        // A rate of 0 or less, such as -1, falls back to 48000 until the first decoded frame
        // reports the real rate.
        if (muestreo <= 0) {
            muestreo = null;
        }

        int frecuenciaInicial;
        if (muestreo != null) {
            frecuenciaInicial = muestreo;
        } else {
            frecuenciaInicial = 48000;
        }

        this.frecuencia = frecuenciaInicial;
        // nombre is set before this check so the error message can name the codec.
        if (handle == 0L) {
            throw new DecoderException("FFmpeg no abre el sonido " + this.nombre);
        } else {
            int tamanoEntrada = formato.maxInputSize;
            // -1 means no size is known; buffers then start at 65536 bytes.
            if (tamanoEntrada == -1) {
                tamanoEntrada = 65536;
            }

            this.setInitialInputBufferSize(tamanoEntrada);
            this.relojUs = -1L;
            this.ultimaEntradaUs = Long.MIN_VALUE;
        }
    }

    private static final void createOutputBuffer$lambda$0(DecAudioPs ps, SimpleDecoderOutputBuffer buffer) {
        buffer.getClass();
        ps.releaseOutputBuffer(buffer);
    }

    @Override
    public String getName() {
        return "ffmpeg-ps-" + this.nombre;
    }

    @Override
    public DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(2, 0);
    }

    @Override
    public SimpleDecoderOutputBuffer createOutputBuffer() {
        return new SimpleDecoderOutputBuffer(buffer -> createOutputBuffer$lambda$0(this, buffer));
    }

    @Override
    public DecoderException createUnexpectedDecodeException(Throwable error) {
        error.getClass();
        return new DecoderException("FFmpeg: " + error.getMessage(), error);
    }

    public DecoderException decode(DecoderInputBuffer entrada, SimpleDecoderOutputBuffer salida, boolean hayQueReiniciar) {
        entrada.getClass();
        salida.getClass();
        // On reset the native state is flushed and the clock dropped, so the next output restarts
        // from the input timestamp.
        if (hayQueReiniciar) {
            FfmpegVideo.INSTANCE.nAudVaciar(this.decoderHandle);
            this.relojUs = -1L;
        }

        ByteBuffer datos = entrada.data;
        // Input without data gives no output and no error.
        if (datos == null) {
            return null;
        } else {
            FfmpegVideo video = FfmpegVideo.INSTANCE;
            long tiempoUs = entrada.timeUs;
            int bytes = video.nAudDescodificar(this.decoderHandle, datos, datos.limit(), tiempoUs, this.info);
            // A negative result is an error; zero bytes means no PCM this time, so the output
            // buffer is marked to be skipped.
            if (bytes < 0) {
                return new DecoderException("FFmpeg no puede con este sonido (" + this.nombre + ")");
            } else if (bytes == 0) {
                salida.shouldBeSkipped = true;
                return null;
            } else {
                int[] datosInfo = this.info;
                // These values replace the format's, and getOutputFormat reports them from now on.
                this.canales = datosInfo[0];
                this.frecuencia = datosInfo[1];
                int canalesCalculo;
                // Clamping to 1 keeps the duration below from dividing by zero if native code
                // reports 0.
                if (this.canales >= 1) {
                    canalesCalculo = this.canales;
                } else {
                    canalesCalculo = 1;
                }

                int frecuenciaCalculo;
                if (this.frecuencia >= 1) {
                    frecuenciaCalculo = this.frecuencia;
                } else {
                    frecuenciaCalculo = 1;
                }

                // Sigue el reloj propio salvo que la marca de entrada salte más de medio segundo
                long inicioUs;
                // For example, with relojUs 1000000 an input at 1020000 is within 500000, so
                // output stays at 1000000; an input at 2000000 restarts at 2000000; an input
                // repeating the last timestamp always keeps the clock.
                if (this.relojUs >= 0L && (tiempoUs == this.ultimaEntradaUs || Math.abs(tiempoUs - this.relojUs) <= 500000L)) {
                    inicioUs = this.relojUs;
                } else {
                    inicioUs = tiempoUs;
                }

                this.ultimaEntradaUs = tiempoUs;
                // init sizes the buffer to bytes and stamps it with inicioUs; after the native
                // copy, position and limit make exactly bytes readable. The clock then moves by
                // the duration: 8192 bytes of stereo at 48000 Hz is 8192 / 4 / 2 = 1024 frames,
                // and 1024 * 1000000 / 48000 = 21333 us.
                ByteBuffer salidaDatos = salida.init(inicioUs, bytes);
                video.nAudCopiar(this.decoderHandle, salidaDatos);
                ((Buffer) salidaDatos).position(0);
                ((Buffer) salidaDatos).limit(bytes);

                // PCM en coma flotante: 4 bytes por muestra
                this.relojUs = inicioUs + (long) bytes / 4 / (long) canalesCalculo * 1000000L / (long) frecuenciaCalculo;
                return null;
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // The base release stops the decoder thread first, so no decode uses the handle once it is
        // closed.
        FfmpegVideo.INSTANCE.nAudCerrar(this.decoderHandle);
    }

    public final int getCanales() {
        return this.canales;
    }

    public final int getFrecuencia() {
        return this.frecuencia;
    }

    @Override
    public DecoderException decode(DecoderInputBuffer entrada, DecoderOutputBuffer salida, boolean hayQueReiniciar) {
        return decode(entrada, (SimpleDecoderOutputBuffer) salida, hayQueReiniciar);
    }
}
