// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

public final class MpegAudioUtil {
    private MpegAudioUtil() {}

    private static final String[] TIPOS = {"audio/mpeg-L1", "audio/mpeg-L2", "audio/mpeg"};
    private static final int[] FRECUENCIAS_V1 = {44100, 48000, 32000};
    private static final int[] V1_L1 = {32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000,
            384000, 416000, 448000};
    private static final int[] V2_L1 = {32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000,
            192000, 224000, 256000};
    private static final int[] V1_L2 = {32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000,
            256000, 320000, 384000};
    private static final int[] V1_L3 = {32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000,
            224000, 256000, 320000};
    private static final int[] V2 = {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000,
            144000, 160000};

    public static final class Header {
        public int version;
        public String mimeType;
        public int frameSize;
        public int sampleRate;
        public int channels;
        public int bitrate;
        public int samplesPerFrame;

        /** Rellena la cabecera con los cuatro bytes de una trama MPEG; false si no lo son. */
        public boolean setForHeaderData(int headerData) {
            if ((headerData & 0xFFE00000) != 0xFFE00000) return false;
            int ver = (headerData >>> 19) & 3;
            int capa = (headerData >>> 17) & 3;
            int indice = (headerData >>> 12) & 15;
            int indiceFrecuencia = (headerData >>> 10) & 3;
            if (ver == 1 || capa == 0 || indice == 0 || indice == 15 || indiceFrecuencia == 3) return false;
            int frecuencia = FRECUENCIAS_V1[indiceFrecuencia];
            if (ver == 2) frecuencia /= 2;
            else if (ver == 0) frecuencia /= 4;
            int relleno = (headerData >>> 9) & 1;
            int tasa;
            int muestras;
            int tam;
            if (capa == 3) {
                tasa = ver == 3 ? V1_L1[indice - 1] : V2_L1[indice - 1];
                tam = (12 * tasa / frecuencia + relleno) * 4;
                muestras = 384;
            } else {
                if (ver == 3) {
                    tasa = capa == 2 ? V1_L2[indice - 1] : V1_L3[indice - 1];
                    muestras = 1152;
                    tam = 144 * tasa / frecuencia + relleno;
                } else {
                    tasa = V2[indice - 1];
                    muestras = capa == 1 ? 576 : 1152;
                    tam = (capa == 1 ? 72 : 144) * tasa / frecuencia + relleno;
                }
            }
            version = ver;
            mimeType = TIPOS[3 - capa];
            sampleRate = frecuencia;
            bitrate = tasa;
            samplesPerFrame = muestras;
            frameSize = tam;
            channels = ((headerData >> 6) & 3) == 3 ? 1 : 2;
            return true;
        }
    }
}
