/*
 * Checks three custom views under Robolectric: ScrimInsetsFrameLayout painting its scrim over the
 * window-inset strips, SlidingPanel reading its duration attribute with a default, and
 * SlidingPanel.SavedState keeping its value through a Parcel round trip.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.View;
import android.view.WindowInsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void scrimPaintsInsetStrips() {
        ScrimInsetsFrameLayout v = new ScrimInsetsFrameLayout(ctx,
                Robolectric.buildAttributeSet().addAttribute(R.attr.scrim, "#80ff0000").build());
        v.layout(0, 0, 100, 200);
        List<String> drawn = new ArrayList<>();
        // A Canvas that records each drawRect as rectangle plus paint color instead of drawing.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect r, Paint p) {
                drawn.add(r.toShortString() + Integer.toHexString(p.getColor()));
            }
        };
        v.draw(canvas);
        // Before any insets arrive nothing is drawn and the view stays marked will-not-draw.
        assertTrue(drawn.isEmpty());
        assertTrue(v.willNotDraw());

        // Insets 5, 10, 6, 20 on a 100 by 200 view give a top strip to y 10, a bottom strip from y
        // 180, and side strips x 0..5 and 94..100 between y 10 and 180, drawn in the order top,
        // bottom, left, right.
        v.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(5, 10, 6, 20)).build());
        assertFalse(v.willNotDraw());
        v.draw(canvas);
        assertEquals(List.of("[0,0][100,10]80ff0000", "[0,180][100,200]80ff0000",
                "[0,10][5,180]80ff0000", "[94,10][100,180]80ff0000"), drawn);
    }

    @Test
    public void slidingPanelReadsDuration() throws Exception {
        // duration is private, so it is read through reflection.
        Field f = SlidingPanel.class.getDeclaredField("duration");
        f.setAccessible(true);
        assertEquals(450, f.getInt(new SlidingPanel(ctx,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build())));
        // Without the attribute the duration falls back to 300.
        assertEquals(300, f.getInt(new SlidingPanel(ctx, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void savedStateThroughParcel() {
        Parcel p = Parcel.obtain();
        // The parcel is laid out as SavedState reads it: the parent state, then the int; the value
        // 7 must survive a second write and read.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(p, 0);
        p.writeInt(7);
        p.setDataPosition(0);
        Parcel q = Parcel.obtain();
        SlidingPanel.SavedState.CREATOR.createFromParcel(p).writeToParcel(q, 0);
        q.setDataPosition(0);
        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(q).value);
    }
}
