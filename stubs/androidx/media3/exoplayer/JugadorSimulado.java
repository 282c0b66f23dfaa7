// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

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
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * El reproductor sin motor: toma el elemento, pasa por los estados (preparando, listo, parado),
 * avanza la posición con el reloj mientras reproduce, salta, pausa y se lo cuenta a sus oyentes.
 * No lee ni descodifica nada: no hay pistas ni tamaño de vídeo.
 */
final class JugadorSimulado implements ExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArrayList<Player.Listener> oyentes = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AnalyticsListener> analiticos = new CopyOnWriteArrayList<>();
    private final MediaSource.Factory fabricaDeFuentes;
    private final DefaultTrackSelector selector;
    private final LoadControl colchon;
    private final Renderer[] renderers;
    private final DecoderCounters contadores = new DecoderCounters();
    private MediaItem elemento;
    private Timeline linea = Timeline.EMPTY;
    private Tracks pistas = Tracks.EMPTY;
    private CueGroup cues = CueGroup.EMPTY_TIME_ZERO;
    private AudioAttributes atributos;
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
    public void setMediaSource(MediaSource mediaSource) { ponerElemento(mediaSource.getMediaItem()); }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        ponerElemento(fabricaDeFuentes != null ? fabricaDeFuentes.createMediaSource(mediaItem).getMediaItem() : mediaItem);
    }

    private void ponerElemento(MediaItem mediaItem) {
        handler.removeCallbacksAndMessages(null);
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
    }

    @Override public MediaItem getCurrentMediaItem() { return elemento; }

    @Override
    public void prepare() {
        if (soltado || elemento == null || (estado != STATE_IDLE && estado != STATE_ENDED)) return;
        if (error != null) {
            error = null;
            avisar(EVENT_PLAYER_ERROR, o -> o.onPlayerErrorChanged(null));
        }
        colchon.onPrepared();
        ponerCargando(true);
        ponerEstado(STATE_BUFFERING);
        handler.post(this::listo);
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

    @Override
    public void seekTo(long positionMs) {
        long duracion = getDuration();
        posicionMs = Math.max(0, duracion == C.TIME_UNSET ? positionMs : Math.min(positionMs, duracion));
        desdeMs = SystemClock.elapsedRealtime();
    }

    @Override public void seekToDefaultPosition() { seekTo(0); }

    @Override
    public long getCurrentPosition() {
        if (!sonando) return posicionMs;
        return posicionMs + (long) ((SystemClock.elapsedRealtime() - desdeMs) * velocidad);
    }

    @Override public long getContentPosition() { return getCurrentPosition(); }
    @Override public long getBufferedPosition() { return getCurrentPosition(); }
    @Override public long getDuration() { return linea.isEmpty() ? C.TIME_UNSET : C.usToMs(linea.durationUs); }
    @Override public boolean isCurrentMediaItemDynamic() { return !linea.isEmpty() && linea.isDynamic; }
    @Override public boolean isCurrentMediaItemSeekable() { return !linea.isEmpty() && linea.isSeekable; }
    @Override public boolean isCurrentMediaItemLive() { return isCurrentMediaItemDynamic(); }
    @Override public Timeline getCurrentTimeline() { return linea; }
    @Override public Tracks getCurrentTracks() { return pistas; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return selector.getParameters(); }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { selector.setParameters(parameters); }

    @Override
    public void setPlaybackSpeed(float speed) {
        congelar();
        velocidad = speed;
    }

    @Override public float getVolume() { return volumen; }

    @Override
    public void setVolume(float volume) {
        volumen = Math.max(0f, Math.min(1f, volume));
        avisar(22, o -> o.onVolumeChanged(volumen));
    }

    @Override public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
    @Override public AudioAttributes getAudioAttributes() { return atributos; }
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
}
