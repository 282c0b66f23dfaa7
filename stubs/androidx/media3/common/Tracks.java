// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.of());
    private final ImmutableList<Group> groups;

    public Tracks(List<Group> groups) { this.groups = ImmutableList.copyOf(groups); }

    public ImmutableList<Group> getGroups() { return groups; }
    public boolean isEmpty() { return groups.isEmpty(); }

    public boolean isTypeSelected(int trackType) {
        for (Group g : groups) if (g.getType() == trackType && g.isSelected()) return true;
        return false;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean adaptiveSupported;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        /**
         * Nothing checks that the two arrays match the group's track count, unlike media3, which
         * throws IllegalArgumentException; a mismatch shows up later as an index error or a wrong
         * isSelected.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            this.length = mediaTrackGroup.length;
            this.mediaTrackGroup = mediaTrackGroup;
            this.adaptiveSupported = adaptiveSupported && length > 1;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public int getTrackSupport(int trackIndex) { return trackSupport[trackIndex]; }
        public boolean isTrackSupported(int trackIndex) { return trackSupport[trackIndex] == C.FORMAT_HANDLED; }
        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }
        public boolean isAdaptiveSupported() { return adaptiveSupported; }
        public int getType() { return mediaTrackGroup.type; }

        public boolean isSelected() {
            for (boolean b : trackSelected) if (b) return true;
            return false;
        }

        public boolean isSupported() {
            for (int i = 0; i < trackSupport.length; i++) if (isTrackSupported(i)) return true;
            return false;
        }
    }
}
