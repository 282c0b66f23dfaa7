/*
 * Decides how a media file can be sent. contenedor identifies the container from its leading bytes
 * and falls back to the file extension only when no bytes are given. como then chooses between
 * sending as is, in pieces or converting, based on that container and the audio type. puedeDirecto
 * makes a similar yes-or-no choice from a path's extension. alNegar and alNoConvertir map pairs of
 * flags to outcomes.
 */
package com.zaldetec.nativa.pantallas;


import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.enums.EnumEntries;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ReglasAirPlay {

    /**
     * Audio MIME types that let hls or mp4 go as TAL_CUAL. audioVale also accepts null or empty.
     */
    private static final Set<String> AUDIO_APPLE;
    public static final int $stable;

    public static final ReglasAirPlay INSTANCE;

    public enum AlNegar {
        PEDIR_CODIGO,
        NO_DEJA;

        private static final EnumEntries entradas;

        static {
            EnumEntries enumEntries;
            enumEntries = kotlin.enums.EnumEntriesKt.enumEntries(values());
            entradas = enumEntries;
        }

        public static EnumEntries getEntries() {
            return entradas;
        }
    }

    public enum AlNoConvertir {
        MOVIL,
        TELE,
        SIN_TELE;

        private static final EnumEntries entradas;

        static {
            EnumEntries enumEntries;
            enumEntries = kotlin.enums.EnumEntriesKt.enumEntries(values());
            entradas = enumEntries;
        }

        public static EnumEntries getEntries() {
            return entradas;
        }
    }

    public enum Como {
        TAL_CUAL,
        TROZOS,
        CONVERTIR;

        private static final EnumEntries entradas;

        static {
            EnumEntries enumEntries;
            enumEntries = kotlin.enums.EnumEntriesKt.enumEntries(values());
            entradas = enumEntries;
        }

        public static EnumEntries getEntries() {
            return entradas;
        }
    }

    static {
        Set<String> setOf;
        ReglasAirPlay reglasAirPlay = new ReglasAirPlay();
        INSTANCE = reglasAirPlay;
        setOf = SetsKt.setOf(new String[]{"audio/mp4a-latm", "audio/ac3", "audio/eac3", "audio/eac3-joc"});
        AUDIO_APPLE = setOf;
        $stable = 8;
    }

    private ReglasAirPlay() {
    }

    public static AlNegar alNegar(boolean haPedido, boolean prohibido) {
        // A code is asked for only when neither flag is set. For example, alNegar(true, false)
        // gives NO_DEJA.
        return (haPedido || prohibido) ? AlNegar.NO_DEJA : AlNegar.PEDIR_CODIGO;
    }

    public static AlNoConvertir alNoConvertir(boolean enMovil, boolean hayTele) {
        // enMovil wins regardless of hayTele, and (false, false) gives SIN_TELE.
        return enMovil ? AlNoConvertir.MOVIL : !hayTele ? AlNoConvertir.SIN_TELE : AlNoConvertir.TELE;
    }

    public static boolean audioVale(String audio) {
        // Unknown audio (null or empty) counts as acceptable, so it never forces TROZOS on its
        // own.
        return audio == null || audio.length() == 0 || AUDIO_APPLE.contains(audio);
    }

    public static Como como(String formato, String audio) {
        formato.getClass();
        // The hash switch only dispatches; equals confirms each match. Any other string, including
        // "ts", "avi" and "?", falls through to CONVERTIR. For example, como("mp4", "audio/opus")
        // gives TROZOS, while como("mkv", null) also gives TROZOS.
        switch (formato.hashCode()) {
            case 103407:
                if (!formato.equals("hls")) {
                    break;
                } else {
                    return audioVale(audio) ? Como.TAL_CUAL : Como.TROZOS;
                }
            case 108184:
                if (formato.equals("mkv")) {
                    return Como.TROZOS;
                }
                break;
            case 108273:
                if (!formato.equals("mp4")) {
                    break;
                } else {
                    return audioVale(audio) ? Como.TAL_CUAL : Como.TROZOS;
                }
        }
        return Como.CONVERTIR;
    }

    private static final boolean contenedorEn(byte[] bytes, int desde, String marca) {
        // The length is checked before decoding. ISO_8859_1 maps each byte to one char, so marca's
        // length equals the number of bytes compared.
        return bytes.length >= marca.length() + desde && new String(bytes, desde, marca.length(), Charsets.ISO_8859_1).equals(marca);
    }

    public static String contenedor(byte[] bytes, String nombre) {
        String lowerCase;
        bytes.getClass();
        nombre.getClass();
        // Tags found 4 bytes in are matched first, so any of them wins over the checks that
        // follow.
        if (contenedorEn(bytes, 4, "ftyp") || contenedorEn(bytes, 4, "moov") || contenedorEn(bytes, 4, "mdat") || contenedorEn(bytes, 4, "free") || contenedorEn(bytes, 4, "wide")) {
            return "mp4";
        }
        // Four fixed leading byte values mark mkv, and bytes[i] & 255 compares them as unsigned.
        if (bytes.length >= 4 && (bytes[0] & 255) == 26 && (bytes[1] & 255) == 69 && (bytes[2] & 255) == 223 && (bytes[3] & 255) == 163) {
            return "mkv";
        }
        // "#EXTM3U" may appear at the start, or at offset 3 when the first byte is -17. The second
        // case needs at least 3 + 7 = 10 bytes.
        if (contenedorEn(bytes, 0, "#EXTM3U") || (bytes.length >= 10 && bytes[0] == -17 && new String(bytes, 3, 7, Charsets.ISO_8859_1).equals("#EXTM3U"))) {
            return "hls";
        }
        if (contenedorEn(bytes, 0, "RIFF")) {
            return "avi";
        }
        boolean vacio = bytes.length == 0;
        // A single leading byte value of 71 is enough for "ts", so this check comes only after the
        // more specific ones.
        if (!vacio && bytes[0] == 71) {
            return "ts";
        }
        // The extension is consulted only for empty input. Non-empty bytes that match nothing give
        // "?" whatever the name says, e.g. bytes "abc" with "x.mp4" give "?".
        if (vacio) {
            // With no '.', substringAfterLast yields "" and the result is "?". "Peli.M2TS"
            // lowercases to "m2ts" and gives "ts".
            lowerCase = StringsKt.substringAfterLast(nombre, '.', "").toLowerCase(Locale.ROOT);
            lowerCase.getClass();
            switch (lowerCase) {
                case "ts":
                    return "ts";
                case "avi":
                    return "avi";
                case "m4v":
                case "mp4":
                case "mov":
                    return "mp4";
                case "m2ts":
                    return "ts";
                case "m3u8":
                    return "hls";
                case "mkv":
                case "webm":
                    return "mkv";
            }
        }
        return "?";
    }

    public static Set<String> getAUDIO_APPLE() {
        return AUDIO_APPLE;
    }

    public static boolean puedeDirecto(String ruta, String audio) {
        Set set;
        ruta.getClass();
        // Only these extensions can go directly. Note that mkv and ts are not among them.
        set = SetsKt.setOf((Object[]) new String[]{"mp4", "m4v", "mov", "m3u8"});
        String lowerCase = StringsKt.substringAfterLast(ruta, '.', "").toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        // Example: "/v/clip.MOV" with null audio gives true, while "clip.mov" with "audio/opus"
        // gives false.
        return set.contains(lowerCase) && audioVale(audio);
    }
}
