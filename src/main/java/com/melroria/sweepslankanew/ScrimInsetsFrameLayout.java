/*
 * A FrameLayout that keeps the system window insets it receives and, after its children draw,
 * paints a scrim drawable over the four inset bands along its edges. The drawable comes from the
 * scrim attribute at construction. fitSystemWindows stores the insets and turns drawing on only
 * when a drawable exists, and draw paints the bands. The attach and detach hooks bind the
 * drawable's callback to this view.
 */
package com.melroria.sweepslankanew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null when the layout sets no scrim attribute, and then draw paints nothing extra.
     */
    private Drawable statusBarScrim;
    /**
     * Null until fitSystemWindows runs, so nothing extra is drawn before the first insets arrive.
     */
    private Rect lastInsets;
    /**
     * Reused for every band so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Reads attributes from the ScrimInsetsFrameLayout styleable, using defStyle as the
        // default style.
        final TypedArray typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // With no TypedArray, the scrim stays null and the will-not-draw flag is left at its
        // default.
        if (typedArray == null) {
            return;
        }
        statusBarScrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrim);
        typedArray.recycle();
        // Drawing starts switched off and is turned back on in fitSystemWindows once there is a
        // scrim to paint.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the passed Rect cannot alter the stored insets.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not also receive them.
        return true; // consume insets
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so that the scrim bands cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && statusBarScrim != null) {
            int sc = canvas.save();
            // Offsets by the scroll position so the bands stay fixed to the view's edges while its
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            // For example, with a 1080x1920 view and insets top 63, bottom 126 and left and right
            // 0, the top band is rows 0 to 63 and the bottom band rows 1794 to 1920. The side
            // bands have zero width and run between the top and bottom bands, so the corners are
            // painted only once.
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);

            // bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);

            // left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);

            // right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable's invalidations redraw this view; it is removed on detach
        // so the drawable stops referring to a detached view.
        if (statusBarScrim != null) statusBarScrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarScrim != null) statusBarScrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback cb) {
        insetsCallback = cb;
    }

    /**
     * Declares no methods, so a registered callback receives no calls from this view.
     */
    public interface OnInsetsCallback {
    }
}
