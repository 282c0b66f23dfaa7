// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.text;

import android.graphics.Bitmap;

public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public static final int LINE_TYPE_FRACTION = 0;
    public static final int LINE_TYPE_NUMBER = 1;
    public static final int ANCHOR_TYPE_START = 0;
    public static final int ANCHOR_TYPE_MIDDLE = 1;
    public static final int ANCHOR_TYPE_END = 2;

    public final CharSequence text;
    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final float size;
    public final float bitmapHeight;

    /**
     * A cue with both text and a bitmap, or with neither, is built here without complaint, unlike
     * media3, which rejects both cases when the cue is constructed.
     */
    private Cue(Builder b) {
        text = b.text;
        bitmap = b.bitmap;
        line = b.line;
        lineType = b.lineType;
        lineAnchor = b.lineAnchor;
        position = b.position;
        positionAnchor = b.positionAnchor;
        size = b.size;
        bitmapHeight = b.bitmapHeight;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private CharSequence text;
        private Bitmap bitmap;
        private float line = DIMEN_UNSET;
        private int lineType = TYPE_UNSET;
        private int lineAnchor = TYPE_UNSET;
        private float position = DIMEN_UNSET;
        private int positionAnchor = TYPE_UNSET;
        private float size = DIMEN_UNSET;
        private float bitmapHeight = DIMEN_UNSET;

        public Builder() {}

        private Builder(Cue c) {
            text = c.text;
            bitmap = c.bitmap;
            line = c.line;
            lineType = c.lineType;
            lineAnchor = c.lineAnchor;
            position = c.position;
            positionAnchor = c.positionAnchor;
            size = c.size;
            bitmapHeight = c.bitmapHeight;
        }

        public Builder setText(CharSequence text) { this.text = text; return this; }
        public Builder setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return this; }
        public Builder setLine(float line, int lineType) { this.line = line; this.lineType = lineType; return this; }
        public Builder setLineAnchor(int lineAnchor) { this.lineAnchor = lineAnchor; return this; }
        public Builder setPosition(float position) { this.position = position; return this; }
        public Builder setPositionAnchor(int positionAnchor) { this.positionAnchor = positionAnchor; return this; }
        public Builder setSize(float size) { this.size = size; return this; }
        public Builder setBitmapHeight(float bitmapHeight) { this.bitmapHeight = bitmapHeight; return this; }
        public float getLine() { return line; }
        public float getPosition() { return position; }
        public float getSize() { return size; }
        public Cue build() { return new Cue(this); }
    }
}
