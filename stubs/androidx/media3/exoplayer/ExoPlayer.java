// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public interface ExoPlayer extends Player {
    final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        LoadControl loadControl = new DefaultLoadControl();
        DefaultTrackSelector trackSelector;
        MediaSource.Factory mediaSourceFactory;
        AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
        boolean handleAudioFocus;
        private boolean built;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
            this.trackSelector = new DefaultTrackSelector(context);
        }

        public Builder setLoadControl(LoadControl loadControl) { this.loadControl = loadControl; return this; }
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) { this.trackSelector = trackSelector; return this; }
        public Builder setMediaSourceFactory(MediaSource.Factory factory) { this.mediaSourceFactory = factory; return this; }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            this.audioAttributes = audioAttributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public ExoPlayer build() {
            if (built) throw new IllegalStateException();
            built = true;
            // Returns a clock-driven player that decodes nothing, in place of media3's playback
            // engine, and the player never reads the handleAudioFocus flag set above.
            return new JugadorSimulado(this);
        }
    }

    void addAnalyticsListener(AnalyticsListener listener);
    void removeAnalyticsListener(AnalyticsListener listener);
    void setMediaSource(MediaSource mediaSource);
    Format getVideoFormat();
    Format getAudioFormat();
    DecoderCounters getVideoDecoderCounters();
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);
    int getRendererCount();
    Renderer getRenderer(int index);
}
