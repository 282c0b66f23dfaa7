// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder.ffmpeg;

/** La extensión de ffmpeg de media3 no está: su biblioteca nativa nunca se carga. */
public final class FfmpegLibrary {
    private FfmpegLibrary() {}

    public static boolean isAvailable() { return false; }

    public static boolean supportsFormat(String mimeType) { return false; }
}
