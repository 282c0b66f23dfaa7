// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableBitArray;

public final class Ac3Util {
    private Ac3Util() {}

    public static final class SyncFrameInfo {
        public static final int STREAM_TYPE_UNDEFINED = -1;
        public static final int STREAM_TYPE_TYPE0 = 0;
        public static final int STREAM_TYPE_TYPE1 = 1;
        public static final int STREAM_TYPE_TYPE2 = 2;

        public final String mimeType;
        public final int streamType;
        public final int sampleRate;
        public final int channelCount;
        public final int frameSize;
        public final int sampleCount;
        public final int bitrate;

        private SyncFrameInfo(String mimeType, int streamType, int channelCount, int sampleRate, int frameSize,
                int sampleCount, int bitrate) {
            this.mimeType = mimeType;
            this.streamType = streamType;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.frameSize = frameSize;
            this.sampleCount = sampleCount;
            this.bitrate = bitrate;
        }
    }

    private static final int[] FRECUENCIAS = {48000, 44100, 32000};
    private static final int[] FRECUENCIAS_MITAD = {24000, 22050, 16000};
    private static final int[] CANALES_POR_ACMOD = {2, 1, 2, 3, 3, 4, 4, 5};
    private static final int[] BLOQUES = {1, 2, 3, 6};
    private static final int[] KBPS = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
    private static final int[] PALABRAS_44_1 = {69, 87, 104, 121, 139, 174, 208, 243, 278, 348, 417, 487, 557, 696, 835, 975,
            1114, 1253, 1393};

    /** Lee la cabecera de una trama AC-3 o E-AC-3 que empieza en la posición de data. */
    public static SyncFrameInfo parseAc3SyncframeInfo(ParsableBitArray data) {
        int inicio = data.getPosition();
        data.skipBits(40);
        boolean eac3 = data.readBits(5) > 10;
        data.setPosition(inicio);
        if (eac3) {
            data.skipBits(16);
            int strmtyp = data.readBits(2);
            data.skipBits(3);
            int frameSize = (data.readBits(11) + 1) * 2;
            int fscod = data.readBits(2);
            int sampleRate;
            int bloques;
            if (fscod == 3) {
                sampleRate = FRECUENCIAS_MITAD[data.readBits(2)];
                bloques = 6;
            } else {
                sampleRate = FRECUENCIAS[fscod];
                bloques = BLOQUES[data.readBits(2)];
            }
            int acmod = data.readBits(3);
            int lfeon = data.readBits(1);
            int sampleCount = 256 * bloques;
            int bitrate = (int) ((long) frameSize * 8 * sampleRate / sampleCount);
            // Always reports AUDIO_E_AC3 here; media3's parser also reads the extra bitstream info
            // and reports AUDIO_E_AC3_JOC for Dolby Atmos streams, which this stub never returns.
            return new SyncFrameInfo(MimeTypes.AUDIO_E_AC3, strmtyp, CANALES_POR_ACMOD[acmod] + lfeon, sampleRate,
                    frameSize, sampleCount, bitrate);
        }
        data.skipBits(32);
        int fscod = data.readBits(2);
        int frmsizecod = data.readBits(6);
        data.skipBits(8);
        int acmod = data.readBits(3);
        if ((acmod & 1) != 0 && acmod != 1) data.skipBits(2);
        if ((acmod & 4) != 0) data.skipBits(2);
        if (acmod == 2) data.skipBits(2);
        int lfeon = data.readBits(1);
        int sampleRate = fscod < 3 ? FRECUENCIAS[fscod] : C.LENGTH_UNSET;
        int kbps = frmsizecod / 2 < KBPS.length ? KBPS[frmsizecod / 2] : 0;
        int palabras;
        if (fscod == 1) palabras = frmsizecod / 2 < PALABRAS_44_1.length ? PALABRAS_44_1[frmsizecod / 2] + frmsizecod % 2 : 0;
        else if (fscod == 2) palabras = 3 * kbps;
        else palabras = 2 * kbps;
        return new SyncFrameInfo(MimeTypes.AUDIO_AC3, SyncFrameInfo.STREAM_TYPE_UNDEFINED, CANALES_POR_ACMOD[acmod] + lfeon,
                sampleRate, palabras * 2, 1536, kbps * 1000);
    }
}
