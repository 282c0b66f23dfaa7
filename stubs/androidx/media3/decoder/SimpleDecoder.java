// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

import androidx.media3.common.C;
import java.util.ArrayDeque;

/**
 * Descodificador con colas de búferes de entrada y salida. Aquí descodifica en el hilo que le da
 * la entrada o le pide la salida, en vez de en un hilo propio.
 */
public abstract class SimpleDecoder<I extends DecoderInputBuffer, O extends DecoderOutputBuffer, E extends DecoderException>
        implements Decoder<I, O, E> {
    private final ArrayDeque<I> entradasLibres = new ArrayDeque<>();
    private final ArrayDeque<I> entradasEnCola = new ArrayDeque<>();
    private final ArrayDeque<O> salidasLibres = new ArrayDeque<>();
    private final ArrayDeque<O> salidasEnCola = new ArrayDeque<>();
    private I entradaPrestada;
    private E fallo;
    private boolean vaciado;
    private boolean soltado;
    private int saltadas;
    private long inicioUs = C.TIME_UNSET;

    protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
        for (int i = 0; i < inputBuffers.length; i++) {
            inputBuffers[i] = createInputBuffer();
            entradasLibres.add(inputBuffers[i]);
        }
        for (int i = 0; i < outputBuffers.length; i++) {
            outputBuffers[i] = createOutputBuffer();
            salidasLibres.add(outputBuffers[i]);
        }
    }

    protected final synchronized void setInitialInputBufferSize(int size) {
        for (I entrada : entradasLibres) entrada.ensureSpaceForWrite(size);
    }

    @Override
    public final synchronized void setOutputStartTimeUs(long outputStartTimeUs) { inicioUs = outputStartTimeUs; }
    protected final synchronized boolean isAtLeastOutputStartTimeUs(long timeUs) { return inicioUs == androidx.media3.common.C.TIME_UNSET || timeUs >= inicioUs; }

    @Override
    public final synchronized I dequeueInputBuffer() throws E {
        lanzarSiFallo();
        // There is no check that an earlier borrowed buffer was queued back; media3 asserts that
        // none is still out.
        entradaPrestada = entradasLibres.poll();
        return entradaPrestada;
    }

    @Override
    public final synchronized void queueInputBuffer(I inputBuffer) throws E {
        lanzarSiFallo();
        if (inputBuffer != entradaPrestada) throw new IllegalArgumentException();
        entradasEnCola.add(inputBuffer);
        entradaPrestada = null;
        descodificar();
    }

    @Override
    public final synchronized O dequeueOutputBuffer() throws E {
        lanzarSiFallo();
        descodificar();
        return salidasEnCola.poll();
    }

    protected synchronized void releaseOutputBuffer(O outputBuffer) {
        outputBuffer.clear();
        salidasLibres.add(outputBuffer);
        if (!soltado) descodificar();
    }

    @Override
    public final synchronized void flush() {
        vaciado = true;
        saltadas = 0;
        if (entradaPrestada != null) {
            devolver(entradaPrestada);
            entradaPrestada = null;
        }
        while (!entradasEnCola.isEmpty()) devolver(entradasEnCola.poll());
        while (!salidasEnCola.isEmpty()) salidasEnCola.poll().release();
    }

    @Override
    public synchronized void release() {
        // Release only sets a flag, and later queueInputBuffer calls still decode; media3 stops
        // its decoding thread and waits for it.
        soltado = true;
    }

    private void devolver(I entrada) {
        entrada.clear();
        entradasLibres.add(entrada);
    }

    private void lanzarSiFallo() throws E {
        if (fallo != null) throw fallo;
    }

    private void descodificar() {
        while (fallo == null && !entradasEnCola.isEmpty() && !salidasLibres.isEmpty()) {
            I entrada = entradasEnCola.poll();
            O salida = salidasLibres.poll();
            boolean reiniciar = vaciado;
            vaciado = false;
            if (entrada.isEndOfStream()) {
                salida.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
            } else {
                salida.timeUs = entrada.timeUs;
                if (entrada.isFirstSample()) salida.addFlag(C.BUFFER_FLAG_FIRST_SAMPLE);
                if (inicioUs != C.TIME_UNSET && entrada.timeUs < inicioUs) salida.shouldBeSkipped = true;
                E error;
                try {
                    error = decode(entrada, salida, reiniciar);
                } catch (RuntimeException | OutOfMemoryError e) {
                    error = createUnexpectedDecodeException(e);
                }
                if (error != null) {
                    fallo = error;
                    return;
                }
            }
            devolver(entrada);
            if (salida.shouldBeSkipped) {
                saltadas++;
                salida.clear();
                salidasLibres.add(salida);
            } else {
                salida.skippedOutputBufferCount = saltadas;
                saltadas = 0;
                salidasEnCola.add(salida);
            }
        }
    }

    protected abstract I createInputBuffer();
    protected abstract O createOutputBuffer();
    protected abstract E createUnexpectedDecodeException(Throwable error);
    protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);
}
