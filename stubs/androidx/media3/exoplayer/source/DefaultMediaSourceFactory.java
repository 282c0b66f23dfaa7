// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.extractor.ExtractorsFactory;

/** Hace la fuente de un elemento con sus datos, sus extractores y su DRM. */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    /**
     * Defaults to DRM_UNSUPPORTED, whereas media3 defaults to a DefaultDrmSessionManagerProvider.
     */
    private DrmSessionManagerProvider drmSessionManagerProvider = item -> DrmSessionManager.DRM_UNSUPPORTED;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
        this.drmSessionManagerProvider = provider;
        return this;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        // Returns a holder that only keeps its inputs and loads nothing, unlike media3, which
        // builds a loading source matched to the item.
        return new Fuente(mediaItem, dataSourceFactory, extractorsFactory, drmSessionManagerProvider.get(mediaItem));
    }

    /** La fuente de un elemento: lo que hace falta para leerlo. */
    public static final class Fuente implements MediaSource {
        private final MediaItem mediaItem;
        public final DataSource.Factory dataSourceFactory;
        public final ExtractorsFactory extractorsFactory;
        public final DrmSessionManager drmSessionManager;

        Fuente(MediaItem mediaItem, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                DrmSessionManager drmSessionManager) {
            this.mediaItem = mediaItem;
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
            this.drmSessionManager = drmSessionManager;
        }

        @Override
        public MediaItem getMediaItem() { return mediaItem; }
    }
}
