// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector {
    public static final class Parameters extends TrackSelectionParameters {
        public static final Parameters DEFAULT = new Builder().build();

        private Parameters(Builder builder) { super(builder); }

        @Override
        public Builder buildUpon() { return new Builder(this); }

        public static final class Builder extends TrackSelectionParameters.Builder {
            public Builder() {}

            private Builder(Parameters p) { super(p); }

            @Override public Builder setTrackTypeDisabled(int trackType, boolean disabled) { super.setTrackTypeDisabled(trackType, disabled); return this; }
            @Override public Builder addOverride(TrackSelectionOverride override) { super.addOverride(override); return this; }
            @Override public Builder setOverrideForType(TrackSelectionOverride override) { super.setOverrideForType(override); return this; }
            @Override public Builder clearOverridesOfType(int trackType) { super.clearOverridesOfType(trackType); return this; }
            @Override public Builder clearOverride(androidx.media3.common.TrackGroup group) { super.clearOverride(group); return this; }
            @Override public Builder clearOverrides() { super.clearOverrides(); return this; }
            @Override public Builder setPreferredAudioLanguage(String language) { super.setPreferredAudioLanguage(language); return this; }
            @Override public Builder setPreferredTextLanguage(String language) { super.setPreferredTextLanguage(language); return this; }
            @Override public Builder setSelectUndeterminedTextLanguage(boolean select) { super.setSelectUndeterminedTextLanguage(select); return this; }
            @Override public Builder setMaxVideoSize(int width, int height) { super.setMaxVideoSize(width, height); return this; }
            @Override public Parameters build() { return new Parameters(this); }
        }
    }

    private Parameters parameters;

    /**
     * Uses Parameters.DEFAULT, not media3's context-derived defaults such as a viewport taken from
     * the display size.
     */
    public DefaultTrackSelector(Context context) { this(context, Parameters.DEFAULT); }

    public DefaultTrackSelector(Context context, TrackSelectionParameters parameters) { setParameters(parameters); }

    public Parameters getParameters() { return parameters; }

    public void setParameters(TrackSelectionParameters parameters) {
        // A plain TrackSelectionParameters is rebuilt from defaults, keeping only disabled track
        // types, overrides, the first preferred audio and text languages, the undetermined-text
        // flag and maximum video size; media3 copies every base field onto the current parameters.
        this.parameters = parameters instanceof Parameters ? (Parameters) parameters : aParametros(parameters);
    }

    private static Parameters aParametros(TrackSelectionParameters p) {
        Parameters.Builder b = new Parameters.Builder();
        for (int tipo : p.disabledTrackTypes) b.setTrackTypeDisabled(tipo, true);
        for (TrackSelectionOverride o : p.overrides.values()) b.addOverride(o);
        b.setPreferredAudioLanguage(p.preferredAudioLanguages.isEmpty() ? null : p.preferredAudioLanguages.get(0));
        b.setPreferredTextLanguage(p.preferredTextLanguages.isEmpty() ? null : p.preferredTextLanguages.get(0));
        b.setSelectUndeterminedTextLanguage(p.selectUndeterminedTextLanguage);
        b.setMaxVideoSize(p.maxVideoWidth, p.maxVideoHeight);
        return b.build();
    }
}
