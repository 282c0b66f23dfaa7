// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.audio;

import androidx.media3.common.C;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Remuestreo lineal del PCM a la frecuencia pedida (sin cambio de velocidad). */
public class SonicAudioProcessor extends BaseAudioProcessor {
    /**
     * This stub has no speed or pitch setters, unlike media3's processor, which can also change
     * tempo and pitch; it only resamples, so it is inactive whenever the output rate equals the
     * input rate.
     */
    public static final int SAMPLE_RATE_NO_CHANGE = -1;
    private int pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
    private double posicion;
    private float[] anterior = new float[0];

    public final void setOutputSampleRateHz(int sampleRateHz) { pendingOutputSampleRate = sampleRateHz; }

    @Override
    protected AudioFormat onConfigure(AudioFormat entrada) throws UnhandledAudioFormatException {
        if (entrada.encoding != C.ENCODING_PCM_16BIT && entrada.encoding != C.ENCODING_PCM_FLOAT) {
            throw new UnhandledAudioFormatException(entrada);
        }
        int tasa = pendingOutputSampleRate == SAMPLE_RATE_NO_CHANGE ? entrada.sampleRate : pendingOutputSampleRate;
        if (tasa == entrada.sampleRate) return AudioFormat.NOT_SET;
        return new AudioFormat(tasa, entrada.channelCount, entrada.encoding);
    }

    @Override
    public void queueInput(ByteBuffer entrada) {
        boolean flotante = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
        int canales = inputAudioFormat.channelCount;
        int bytes = flotante ? 4 : 2;
        int tramas = entrada.remaining() / (canales * bytes);
        if (tramas == 0) return;
        entrada.order(ByteOrder.nativeOrder());
        float[] muestras = new float[(tramas + 1) * canales];
        if (anterior.length != canales) anterior = new float[canales];
        System.arraycopy(anterior, 0, muestras, 0, canales);
        for (int i = canales; i < muestras.length; i++) {
            muestras[i] = flotante ? entrada.getFloat() : entrada.getShort() / 32768f;
        }
        System.arraycopy(muestras, tramas * canales, anterior, 0, canales);
        double paso = (double) inputAudioFormat.sampleRate / outputAudioFormat.sampleRate;
        int salen = (int) Math.max(0, Math.ceil((tramas - posicion) / paso));
        ByteBuffer salida = replaceOutputBuffer(salen * canales * bytes);
        for (int n = 0; n < salen; n++, posicion += paso) {
            int i = (int) posicion;
            float f = (float) (posicion - i);
            for (int c = 0; c < canales; c++) {
                float v = muestras[i * canales + c] * (1 - f) + muestras[Math.min(i + 1, tramas) * canales + c] * f;
                if (flotante) salida.putFloat(v);
                else salida.putShort((short) Math.max(-32768, Math.min(32767, (int) (v * 32768f))));
            }
        }
        posicion -= tramas;
        salida.flip();
    }

    @Override
    protected void onFlush() {
        posicion = 0;
        anterior = new float[0];
    }

    @Override
    protected void onReset() {
        pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
        onFlush();
    }

    @Override
    public long getDurationAfterProcessorApplied(long durationUs) { return durationUs; }

}
