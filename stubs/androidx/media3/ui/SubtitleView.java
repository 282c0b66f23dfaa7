// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import androidx.media3.common.text.Cue;
import java.util.Collections;
import java.util.List;

/** Pinta los subtítulos en imagen en el sitio y al tamaño que dicen sus cues. */
public final class SubtitleView extends View {
    private List<Cue> cues = Collections.emptyList();
    private final Rect destino = new Rect();

    public SubtitleView(Context context) { this(context, null); }

    public SubtitleView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.emptyList() : cues;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int ancho = getWidth();
        int alto = getHeight();
        for (Cue cue : cues) {
            // Text cues are skipped and only bitmap cues are drawn, whereas media3's view also
            // renders cue text in its caption style.
            if (cue.bitmap == null) continue;
            float fraccion = cue.size != Cue.DIMEN_UNSET ? cue.size : 1f;
            int w = (int) (ancho * fraccion);
            int h = cue.bitmapHeight != Cue.DIMEN_UNSET ? (int) (alto * cue.bitmapHeight)
                    : (int) ((float) w * cue.bitmap.getHeight() / cue.bitmap.getWidth());
            int x = (int) (ancho * (cue.position != Cue.DIMEN_UNSET ? cue.position : 0.5f));
            int y = (int) (alto * (cue.line != Cue.DIMEN_UNSET ? cue.line : 1f));
            if (cue.positionAnchor == Cue.ANCHOR_TYPE_MIDDLE) x -= w / 2;
            else if (cue.positionAnchor == Cue.ANCHOR_TYPE_END) x -= w;
            if (cue.lineAnchor == Cue.ANCHOR_TYPE_MIDDLE) y -= h / 2;
            else if (cue.lineAnchor == Cue.ANCHOR_TYPE_END || cue.line == Cue.DIMEN_UNSET) y -= h;
            destino.set(x, y, x + w, y + h);
            canvas.drawBitmap(cue.bitmap, null, destino, null);
        }
    }
}
