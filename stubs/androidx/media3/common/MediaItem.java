// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

import android.net.Uri;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike media3, neither MediaItem nor its nested configurations define equals or hashCode. So two
 * items built from the same URI compare unequal.
 */
public final class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";
    public final String mediaId;
    public final LocalConfiguration localConfiguration;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(uri).build(); }
    public static MediaItem fromUri(Uri uri) { return new Builder().setUri(uri).build(); }

    public Builder buildUpon() {
        Builder b = new Builder().setMediaId(mediaId);
        if (localConfiguration != null) {
            b.setUri(localConfiguration.uri).setMimeType(localConfiguration.mimeType)
                    .setDrmConfiguration(localConfiguration.drmConfiguration)
                    .setSubtitleConfigurations(localConfiguration.subtitleConfigurations);
        }
        return b;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final DrmConfiguration drmConfiguration;
        public final ImmutableList<SubtitleConfiguration> subtitleConfigurations;

        private LocalConfiguration(Uri uri, String mimeType, DrmConfiguration drmConfiguration,
                List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.drmConfiguration = drmConfiguration;
            this.subtitleConfigurations = ImmutableList.copyOf(subtitleConfigurations);
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final int selectionFlags;
        public final String label;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            language = b.language;
            selectionFlags = b.selectionFlags;
            label = b.label;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private int selectionFlags;
            private String label;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
            public Builder setLanguage(String language) { this.language = language; return this; }
            public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }
            public Builder setLabel(String label) { this.label = label; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }

    public static final class DrmConfiguration {
        public final UUID scheme;
        public final Uri licenseUri;
        public final ImmutableMap<String, String> licenseRequestHeaders;

        private DrmConfiguration(Builder b) {
            scheme = b.scheme;
            licenseUri = b.licenseUri;
            licenseRequestHeaders = ImmutableMap.copyOf(b.licenseRequestHeaders);
        }

        public static final class Builder {
            private final UUID scheme;
            private Uri licenseUri;
            private Map<String, String> licenseRequestHeaders = ImmutableMap.of();

            public Builder(UUID scheme) { this.scheme = scheme; }
            public Builder setLicenseUri(String uri) { this.licenseUri = uri == null ? null : Uri.parse(uri); return this; }
            public Builder setLicenseRequestHeaders(Map<String, String> headers) { this.licenseRequestHeaders = headers; return this; }
            public DrmConfiguration build() { return new DrmConfiguration(this); }
        }
    }

    public static final class Builder {
        private String mediaId = DEFAULT_MEDIA_ID;
        private Uri uri;
        private String mimeType;
        private DrmConfiguration drmConfiguration;
        private List<SubtitleConfiguration> subtitleConfigurations = ImmutableList.of();

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setUri(String uri) { return setUri(uri == null ? null : Uri.parse(uri)); }
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setDrmConfiguration(DrmConfiguration drmConfiguration) { this.drmConfiguration = drmConfiguration; return this; }
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> configurations) { this.subtitleConfigurations = configurations; return this; }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri, mimeType, drmConfiguration, subtitleConfigurations));
        }
    }
}
