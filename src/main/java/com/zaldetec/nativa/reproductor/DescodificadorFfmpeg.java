/*
 * Wraps a native FFmpeg video context, reached through FfmpegVideo, in a Media3 SimpleDecoder. The
 * constructor opens the context from the format's initialization data. Each decode call sends one
 * packet and asks for a frame. In mode 1 the frame stays native and its handle is kept both in
 * decoderPrivate and in the guardados set; in any other mode it is copied into YUV 4:2:0 planes.
 * pintar draws either kind onto a Surface, and releaseOutputBuffer and release free the native
 * frames before the context is closed.
 */
package com.zaldetec.nativa.reproductor;

import android.view.Surface;

import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import com.zaldetec.nativa.datos.Log;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;

@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class DescodificadorFfmpeg extends SimpleDecoder<DecoderInputBuffer, VideoDecoderOutputBuffer, FfmpegVideoExcepcion> {
    /**
     * Used to open the context in the generic path, and also appears in getName and in error
     * messages.
     */
    private final String codec;
    /**
     * Filled by nRecibir; entries 0 and 1 are read as the frame's width and height.
     */
    private final int[] info;
    /**
     * Starts at -1 and changes only through ponerModo. decode reads it once per call, so a single
     * frame sees one value.
     */
    private volatile int modo;
    /**
     * Native context handle. The constructor throws if it is 0, and release closes it.
     */
    private final long ctx;
    /**
     * One-slot out parameter through which nRecibir returns the frame's presentation time.
     */
    private final long[] tiempo;
    /**
     * Counts skip toggles so that only the first 20 are logged.
     */
    private int cambiosSaltar;
    /**
     * Handles of natively kept frames not yet freed. Access is synchronized on the set because
     * decode adds to it on the decoder thread while buffer release and release remove from it.
     */
    private final HashSet<Long> guardados;
    private boolean saltarPuesto;
    /**
     * saltarQuerido is the skip state requested by notarAdelanto; saltarPuesto is the state last
     * passed to nSaltar. decode applies the difference.
     */
    private volatile boolean saltarQuerido;
    private final int huecos;
    /**
     * Frames actually delivered since the last contarDesdeAhora. Skipped or failed frames are not
     * counted.
     */
    private final AtomicInteger hechos;
    public static final int $stable = 8;
    
    public DescodificadorFfmpeg(String codec, Format format, int sinUso) {
        // The same resolution-based count sizes both buffer pools and is kept in huecos.
        super(new DecoderInputBuffer[FfmpegVideoKt.fotogramasPorDelante(format)],
                new VideoDecoderOutputBuffer[FfmpegVideoKt.fotogramasPorDelante(format)]);
        // Any failure, including the checked FfmpegVideoExcepcion for a zero context, leaves the
        // constructor unwrapped through lanzarSinDeclarar.
        try {
            this.codec = codec;
            info = new int[3];
            tiempo = new long[1];
            modo = -1;
            huecos = FfmpegVideoKt.fotogramasPorDelante(format);
            hechos = new AtomicInteger(0);
            String tipo = format.sampleMimeType;
            long contexto;
            // The split path needs both the ffmpeg mime prefix and at least two blocks. Any other
            // format falls through to concatenation.
            if (tipo != null && tipo.startsWith("video/x-ps-ffmpeg-")
                    && format.initializationData.size() >= 2) {
                // los dos primeros bloques van por separado; el primero vacío cuenta como ausente
                byte[] primero = format.initializationData.get(0);
                byte[] extra = primero.length != 0 ? primero : null;
                byte[] segundo = format.initializationData.get(1);
                // The native side is given the device's processor count, presumably as its thread
                // count.
                contexto = FfmpegVideo.INSTANCE.nIniciarCon(extra, segundo,
                        Runtime.getRuntime().availableProcessors());
            } else {
                // todos los bloques de inicio se juntan en uno
                byte[] extra = null;
                List<byte[]> datos = format.initializationData;
                if (!datos.isEmpty()) {
                    Iterator<byte[]> iterator = datos.iterator();
                    // Blocks are joined in list order; for example, blocks of 10 and 4 bytes give
                    // one 14-byte array. An empty list leaves extra null.
                    byte[] juntos = iterator.next();
                    while (iterator.hasNext()) {
                        juntos = ArraysKt.plus(juntos, iterator.next());
                    }
                    extra = juntos;
                }
                contexto = FfmpegVideo.INSTANCE.nIniciar(this.codec, extra,
                        Runtime.getRuntime().availableProcessors());
            }
            ctx = contexto;
            if (ctx == 0L) {
                throw new FfmpegVideoExcepcion("FFmpeg no abre " + this.codec);
            }
            int maxInputSize = format.maxInputSize;
            // A maxInputSize of -1 (unset) falls back to the fixed default size.
            setInitialInputBufferSize(maxInputSize == -1 ? 786432 : maxInputSize);
            guardados = new HashSet<>();
        } catch (Throwable error) {
            throw lanzarSinDeclarar(error);
        }
    }
    
    public final int getHuecos() {
        return huecos;
    }
    
    public final int descodificados() {
        return hechos.get();
    }
    
    /**
     * Resets the counter so that descodificados reports only frames decoded after this call.
     */
    public final void contarDesdeAhora() {
        hechos.set(0);
    }
    
    /**
     * Affects frames decoded after this call: 1 keeps frames native, and any other value copies
     * them to YUV.
     */
    public final void ponerModo(int modo) {
        this.modo = modo;
    }
    
    @Override
    public void releaseOutputBuffer(VideoDecoderOutputBuffer buffer) {
        // A handle is freed only if it is still in the set. After release has swept the set, the
        // same handle is not freed a second time. Zeroing it stops a reused buffer from drawing a
        // stale frame.
        if (buffer.decoderPrivate != 0L) {
            synchronized (guardados) {
                if (guardados.remove(buffer.decoderPrivate)) {
                    FfmpegVideo.INSTANCE.nSoltar(buffer.decoderPrivate);
                }
            }
            buffer.decoderPrivate = 0L;
        }
        super.releaseOutputBuffer(buffer);
    }
    
    @Override
    public void release() {
        // The parent release stops the decode thread first, so decode cannot add handles while the
        // set is swept. The frames are freed before the context they came from is closed.
        super.release();
        synchronized (guardados) {
            for (Long fotograma : guardados) {
                FfmpegVideo.INSTANCE.nSoltar(fotograma);
            }
            guardados.clear();
        }
        FfmpegVideo.INSTANCE.nCerrar(ctx);
    }
    
    public final void olvidarVentana() {
        FfmpegVideo.INSTANCE.nOlvidarVentana(ctx);
    }
    
    public final void notarAdelanto(long proximo) {
        FfmpegVideo video = FfmpegVideo.INSTANCE;
        // When the older mode or the debug property is active, the skip request is left exactly as
        // it was.
        if (video.getAntes() || video.prop("debug.playerstream.ffmpeg_sin_saltar")) {
            return;
        }
        // histéresis: entre los dos umbrales se mantiene lo que hubiera
        if (proximo < -40000L) {
            saltarQuerido = true;
        } else if (proximo > 10000L) {
            saltarQuerido = false;
        }
    }
    
    public final void pintar(VideoDecoderOutputBuffer buffer, Surface surface) throws FfmpegVideoExcepcion {
        // A non-zero handle means a natively kept frame. Otherwise the frame was copied into data
        // with strides.
        long fotograma = buffer.decoderPrivate;
        if (fotograma != 0L) {
            if (FfmpegVideo.INSTANCE.nPintarFotograma(ctx, surface, fotograma) < 0) {
                throw new FfmpegVideoExcepcion("no se puede pintar el fotograma");
            }
        } else {
            ByteBuffer data = buffer.data;
            if (data != null) {
                int[] yuvStrides = buffer.yuvStrides;
                // Only the first two strides are passed, because the U and V planes share one
                // stride. A buffer without data or strides draws nothing and raises no error.
                if (yuvStrides != null && FfmpegVideo.INSTANCE.nPintar(ctx, surface, data, buffer.width,
                        buffer.height, yuvStrides[0], yuvStrides[1]) < 0) {
                    throw new FfmpegVideoExcepcion("no se puede pintar el fotograma");
                }
            }
        }
    }
    
    @Override
    public String getName() {
        return "ffmpeg-" + codec;
    }
    
    @Override
    public DecoderInputBuffer createInputBuffer() {
        // Direct replacement mode with no padding, so the packet handed to nEnviar is a direct
        // ByteBuffer.
        return new DecoderInputBuffer(2, 0);
    }
    
    @Override
    public FfmpegVideoExcepcion createUnexpectedDecodeException(Throwable error) {
        // The message is built from the cause, and the original error is kept as the cause.
        FfmpegVideoExcepcion excepcion = new FfmpegVideoExcepcion("FFmpeg: " + error.getMessage());
        excepcion.initCause(error);
        return excepcion;
    }
    
    @Override
    public FfmpegVideoExcepcion decode(DecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer,
            boolean reset) {
        if (reset) {
            // After a flush the native decoder drops its queued packets and frames before taking
            // new input.
            FfmpegVideo.INSTANCE.nVaciar(ctx);
        }
        // A local copy makes the comparison, the stored state and the native call all use the same
        // value.
        boolean saltarQuerido = this.saltarQuerido;
        if (saltarQuerido != saltarPuesto) {
            saltarPuesto = saltarQuerido;
            FfmpegVideo.INSTANCE.nSaltar(ctx, saltarQuerido);
            // Post-increment logs toggles 0 through 19 and stays silent after that.
            if (cambiosSaltar++ < 20) {
                Log.INSTANCE.i("PlayerStream", "FFVIDEO " + (saltarQuerido
                        ? "va tarde: sin los fotogramas que nadie necesita"
                        : "al día: todos los fotogramas"));
            }
        }
        ByteBuffer data = inputBuffer.data;
        // No packet is sent and no error is raised.
        if (data == null) {
            return null;
        }
        FfmpegVideo video = FfmpegVideo.INSTANCE;
        if (video.nEnviar(ctx, data, data.limit(), inputBuffer.timeUs) < 0) {
            return new FfmpegVideoExcepcion("FFmpeg no puede con este vídeo (" + codec + ")");
        }
        int recibidos = video.nRecibir(ctx, info, tiempo);
        if (recibidos < 0) {
            return new FfmpegVideoExcepcion("FFmpeg no puede con este vídeo (" + codec + ")");
        }
        // If no frame came out, or the frame is earlier than the output start time (as after a
        // seek), the buffer is marked to be skipped. No native frame is kept in that case.
        if (recibidos == 0 || !isAtLeastOutputStartTimeUs(tiempo[0])) {
            outputBuffer.shouldBeSkipped = true;
            return null;
        }
        outputBuffer.timeUs = tiempo[0];
        int modo = this.modo;
        outputBuffer.mode = modo;
        int ancho = info[0];
        int alto = info[1];
        if (modo == 1) {
            // el fotograma se queda en el lado nativo y se pinta luego por su referencia
            outputBuffer.width = ancho;
            outputBuffer.height = alto;
            // The debug property is passed as the flag to nGuardar. The handle is recorded in
            // guardados before the frame counts as delivered, and it is freed in
            // releaseOutputBuffer or release.
            outputBuffer.decoderPrivate = video.nGuardar(ctx,
                    video.prop("debug.playerstream.ffmpeg_convertir_al_descodificar"));
            if (outputBuffer.decoderPrivate == 0L) {
                return new FfmpegVideoExcepcion("FFmpeg no da el fotograma");
            }
            synchronized (guardados) {
                guardados.add(outputBuffer.decoderPrivate);
            }
            hechos.incrementAndGet();
            return null;
        }
        // si no, se copia en planos YUV 4:2:0
        int anchoCroma = (ancho + 1) / 2;
        outputBuffer.width = ancho;
        outputBuffer.height = alto;
        // Long arithmetic keeps alto + 1 from overflowing when alto is Integer.MAX_VALUE.
        int altoCroma = (int) ((alto + 1L) / 2L);
        if (VideoDecoderOutputBuffer.isSafeToMultiply(ancho, alto)
                && VideoDecoderOutputBuffer.isSafeToMultiply(anchoCroma, altoCroma)) {
            int tamLuma = ancho * alto;
            int tamCroma = altoCroma * anchoCroma;
            int total = tamCroma * 2 + tamLuma;
            // The total >= tamLuma check catches an int wrap in the final sum that the multiply
            // checks alone would miss.
            if (VideoDecoderOutputBuffer.isSafeToMultiply(tamCroma, 2) && total >= tamLuma) {
                // An existing buffer is reused when its capacity is enough; otherwise a new direct
                // buffer of exactly the total size is allocated.
                if (outputBuffer.data != null && outputBuffer.data.capacity() >= total) {
                    outputBuffer.data.position(0);
                    outputBuffer.data.limit(total);
                } else {
                    outputBuffer.data = ByteBuffer.allocateDirect(total);
                }
                if (outputBuffer.yuvPlanes == null) {
                    outputBuffer.yuvPlanes = new ByteBuffer[3];
                }
                ByteBuffer datos = outputBuffer.data;
                ByteBuffer[] planos = outputBuffer.yuvPlanes;
                // The planes are cut from the one buffer in order: Y at 0, U at tamLuma, V at
                // tamLuma + tamCroma. Each is limited to its own size.
                planos[0] = datos.slice();
                planos[0].limit(tamLuma);
                datos.position(tamLuma);
                planos[1] = datos.slice();
                planos[1].limit(tamCroma);
                datos.position(tamLuma + tamCroma);
                planos[2] = datos.slice();
                planos[2].limit(tamCroma);
                if (outputBuffer.yuvStrides == null) {
                    outputBuffer.yuvStrides = new int[3];
                }
                int[] yuvStrides = outputBuffer.yuvStrides;
                // Each stride equals its plane width, so rows are packed with no padding.
                yuvStrides[0] = ancho;
                yuvStrides[1] = anchoCroma;
                yuvStrides[2] = anchoCroma;
                // Any non-zero result is a failure, and the frame is not counted.
                if (video.nCopiar(ctx, outputBuffer.data, ancho, anchoCroma) != 0) {
                    return new FfmpegVideoExcepcion("FFmpeg no da el fotograma");
                }
                hechos.incrementAndGet();
                return null;
            }
        }
        // Reached when any size or overflow check fails.
        return new FfmpegVideoExcepcion("fotograma de " + ancho + "×" + alto + " sin sitio");
    }
    
    @Override
    public VideoDecoderOutputBuffer createOutputBuffer() {
        // Releasing the buffer through its owner routes back here, so native frames are freed
        // through releaseOutputBuffer.
        return new VideoDecoderOutputBuffer(buffer -> releaseOutputBuffer(buffer));
    }
    
    /** Relanza cualquier error sin declarar la excepción comprobada en el constructor. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException lanzarSinDeclarar(Throwable error) throws T {
        // The cast to T is erased, so the error is thrown unchanged and undeclared. The method
        // never returns; its return type only lets callers write throw.
        throw (T) error;
    }
}
