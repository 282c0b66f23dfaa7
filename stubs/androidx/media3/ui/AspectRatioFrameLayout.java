// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Marco que se ajusta a la proporción del vídeo dentro del sitio que le dan. */
public final class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    private float videoAspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) { this(context, null); }

    /**
     * A resize_mode attribute in the layout is ignored, so the mode stays FIT until setResizeMode,
     * whereas media3 reads it from the attributes.
     */
    public AspectRatioFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAspectRatio(float widthHeightRatio) {
        if (videoAspectRatio != widthHeightRatio) {
            videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    public int getResizeMode() { return resizeMode; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoAspectRatio <= 0 || resizeMode == RESIZE_MODE_FILL) return;
        int ancho = getMeasuredWidth();
        int alto = getMeasuredHeight();
        if (ancho == 0 || alto == 0) return;
        float vista = (float) ancho / alto;
        float diferencia = videoAspectRatio / vista - 1;
        if (Math.abs(diferencia) <= 0.01f) return;
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH: alto = (int) (ancho / videoAspectRatio); break;
            case RESIZE_MODE_FIXED_HEIGHT: ancho = (int) (alto * videoAspectRatio); break;
            case RESIZE_MODE_ZOOM:
                if (diferencia > 0) ancho = (int) (alto * videoAspectRatio); else alto = (int) (ancho / videoAspectRatio);
                break;
            default:
                if (diferencia > 0) alto = (int) (ancho / videoAspectRatio); else ancho = (int) (alto * videoAspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(alto, MeasureSpec.EXACTLY));
    }
}
