// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * El reproductor sin motor: toma el elemento, pasa por los estados (preparando, listo, parado),
 * avanza la posición con el reloj mientras reproduce, salta, pausa y se lo cuenta a sus oyentes.
 * De la fuente solo lee lo que dura, en la cabecera del contenedor (MP4/MOV y Matroska/WebM);
 * no descodifica nada: no hay pistas ni tamaño de vídeo.
 */
final class JugadorSimulado implements ExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArrayList<Player.Listener> oyentes = new CopyOnWriteArrayList<>();
    /**
     * Analytics listeners are kept but never called here, unlike media3, which reports playback
     * and decoder events to them.
     */
    private final CopyOnWriteArrayList<AnalyticsListener> analiticos = new CopyOnWriteArrayList<>();
    private final MediaSource.Factory fabricaDeFuentes;
    private final DefaultTrackSelector selector;
    private final LoadControl colchon;
    private final Renderer[] renderers;
    /**
     * No code here updates these counters, unlike media3, which counts the buffers it decodes,
     * drops and renders.
     */
    private final DecoderCounters contadores = new DecoderCounters();
    private MediaItem elemento;
    private DataSource.Factory fuentes;
    private Timeline linea = Timeline.EMPTY;
    private Tracks pistas = Tracks.EMPTY;
    private CueGroup cues = CueGroup.EMPTY_TIME_ZERO;
    private AudioAttributes atributos;
    /**
     * Nothing here sets an error, so listeners never get onPlayerError, unlike media3, which
     * reports source and renderer failures.
     */
    private PlaybackException error;
    private Object salidaDeVideo;
    private int estado = STATE_IDLE;
    private boolean quiere;
    private boolean sonando;
    private boolean cargando;
    private boolean soltado;
    private float volumen = 1f;
    private float velocidad = 1f;
    private long posicionMs;
    private long desdeMs;

    JugadorSimulado(ExoPlayer.Builder b) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        fabricaDeFuentes = b.mediaSourceFactory;
        selector = b.trackSelector;
        colchon = b.loadControl;
        atributos = b.audioAttributes;
        renderers = b.renderersFactory.createRenderers(handler, new VideoRendererEventListener() {},
                new AudioRendererEventListener() {}, grupo -> {
                    cues = grupo;
                    avisar(EVENT_CUES, o -> o.onCues(grupo));
                });
    }

    private interface Aviso { void a(Player.Listener oyente); }

    private void avisar(int evento, Aviso aviso) {
        for (Player.Listener o : oyentes) aviso.a(o);
        // Each event gets its own onEvents call, unlike media3, which gathers the events raised by
        // one change into a single onEvents call.
        Events eventos = new Events(Collections.singletonList(evento));
        for (Player.Listener o : oyentes) o.onEvents(this, eventos);
    }

    private void ponerEstado(int nuevo) {
        if (estado == nuevo) return;
        congelar();
        estado = nuevo;
        avisar(EVENT_PLAYBACK_STATE_CHANGED, o -> o.onPlaybackStateChanged(nuevo));
        revisarSonando();
    }

    private void revisarSonando() {
        boolean ahora = quiere && estado == STATE_READY;
        if (ahora == sonando) return;
        congelar();
        sonando = ahora;
        avisar(EVENT_IS_PLAYING_CHANGED, o -> o.onIsPlayingChanged(ahora));
        programarFin();
    }

    /** Con la duración sabida, el reloj acaba en ella: el reproductor pasa a terminado, como media3 al final. */
    private final Runnable alFinal = () -> {
        if (sonando && getDuration() != C.TIME_UNSET && getCurrentPosition() >= getDuration()) ponerEstado(STATE_ENDED);
        else programarFin();
    };

    private void programarFin() {
        handler.removeCallbacks(alFinal);
        long duracion = getDuration();
        if (sonando && duracion != C.TIME_UNSET) handler.postDelayed(alFinal, Math.max(0, (long) ((duracion - getCurrentPosition()) / velocidad)));
    }

    /** Fija la posición a la que lleva el reloj, para seguir contando desde ahora. */
    private void congelar() {
        posicionMs = getCurrentPosition();
        desdeMs = SystemClock.elapsedRealtime();
    }

    private void ponerCargando(boolean nuevo) {
        if (cargando == nuevo) return;
        cargando = nuevo;
        avisar(EVENT_IS_LOADING_CHANGED, o -> o.onIsLoadingChanged(nuevo));
    }

    @Override public void addListener(Player.Listener listener) { oyentes.addIfAbsent(listener); }
    @Override public void removeListener(Player.Listener listener) { oyentes.remove(listener); }
    @Override public void addAnalyticsListener(AnalyticsListener listener) { analiticos.addIfAbsent(listener); }
    @Override public void removeAnalyticsListener(AnalyticsListener listener) { analiticos.remove(listener); }

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        fuentes = mediaSource instanceof DefaultMediaSourceFactory.Fuente ? ((DefaultMediaSourceFactory.Fuente) mediaSource).dataSourceFactory : null;
        ponerElemento(mediaSource.getMediaItem());
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        if (fabricaDeFuentes != null) setMediaSource(fabricaDeFuentes.createMediaSource(mediaItem));
        else { fuentes = null; ponerElemento(mediaItem); }
    }

    private void ponerElemento(MediaItem mediaItem) {
        handler.removeCallbacksAndMessages(null);
        // Listeners get no onMediaItemTransition here, which media3 sends when the current item
        // changes.
        elemento = mediaItem;
        posicionMs = 0;
        desdeMs = SystemClock.elapsedRealtime();
        // Mientras no se sabe nada de la fuente, la ventana es provisional y cambiante, como en media3.
        linea = new Timeline(1, C.TIME_UNSET, true, false);
        avisar(EVENT_TIMELINE_CHANGED, o -> o.onTimelineChanged(linea, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED));
        if (!pistas.isEmpty()) {
            pistas = Tracks.EMPTY;
            avisar(EVENT_TRACKS_CHANGED, o -> o.onTracksChanged(pistas));
        }
        // Ya preparado, el elemento nuevo se prepara en su lugar (vuelve a leer lo que dura), como en media3.
        if (estado != STATE_IDLE) preparar();
    }

    @Override public MediaItem getCurrentMediaItem() { return elemento; }

    @Override
    public void prepare() {
        // Also acts in STATE_ENDED and stays idle when there is no media item, whereas media3
        // prepares only from STATE_IDLE and goes straight to STATE_ENDED when there is no media.
        if (soltado || elemento == null || (estado != STATE_IDLE && estado != STATE_ENDED)) return;
        if (error != null) {
            error = null;
            avisar(EVENT_PLAYER_ERROR, o -> o.onPlayerErrorChanged(null));
        }
        colchon.onPrepared();
        preparar();
    }

    private void preparar() {
        ponerCargando(true);
        ponerEstado(STATE_BUFFERING);
        handler.post(this::listo);
        // Lo que dura se lee aparte, en la cabecera del contenedor, y se anuncia en cuanto se sabe.
        MediaItem este = elemento;
        DataSource.Factory deEste = fuentes;
        if (deEste == null || este.localConfiguration == null) return;
        Thread lector = new Thread(() -> {
            long us = duracionUs(deEste, este.localConfiguration.uri);
            if (us != C.TIME_UNSET) handler.post(() -> conDuracion(este, us));
        }, "JugadorSimulado-duracion");
        lector.setDaemon(true);
        lector.start();
    }

    private void conDuracion(MediaItem este, long duracionUs) {
        if (este != elemento || soltado) return;
        linea = new Timeline(1, duracionUs, false, true);
        seekTo(getCurrentPosition());
        avisar(EVENT_TIMELINE_CHANGED, o -> o.onTimelineChanged(linea, TIMELINE_CHANGE_REASON_SOURCE_UPDATE));
        programarFin();
    }

    private void listo() {
        if (estado != STATE_BUFFERING) return;
        linea = new Timeline(1, C.TIME_UNSET, false, true);
        avisar(EVENT_TIMELINE_CHANGED, o -> o.onTimelineChanged(linea, TIMELINE_CHANGE_REASON_SOURCE_UPDATE));
        avisar(EVENT_TRACKS_CHANGED, o -> o.onTracksChanged(pistas));
        ponerCargando(false);
        ponerEstado(STATE_READY);
        if (salidaDeVideo != null) avisar(EVENT_RENDERED_FIRST_FRAME, Player.Listener::onRenderedFirstFrame);
    }

    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (quiere == playWhenReady) return;
        congelar();
        quiere = playWhenReady;
        avisar(EVENT_PLAY_WHEN_READY_CHANGED,
                o -> o.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        revisarSonando();
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        colchon.onStopped();
        ponerCargando(false);
        ponerEstado(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        soltado = true;
        colchon.onReleased();
        for (Renderer r : renderers) r.release();
        oyentes.clear();
        analiticos.clear();
    }

    @Override public boolean getPlayWhenReady() { return quiere; }
    @Override public int getPlaybackState() { return estado; }
    @Override public boolean isPlaying() { return sonando; }
    @Override public boolean isLoading() { return cargando; }
    @Override public PlaybackException getPlayerError() { return error; }

    /**
     * Listeners get no onPositionDiscontinuity here, unlike media3, which reports every seek to
     * them.
     */
    @Override
    public void seekTo(long positionMs) {
        long duracion = getDuration();
        posicionMs = Math.max(0, duracion == C.TIME_UNSET ? positionMs : Math.min(positionMs, duracion));
        desdeMs = SystemClock.elapsedRealtime();
        programarFin();
    }

    @Override public void seekToDefaultPosition() { seekTo(0); }

    @Override
    public long getCurrentPosition() {
        if (!sonando) return posicionMs;
        long ahora = posicionMs + (long) ((SystemClock.elapsedRealtime() - desdeMs) * velocidad);
        return getDuration() == C.TIME_UNSET ? ahora : Math.min(ahora, getDuration());
    }

    @Override public long getContentPosition() { return getCurrentPosition(); }
    /**
     * Reports nothing loaded ahead of the playhead, unlike media3, where the buffered position
     * runs ahead of the current one while loading.
     */
    @Override public long getBufferedPosition() { return getCurrentPosition(); }
    @Override public long getDuration() { return linea.isEmpty() ? C.TIME_UNSET : C.usToMs(linea.durationUs); }
    @Override public boolean isCurrentMediaItemDynamic() { return !linea.isEmpty() && linea.isDynamic; }
    @Override public boolean isCurrentMediaItemSeekable() { return !linea.isEmpty() && linea.isSeekable; }
    @Override public boolean isCurrentMediaItemLive() { return isCurrentMediaItemDynamic(); }
    @Override public Timeline getCurrentTimeline() { return linea; }
    @Override public Tracks getCurrentTracks() { return pistas; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return selector.getParameters(); }
    /**
     * The parameters are only stored in the selector, with no tracks to apply them to, and no
     * onTrackSelectionParametersChanged is sent, unlike media3.
     */
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { selector.setParameters(parameters); }

    /**
     * Listeners get no onPlaybackParametersChanged here, and the speed is not checked, whereas
     * media3 reports the change and rejects a speed of zero or below.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        congelar();
        velocidad = speed;
        programarFin();
    }

    @Override public float getVolume() { return volumen; }

    @Override
    public void setVolume(float volume) {
        volumen = Math.max(0f, Math.min(1f, volume));
        avisar(22, o -> o.onVolumeChanged(volumen));
    }

    @Override public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
    @Override public AudioAttributes getAudioAttributes() { return atributos; }
    /**
     * handleAudioFocus is ignored: no audio focus is requested or given up, unlike media3 when the
     * flag is true.
     */
    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { atributos = audioAttributes; }
    @Override public CueGroup getCurrentCues() { return cues; }
    @Override public void setVideoSurface(Surface surface) { salidaDeVideo = surface; }
    @Override public void setVideoSurfaceView(SurfaceView surfaceView) { salidaDeVideo = surfaceView; }
    @Override public void clearVideoSurface() { salidaDeVideo = null; }
    @Override public Format getVideoFormat() { return null; }
    @Override public Format getAudioFormat() { return null; }
    @Override public DecoderCounters getVideoDecoderCounters() { return contadores; }
    @Override public int getRendererCount() { return renderers.length; }
    @Override public Renderer getRenderer(int index) { return renderers[index]; }

    /** Lo que dura el medio según la cabecera de su contenedor, MP4/MOV o Matroska/WebM; TIME_UNSET si no lo dice. */
    private static long duracionUs(DataSource.Factory fuentes, Uri uri) {
        try {
            byte[] inicio = leer(fuentes, uri, 0, 4);
            return inicio.length == 4 && entero(inicio, 0, 4) == 0x1A45DFA3L ? duracionMatroska(fuentes, uri) : duracionMp4(fuentes, uri);
        } catch (IOException | RuntimeException e) {
            return C.TIME_UNSET;
        }
    }

    /** Recorre las cajas de arriba hasta moov (esté donde esté: cada caja se pide por su sitio) y lee su mvhd. */
    private static long duracionMp4(DataSource.Factory fuentes, Uri uri) throws IOException {
        long pos = 0, fin = Long.MAX_VALUE;
        while (pos < fin) {
            ByteBuffer caja = ByteBuffer.wrap(leer(fuentes, uri, pos, 16));
            if (caja.remaining() < 8) break;
            long largo = caja.getInt() & 0xFFFFFFFFL;
            String tipo = new String(caja.array(), 4, 4, StandardCharsets.ISO_8859_1);
            int cabecera = largo == 1 ? 16 : 8;
            if (largo == 1) largo = caja.getLong(8);
            if (!tipo.matches("[a-z0-9 ]{4}") || (largo != 0 && largo < cabecera)) break;
            if (tipo.equals("moov")) {
                fin = largo == 0 ? Long.MAX_VALUE : pos + largo;
                pos += cabecera;
                continue;
            }
            if (tipo.equals("mvhd")) {
                ByteBuffer mvhd = ByteBuffer.wrap(leer(fuentes, uri, pos + cabecera, 32));
                boolean v1 = mvhd.get(0) == 1;
                long escala = mvhd.getInt(v1 ? 20 : 12) & 0xFFFFFFFFL;
                long duracion = v1 ? mvhd.getLong(24) : mvhd.getInt(16) & 0xFFFFFFFFL;
                boolean sinDuracion = duracion == (v1 ? -1L : 0xFFFFFFFFL) || escala == 0;
                return sinDuracion ? C.TIME_UNSET : (long) (duracion * 1_000_000.0 / escala);
            }
            if (largo == 0) break;
            pos += largo;
        }
        return C.TIME_UNSET;
    }

    /** Recorre los elementos EBML de arriba, entra en Segment y lee Duration (y TimecodeScale) de su Info. */
    private static long duracionMatroska(DataSource.Factory fuentes, Uri uri) throws IOException {
        long pos = 0, fin = Long.MAX_VALUE;
        while (pos < fin) {
            byte[] c = leer(fuentes, uri, pos, 12);
            if (c.length < 2) break;
            int largoId = largoDeVint(c[0]), largoTam = largoDeVint(c[largoId]);
            long id = entero(c, 0, largoId), tam = entero(c, largoId, largoTam) & ((1L << 7 * largoTam) - 1);
            boolean sinTam = tam == (1L << 7 * largoTam) - 1;
            long dentro = pos + largoId + largoTam;
            if (id == 0x18538067L) {
                fin = sinTam ? Long.MAX_VALUE : dentro + tam;
                pos = dentro;
                continue;
            }
            if (id == 0x1549A966L) {
                byte[] info = leer(fuentes, uri, dentro, (int) Math.min(tam, 1 << 16));
                long escala = 1_000_000;
                double duracion = -1;
                for (int i = 0; i < info.length; ) {
                    int li = largoDeVint(info[i]), lt = largoDeVint(info[i + li]);
                    long hijo = entero(info, i, li), t = entero(info, i + li, lt) & ((1L << 7 * lt) - 1);
                    int d = i + li + lt;
                    if (hijo == 0x2AD7B1L) escala = entero(info, d, (int) t);
                    if (hijo == 0x4489L) duracion = t == 4 ? Float.intBitsToFloat((int) entero(info, d, 4)) : Double.longBitsToDouble(entero(info, d, 8));
                    i = d + (int) t;
                }
                return duracion < 0 ? C.TIME_UNSET : (long) (duracion * escala / 1000);
            }
            if (id == 0x1F43B675L || sinTam) break;
            pos = dentro + tam;
        }
        return C.TIME_UNSET;
    }

    /** Cuántos bytes tiene el número EBML que empieza con [primero]: los ceros antes del primer 1. */
    private static int largoDeVint(byte primero) { return Integer.numberOfLeadingZeros(primero & 0xFF) - 23; }

    private static long entero(byte[] b, int desde, int n) {
        long v = 0;
        for (int i = desde; i < desde + n; i++) v = v << 8 | (b[i] & 0xFF);
        return v;
    }

    /** Hasta [n] bytes desde [desde], por una fuente nueva (en HTTP, un Range). */
    private static byte[] leer(DataSource.Factory fuentes, Uri uri, long desde, int n) throws IOException {
        DataSource fuente = fuentes.createDataSource();
        try {
            fuente.open(new DataSpec.Builder().setUri(uri).setPosition(desde).setLength(n).build());
            byte[] b = new byte[n];
            int hecho = 0, r;
            while (hecho < n && (r = fuente.read(b, hecho, n - hecho)) != C.RESULT_END_OF_INPUT) hecho += r;
            return Arrays.copyOf(b, hecho);
        } finally {
            fuente.close();
        }
    }
}
