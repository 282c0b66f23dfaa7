// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final ImmutableSet<Integer> disabledTrackTypes;
    public final ImmutableMap<TrackGroup, TrackSelectionOverride> overrides;
    public final ImmutableList<String> preferredAudioLanguages;
    public final ImmutableList<String> preferredTextLanguages;
    public final boolean selectUndeterminedTextLanguage;
    public final int maxVideoWidth;
    public final int maxVideoHeight;

    /**
     * No equals or hashCode is defined, so two parameter sets holding the same values compare
     * unequal, unlike media3, where equality goes by value.
     */
    protected TrackSelectionParameters(Builder b) {
        disabledTrackTypes = ImmutableSet.copyOf(b.disabledTrackTypes);
        overrides = ImmutableMap.copyOf(b.overrides);
        preferredAudioLanguages = b.preferredAudioLanguages;
        preferredTextLanguages = b.preferredTextLanguages;
        selectUndeterminedTextLanguage = b.selectUndeterminedTextLanguage;
        maxVideoWidth = b.maxVideoWidth;
        maxVideoHeight = b.maxVideoHeight;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();
        private ImmutableList<String> preferredAudioLanguages = ImmutableList.of();
        private ImmutableList<String> preferredTextLanguages = ImmutableList.of();
        private boolean selectUndeterminedTextLanguage;
        private int maxVideoWidth = Integer.MAX_VALUE;
        private int maxVideoHeight = Integer.MAX_VALUE;

        public Builder() {}

        protected Builder(TrackSelectionParameters p) {
            disabledTrackTypes.addAll(p.disabledTrackTypes);
            overrides.putAll(p.overrides);
            preferredAudioLanguages = p.preferredAudioLanguages;
            preferredTextLanguages = p.preferredTextLanguages;
            selectUndeterminedTextLanguage = p.selectUndeterminedTextLanguage;
            maxVideoWidth = p.maxVideoWidth;
            maxVideoHeight = p.maxVideoHeight;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder addOverride(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            return addOverride(override);
        }

        public Builder clearOverridesOfType(int trackType) {
            Iterator<TrackSelectionOverride> it = overrides.values().iterator();
            while (it.hasNext()) if (it.next().getType() == trackType) it.remove();
            return this;
        }

        public Builder clearOverride(TrackGroup mediaTrackGroup) {
            overrides.remove(mediaTrackGroup);
            return this;
        }

        public Builder clearOverrides() {
            overrides.clear();
            return this;
        }

        public Builder setPreferredAudioLanguage(String language) {
            // The language code is stored exactly as given, unlike media3, which normalizes it to
            // a canonical language tag first.
            preferredAudioLanguages = language == null ? ImmutableList.of() : ImmutableList.of(language);
            return this;
        }

        public Builder setPreferredTextLanguage(String language) {
            preferredTextLanguages = language == null ? ImmutableList.of() : ImmutableList.of(language);
            return this;
        }

        public Builder setSelectUndeterminedTextLanguage(boolean select) {
            selectUndeterminedTextLanguage = select;
            return this;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
